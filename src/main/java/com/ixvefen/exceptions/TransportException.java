package com.ixvefen.exceptions;

/**
 * Unchecked; a request or its response failed. The message-only constructor leaves the cause
 * unset, so subclasses may still call initCause.
 */
public class TransportException extends RuntimeException {

    public TransportException(String detailMessage) {
        super(detailMessage);
    }

    public TransportException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
