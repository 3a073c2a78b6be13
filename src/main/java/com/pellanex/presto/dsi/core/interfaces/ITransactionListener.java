/*
 * Declares the callbacks a DSI connection makes when SQL it runs begins, commits or rolls back a
 * transaction; JDBCConnection implements them.
 */
package com.pellanex.presto.dsi.core.interfaces;

import com.pellanex.presto.support.exceptions.ErrorException;

/** Told of transactions that a connection's SQL begins or ends. */
public interface ITransactionListener {
    void notifyBeginTransaction() throws ErrorException;

    void notifyCommit() throws ErrorException;

    void notifyRollback() throws ErrorException;
}
