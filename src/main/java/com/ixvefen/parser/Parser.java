/*
 * Base for response parsers: each subclass turns a response string into a Serializable result, and
 * those that read a status call checkStatusCode first. checkStatusCode requires a "success" key.
 * When it is false, errorCode 1 or 2 raises AuthenticationException and any other or missing code
 * raises TransportException, both carrying errorMessage or a default text.
 */
package com.ixvefen.parser;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Parser<T extends Serializable> implements Serializable {

    protected static final String SUCCESS = "success";
    protected static final String ERROR_CODE = "errorCode";
    protected static final String ERROR_MESSAGE = "errorMessage";

    public abstract T parse(String responseString) throws AuthenticationException, TransportException;

    protected void checkStatusCode(JSONObject response) throws AuthenticationException, TransportException {
        String message;
        try {
            if (!response.has(SUCCESS))
                throw new TransportException("Connection Problems");

            // A true success returns without looking at the error fields.
            if (!response.getBoolean(SUCCESS)) {
                message = response.has(ERROR_MESSAGE)
                        ? response.getString(ERROR_MESSAGE)
                        : "Server-Side Error";

                if (response.has(ERROR_CODE))
                    switch (response.getInt(ERROR_CODE)) {
                        case 1:
                            throw new AuthenticationException(message);
                        case 2:
                            throw new AuthenticationException(message);
                    }

                throw new TransportException(message);
            }
        } catch (JSONException e) {
            // A success or errorCode of the wrong type ends here as TransportException;
            // AuthenticationException is not a JSONException, so it passes through.
            throw new TransportException("Parser Exception", e);
        }
    }

}
