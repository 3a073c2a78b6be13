/*
 * Reads the coordinator's version string with a SQL query and splits off the distribution suffix;
 * setCapabilities then parses the leading numbers. Callers run detectServerVersion first and
 * setCapabilities afterwards. Until setCapabilities runs, the major and minor versions stay 0.
 */
package com.pellanex.presto.presto.core;

import com.pellanex.presto.presto.dataengine.PRQueryExecutor;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.ErrorException;

import javax.sql.rowset.CachedRowSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server's version and distribution, and the numeric major and minor version taken from it. */
public class PRServerCapabilities {
    private static final String VERSION_QUERY = "SELECT node_version FROM system.runtime.nodes WHERE coordinator";
    /**
     * Group 1 is the major version and group 2 the optional minor; "350" gives major 350 and no
     * minor.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

    private String m_serverVersion = "";
    private String m_serverDistro = "";
    private int m_majorVersion;
    private int m_minorVersion;

    /**
     * Asks the coordinator for its version; its text after the first '-' is the distribution.
     *
     * @return Whether a version was read.
     */
    public boolean detectServerVersion(PRConnection connection) throws ErrorException {
        LogUtilities.logFunctionEntrance(connection.getConnectionLog());
        PRQueryExecutor executor = new PRQueryExecutor(new PRStatement(connection), VERSION_QUERY, true);
        executor.execute(null, null);
        CachedRowSet rows = executor.getResultSet();
        try {
            // No row, or a null version in the first row, leaves the stored version unchanged and
            // reports false.
            if (null == rows || !rows.next() || null == rows.getString(1)) {
                return false;
            }
            setServerVersion(rows.getString(1));
        } catch (SQLException e) {
            return false;
        }
        int dash = m_serverVersion.indexOf('-');
        // "0.215-t.0.1" gives the distro "t.0.1", and a version without '-' gives an empty distro.
        m_serverDistro = -1 == dash ? "" : m_serverVersion.substring(dash + 1);
        return true;
    }

    /** Sets the major and minor version from the leading "major[.minor]" of the version. */
    public void setCapabilities() {
        Matcher matcher = VERSION_PATTERN.matcher(m_serverVersion);
        // lookingAt anchors only at the start: "0.215-t.0.1" gives major 0 and minor 215, and a
        // version that does not start with a digit leaves both unchanged.
        if (matcher.lookingAt()) {
            m_majorVersion = Integer.parseInt(matcher.group(1));
            m_minorVersion = null == matcher.group(2) ? 0 : Integer.parseInt(matcher.group(2));
        }
    }

    public String getServerVersion() {
        return m_serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        // Trimmed so that leading whitespace cannot stop the version pattern from matching at the
        // start.
        m_serverVersion = serverVersion.trim();
    }

    public String getServerDistro() {
        return m_serverDistro;
    }

    public void setServerDistro(String serverDistro) {
        m_serverDistro = serverDistro;
    }

    public int getMajorVersion() {
        return m_majorVersion;
    }

    public int getMinorVersion() {
        return m_minorVersion;
    }
}
