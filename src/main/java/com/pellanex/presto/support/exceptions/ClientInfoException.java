/*
 * Always carries DIAG_GENERAL_ERROR, so SQLSTATE HY000, and never a cause. Its message is the
 * key's registered text with the parameters filled in.
 */
package com.pellanex.presto.support.exceptions;

/** An error setting a client info property; it becomes an SQLClientInfoException. */
public class ClientInfoException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public ClientInfoException(int componentId, String messageKey, String... params) {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, params, null);
    }
}
