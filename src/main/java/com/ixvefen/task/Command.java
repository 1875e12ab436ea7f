package com.ixvefen.task;

import android.os.ResultReceiver;

import com.ixvefen.exceptions.AuthenticationException;

import java.io.Serializable;

/**
 * GoF Command pattern implementation for separate task. Client creates Command, and then run it. It doesn`t matter what
 * actually task represents.
 *
 */
public interface Command<T extends Serializable> extends Serializable {

    /**
     * Command execution method.
     *
     * @return result DTO object
     * @throws com.ixvefen.exceptions.AuthenticationException
     */
    public T execute(final ResultReceiver receiver) throws AuthenticationException;

}
