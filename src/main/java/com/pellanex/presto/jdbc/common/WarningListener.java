/*
 * Keeps one chain of SQLWarnings, guarded by the object's lock.
 */
package com.pellanex.presto.jdbc.common;

import java.sql.SQLWarning;

/** Collects the warnings of a JDBC object as one chain. */
public class WarningListener {
    private SQLWarning m_warnings;

    public synchronized void postWarning(SQLWarning warning) {
        if (null == m_warnings) {
            m_warnings = warning;
        } else {
            // setNextWarning appends at the end of the chain, so warnings stay in the order they
            // were posted.
            m_warnings.setNextWarning(warning);
        }
    }

    public synchronized SQLWarning getWarnings() {
        return m_warnings;
    }

    public synchronized void clear() {
        m_warnings = null;
    }
}
