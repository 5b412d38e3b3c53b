package com.valtarex.cpg.common;

/**
 * A failure of the library, with the message of its error code filled in with the arguments.
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationException(ErrorCodes errorCode, Throwable cause, Object... arguments) {
        super(String.format(errorCode.getMessage(), arguments), cause);
    }
}
