/*
 * Ties each diagnostic state to a fixed five-character SQLSTATE. ErrorException holds one of
 * these, and getSqlState returns the code, such as HY000 for DIAG_GENERAL_ERROR or 08S01 for
 * DIAG_COMM_LINK_FAILURE.
 */
package com.pellanex.presto.support.exceptions;

/** Diagnostic states, each with the SQLSTATE that an SQLException carries. */
public enum DiagState {
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_TIMEOUT_EXPIRED("HYT00"),
    DIAG_CONN_TIMEOUT_EXPIRED("HYT01"),
    DIAG_COMM_LINK_FAILURE("08S01"),
    DIAG_CONN_DOES_NOT_EXIST("08003"),
    DIAG_INVALID_AUTH_SPEC("28000"),
    DIAG_OPERATION_CANCELED("HY008"),
    DIAG_OPT_FEATURE_NOT_IMPLEMENTED("HYC00");

    private final String m_sqlState;

    DiagState(String sqlState) {
        m_sqlState = sqlState;
    }

    public String getSqlState() {
        return m_sqlState;
    }
}
