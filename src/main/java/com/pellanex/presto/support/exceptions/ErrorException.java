/*
 * Holds a diagnostic state, a component id, a message key or plain text, and its parameters. They
 * are turned into text only when getMessage is called, through DSMessageSource.loadMessage, so the
 * result depends on what is registered at that moment.
 */
package com.pellanex.presto.support.exceptions;

import com.pellanex.presto.support.DSMessageSource;

/**
 * The driver's own error: a message key of a registered component, its parameters and the
 * diagnostic state that gives the SQLSTATE.
 */
public class ErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final DiagState m_diagState;
    private final int m_componentId;
    private final String m_messageKeyOrText;
    private final String[] m_params;

    public ErrorException(DiagState state, int componentId, String messageKeyOrText, Throwable cause) {
        this(state, componentId, messageKeyOrText, null, cause);
    }

    public ErrorException(DiagState state, int componentId, String messageKeyOrText, String[] params,
            Throwable cause) {
        // The superclass keeps the raw key as its detail message. Because getMessage is
        // overridden, callers of getMessage see the formatted text instead.
        super(messageKeyOrText, cause);
        m_diagState = state;
        m_componentId = componentId;
        m_messageKeyOrText = messageKeyOrText;
        // A null params becomes an empty array, so loadMessage always receives an array.
        // MessageFormat then leaves a placeholder such as {0} in the output as literal text.
        m_params = null == params ? new String[0] : params;
    }

    public DiagState getDiagState() {
        return m_diagState;
    }

    public int getComponentId() {
        return m_componentId;
    }

    public String getMessageKeyOrText() {
        return m_messageKeyOrText;
    }

    /** The registered text of the key with its parameters filled in. */
    @Override
    public String getMessage() {
        return DSMessageSource.loadMessage(m_componentId, m_messageKeyOrText, m_params);
    }
}
