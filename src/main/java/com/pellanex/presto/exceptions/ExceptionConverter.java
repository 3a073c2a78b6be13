/*
 * Builds the SQLException a JDBC caller sees, either from a message key with an ExceptionType or
 * from a DSI ErrorException. Both paths end in create, which maps the type to an SQLException
 * subclass. The ErrorException path first derives that type from the exception's class and its
 * SQLSTATE.
 */
package com.pellanex.presto.exceptions;

import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.jdbc.core.DSDriver;
import com.pellanex.presto.support.DSMessageSource;
import com.pellanex.presto.support.exceptions.ClientInfoException;
import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;
import com.pellanex.presto.support.exceptions.ExceptionType;

import java.sql.*;
import java.util.Collections;

/**
 * Turns the driver's errors into SQLExceptions: the registered text with its parameters, the
 * SQLSTATE of the diagnostic state and the component id as vendor code.
 */
public class ExceptionConverter {
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    public static ExceptionConverter getInstance() {
        return s_instance;
    }

    public SQLException toSQLException(JDBCMessageKey key, WarningListener listener, ExceptionType type,
            String... params) {
        String message = DSMessageSource.loadMessage(DSDriver.JDBC_COMPONENT_ID, key.name(), params);
        // The SQLSTATE follows the type: feature-not-supported and connection types each get their
        // own state, and every other type, such as NON_TRANSIENT, gets the general-error state.
        String state = ExceptionType.FEATURE_NOT_SUPPORTED == type ? DiagState.DIAG_OPT_FEATURE_NOT_IMPLEMENTED.getSqlState()
                : ExceptionType.NON_TRANSIENT_CONNECTION == type ? DiagState.DIAG_CONN_DOES_NOT_EXIST.getSqlState()
                : DiagState.DIAG_GENERAL_ERROR.getSqlState();
        return create(type, message, state, DSDriver.JDBC_COMPONENT_ID, null);
    }

    public SQLException toSQLException(ErrorException e) {
        ExceptionType type = ExceptionType.DEFAULT;
        String state = e.getDiagState().getSqlState();
        // The checks run in order: a ClientInfoException wins over its state, then come SQLSTATE
        // class 08 (connection), HYT (timeout) and 28 (authorization); for example, state 08001
        // gives SQLNonTransientConnectionException.
        if (e instanceof ClientInfoException) {
            type = ExceptionType.CLIENT_INFO;
        } else if (state.startsWith("08")) {
            type = ExceptionType.NON_TRANSIENT_CONNECTION;
        } else if (state.startsWith("HYT")) {
            // Timeout and authorization exceptions are built here directly because create has no
            // case for them.
            return new SQLTimeoutException(e.getMessage(), state, e.getComponentId(), e);
        } else if (state.startsWith("28")) {
            return new SQLInvalidAuthorizationSpecException(e.getMessage(), state, e.getComponentId(), e);
        }
        return create(type, e.getMessage(), state, e.getComponentId(), e);
    }

    private static SQLException create(ExceptionType type, String message, String state, int code,
            Throwable cause) {
        return switch (type) {
            // Passes an empty map of failed properties.
            case CLIENT_INFO -> new SQLClientInfoException(message, state, code, Collections.emptyMap(), cause);
            case FEATURE_NOT_SUPPORTED -> new SQLFeatureNotSupportedException(message, state, code, cause);
            case NON_TRANSIENT_CONNECTION -> new SQLNonTransientConnectionException(message, state, code, cause);
            case NON_TRANSIENT -> new SQLNonTransientException(message, state, code, cause);
            default -> new SQLException(message, state, code, cause);
        };
    }
}
