/*
 * Keys for messages shared by the JDBC layer; callers pass name(), as getRequiredSetting does with
 * CONN_SETTING_MISSING_ERR.
 */
package com.pellanex.presto.jdbc.exceptions;

/** The keys of the JDBC layer's messages shared by drivers (com/pellanex/presto/jdbc/messages.properties). */
public enum CommonJDBCMessageKey {
    CONN_LOGINTIMEOUT_ERR,
    CONN_SETTING_MISSING_ERR,
    CLIENT_INFO_UNKNOWN_ERR,
    CLIENT_INFO_TOO_LONG_ERR,
    LICENSE_NOT_FOUND_ERR,
    LICENSE_PRODUCT_ERR,
    LICENSE_EXPIRED_ERR
}
