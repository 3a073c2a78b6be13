/*
 * Stamps one fixed component id onto every ErrorException it creates, so callers pass only a key
 * plus optional parameters, state or cause.
 */
package com.pellanex.presto.support.exceptions;

/** Builds the ErrorExceptions of one registered component. */
public class ExceptionBuilder {
    private final int m_componentId;

    public ExceptionBuilder(int componentId) {
        m_componentId = componentId;
    }

    public ErrorException createGeneralException(String key) {
        // For a lone key, Java chooses this fixed-arity overload over the varargs one. Both end up
        // with an empty parameter array.
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key, null);
    }

    public ErrorException createGeneralException(String key, String... params) {
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key, params, null);
    }

    /** The cause's message is the first parameter of the key's text. */
    public ErrorException createGeneralException(String key, Throwable cause) {
        // String.valueOf turns a null cause message into the text "null". A cause message of
        // "refused" with key text "Failed: {0}" formats as "Failed: refused".
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key,
                new String[] {String.valueOf(cause.getMessage())}, cause);
    }

    public ErrorException createException(DiagState state, String key, String... params) {
        return new ErrorException(state, m_componentId, key, params, null);
    }
}
