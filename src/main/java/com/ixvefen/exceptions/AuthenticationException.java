package com.ixvefen.exceptions;

/**
 * Unchecked; the server rejected the user's credentials or token.
 */
public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

}
