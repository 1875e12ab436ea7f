/*
 * TransportException for client-side failures; the two-argument constructor passes only the
 * message up and then attaches the cause with initCause.
 */
package com.ixvefen.exceptions;

public class ClientSideTransportException extends TransportException {

    public ClientSideTransportException(String detailMessage) {
        super(detailMessage);
    }

    public ClientSideTransportException(String detailMessage, Throwable throwable) {
        super(detailMessage);
        initCause(throwable);
    }

}
