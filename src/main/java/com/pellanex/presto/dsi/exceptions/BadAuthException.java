/*
 * Creates an ErrorException with the invalid-authorization diagnostic state and no cause;
 * ExceptionConverter chooses the SQLException class from that state's SQLSTATE.
 */
package com.pellanex.presto.dsi.exceptions;

import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;

/** The server refused the credentials. */
public class BadAuthException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public BadAuthException(int componentId, String messageKey, String... params) {
        super(DiagState.DIAG_INVALID_AUTH_SPEC, componentId, messageKey, params, null);
    }
}
