/*
 * Base type for each response parser here: parse turns a raw response body into a Serializable
 * result. The parser itself is Serializable, so any constructor arguments that subclasses keep in
 * fields are serialized along with it.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.io.Serializable;

public abstract class Parser<T extends Serializable> implements Serializable {

	/**
	 * Key names that subclasses can share for success and error fields.
	 */
	protected final static String SUCCESS = "success";
	protected final static String ERROR_CODE = "errorCode";
	protected final static String ERROR_MESSAGE = "errorMessage";

	public abstract T parse(String responseString)
			throws AuthenticationException, TransportException;
}
