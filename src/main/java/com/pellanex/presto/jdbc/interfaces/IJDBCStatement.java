/*
 * Adds to java.sql.Statement the listener that receives the statement's warnings.
 */
package com.pellanex.presto.jdbc.interfaces;

import com.pellanex.presto.jdbc.common.WarningListener;

import java.sql.Statement;

/** The driver's java.sql.Statement; it redeclares no java.sql method. */
public interface IJDBCStatement extends Statement {
    WarningListener getWarningListener();
}
