/*
 * Declares a DSI statement: execute runs SQL with optional literal parameters and posts warnings
 * to the given listener, and getResultSet or getUpdateCount then report its outcome.
 */
package com.pellanex.presto.dsi.core.interfaces;

import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.support.exceptions.ErrorException;

import javax.sql.rowset.CachedRowSet;
import java.util.List;

/** A DSI statement of a connection. */
public interface IStatement {
    /**
     * Runs the SQL; parameters are Presto literals sent as the "USING" values of an EXECUTE.
     *
     * @return Whether the SQL returned a result set.
     */
    boolean execute(String sql, List<String> parameters, WarningListener warnings) throws ErrorException;

    /** The rows of the last execute, or null. */
    CachedRowSet getResultSet();

    /** The update count of the last execute, -1 for a result set. */
    long getUpdateCount();

    void cancel();

    void close();
}
