/*
 * Supplies pooled connections: each getPooledConnection call turns the stored URL, credentials and
 * login timeout into a new Driver connection wrapped in a JDBCPooledConnection. The no-argument
 * form uses the user and password set on this object.
 */
package com.pellanex.presto.jdbc;

import com.pellanex.presto.jdbc.core.JDBCPooledConnection;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/** A ConnectionPoolDataSource of connections the Driver makes from the URL, user (UID) and password (PWD). */
public class DataSource implements ConnectionPoolDataSource {
    private String m_url;
    private String m_user;
    private String m_password;
    private int m_loginTimeout;
    private PrintWriter m_logWriter;

    public String getURL() { return m_url; }
    public void setURL(String url) { m_url = url; }
    public String getUser() { return m_user; }
    public void setUser(String user) { m_user = user; }
    public void setPassword(String password) { m_password = password; }
    @Override public PooledConnection getPooledConnection() throws SQLException { return getPooledConnection(m_user, m_password); }
    @Override public PrintWriter getLogWriter() { return m_logWriter; }
    @Override public void setLogWriter(PrintWriter out) { m_logWriter = out; }
    @Override public void setLoginTimeout(int seconds) { m_loginTimeout = seconds; }
    @Override public int getLoginTimeout() { return m_loginTimeout; }
    @Override public Logger getParentLogger() { return Logger.getLogger("PrestoJDBC_Driver"); }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        // A null user or password is left out rather than stored, so Driver can still take UID and
        // PWD from the URL.
        if (null != user) {
            info.setProperty("UID", user);
        }
        if (null != password) {
            info.setProperty("PWD", password);
        }
        // Calls Driver's package-level connect directly and skips acceptsURL, so a URL the Driver
        // does not accept throws INVALID_URL instead of yielding null; the login timeout is 0
        // unless it was set.
        return new JDBCPooledConnection(Driver.connect(m_url, info, m_loginTimeout));
    }
}
