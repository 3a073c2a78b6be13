/*
 * Lists the message keys. ExceptionConverter passes a constant's name() to DSMessageSource, so
 * renaming a constant changes the key that is looked up.
 */
package com.pellanex.presto.exceptions;

/** The keys of the JDBC layer's messages (com/pellanex/presto/jdbc/messages.properties). */
public enum JDBCMessageKey {
    CONNECTION_OPEN,
    CONNECTION_CLOSED,
    STATEMENT_CLOSED,
    INVALID_URL,
    MISSING_REQUIRED_SETTINGS,
    FEATURE_NOT_SUPPORTED,
    INVALID_PARAMETER_INDEX,
    PARAMETER_NOT_SET,
    UNSUPPORTED_PARAMETER_TYPE,
    NO_RESULT_SET,
    RESULT_SET_RETURNED,
    INVALID_ISOLATION_LEVEL,
    NOT_A_WRAPPER
}
