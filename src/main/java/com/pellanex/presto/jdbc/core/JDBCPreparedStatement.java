/*
 * Runs prepared statements as server-side prepared queries. The constructor counts the '?' markers
 * and issues PREPARE under a name taken from the connection's counter. Setters turn each value
 * into literal text stored by index. The execute methods check that every needed index is set,
 * then send EXECUTE through JDBCStatement.run with the literals in index order. close issues
 * DEALLOCATE before the base close, and result metadata is kept from the last run that returned
 * rows.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.jdbc.interfaces.IJDBCPreparedStatement;
import com.pellanex.presto.presto.core.PRConnection;
import com.pellanex.presto.support.LogUtilities;

import java.io.*;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.sql.Date;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static com.pellanex.presto.exceptions.JDBCMessageKey.*;
import static com.pellanex.presto.jdbc.core.JDBCConnection.*;

/** The driver's PreparedStatement: PREPARE statement&lt;N&gt; FROM sql, EXECUTE ... USING literals, DEALLOCATE on close. */
public class JDBCPreparedStatement extends JDBCStatement implements IJDBCPreparedStatement {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Built from the connection's counter and used alike by PREPARE, EXECUTE and DEALLOCATE.
     */
    private final String m_name;
    /** The number of '?' outside quotes. */
    private final int m_parameterCount;
    /** The set parameters as Presto literals. */
    private final TreeMap<Integer, String> m_parameters = new TreeMap<>();
    /**
     * Null until a run returns rows. A run without rows leaves the previous value in place.
     */
    private ResultSetMetaData m_metaData;

    JDBCPreparedStatement(JDBCConnection connection, String sql) throws SQLException {
        super(connection);
        m_name = "statement" + ((PRConnection) connection.getDSIConnection()).getPreparedStatementCounter();
        // The regex deletes single- or double-quoted runs and every character other than '?',
        // leaving only the markers outside quotes. For SELECT '?', ? FROM t WHERE x = ? the
        // remainder is ?? and the count is 2.
        m_parameterCount = sql.replaceAll("'[^']*'|\"[^\"]*\"|[^?]", "").length();
        // The PREPARE runs during construction, so an error in the SQL surfaces from the
        // constructor rather than at execution.
        dsi(() -> m_dsiStatement.execute("PREPARE " + m_name + " FROM " + sql, null, getWarningListener()));
    }

    @Override public boolean execute() throws SQLException { LogUtilities.logFunctionEntrance(m_log); return runPrepared(); }
    @Override public ResultSet executeQuery() throws SQLException { LogUtilities.logFunctionEntrance(m_log); return query(runPrepared()); }
    @Override public int executeUpdate() throws SQLException { LogUtilities.logFunctionEntrance(m_log); return update(runPrepared()); }

    private boolean runPrepared() throws SQLException {
        checkOpen();
        List<String> values = new ArrayList<>();
        // Setting an index beyond the marker count raises the required count. With 2 markers and
        // indexes 1 and 3 set, count is 3, and index 2 throws PARAMETER_NOT_SET. With no markers
        // and nothing set, the loop is skipped.
        int count = Math.max(m_parameterCount, m_parameters.isEmpty() ? 0 : m_parameters.lastKey());
        for (int i = 1; i <= count; i++) {
            if (!m_parameters.containsKey(i)) {
                throw error(PARAMETER_NOT_SET, String.valueOf(i));
            }
            values.add(m_parameters.get(i));
        }
        // The literals go in index order, 1 first, which is the order EXECUTE receives them.
        boolean rows = run("EXECUTE " + m_name, values);
        m_metaData = rows ? getResultSet().getMetaData() : m_metaData;
        return rows;
    }

    @Override
    public void close() throws SQLException {
        try {
            // A second close skips deallocation, as does a DSI connection that reports it is not
            // alive.
            if (!isClosed() && m_connection.getDSIConnection().isAlive()) {
                dsi(() -> m_dsiStatement.execute("DEALLOCATE PREPARE " + m_name, null, getWarningListener()));
            }
        } catch (SQLException e) {
            // A failed DEALLOCATE is only logged, so the base close in finally still releases the
            // DSI statement and result set.
            LogUtilities.logError("Could not deallocate " + m_name, e, m_log);
        } finally {
            super.close();
        }
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        // Float and Double are tested before Number, since they are Numbers too. 1.5 gives
        // CAST(1.5 AS DOUBLE), while NaN or infinity is quoted, as in CAST('NaN' AS DOUBLE).
        // BigDecimal uses plain notation, so 1E+3 becomes 1000. O'Brien becomes 'O''Brien'.
        // Timestamps keep only milliseconds, and Date and Time use their toString forms.
        String literal = null == x ? "NULL"
                : x instanceof Float || x instanceof Double
                        ? "CAST(" + (Double.isFinite(((Number) x).doubleValue()) ? x : quote(x)) + " AS DOUBLE)"
                : x instanceof BigDecimal d ? d.toPlainString()
                : x instanceof Boolean || x instanceof Number ? x.toString().toUpperCase() // TRUE, FALSE or an integer
                : x instanceof String ? quote(x)
                : x instanceof Timestamp t ? "TIMESTAMP " + quote(t.toLocalDateTime().format(TIMESTAMP))
                : x instanceof Date ? "DATE " + quote(x)
                : x instanceof Time ? "TIME " + quote(x) : null;
        // A null x became NULL above, so x is non-null here. The type is checked before checkOpen
        // and the index, so an unsupported type is reported even on a closed statement.
        if (null == literal) {
            throw error(UNSUPPORTED_PARAMETER_TYPE, x.getClass().getName());
        }
        checkOpen();
        if (index < 1) {
            throw error(INVALID_PARAMETER_INDEX, String.valueOf(index));
        }
        // Setting an index again replaces its literal. Indexes above the marker count are accepted
        // and then required at execution.
        m_parameters.put(index, literal);
    }

    private static String quote(Object value) {
        return "'" + value.toString().replace("'", "''") + "'";
    }

    // The typed setters box their value.
    @Override public void setNull(int i, int t) throws SQLException { setObject(i, null); }
    /**
     * Both setNull forms ignore the SQL type and type name and store an untyped NULL literal.
     */
    @Override public void setNull(int i, int t, String n) throws SQLException { setObject(i, null); }
    @Override public void setBoolean(int i, boolean x) throws SQLException { setObject(i, x); }
    @Override public void setByte(int i, byte x) throws SQLException { setObject(i, x); }
    @Override public void setShort(int i, short x) throws SQLException { setObject(i, x); }
    @Override public void setInt(int i, int x) throws SQLException { setObject(i, x); }
    @Override public void setLong(int i, long x) throws SQLException { setObject(i, x); }
    @Override public void setFloat(int i, float x) throws SQLException { setObject(i, x); }
    @Override public void setDouble(int i, double x) throws SQLException { setObject(i, x); }
    @Override public void setBigDecimal(int i, BigDecimal x) throws SQLException { setObject(i, x); }
    @Override public void setString(int i, String x) throws SQLException { setObject(i, x); }
    @Override public void setDate(int i, Date x) throws SQLException { setObject(i, x); }
    @Override public void setTime(int i, Time x) throws SQLException { setObject(i, x); }
    @Override public void setTimestamp(int i, Timestamp x) throws SQLException { setObject(i, x); }
    /**
     * The target type and scale are ignored; the literal follows the Java type of x alone.
     */
    @Override public void setObject(int i, Object x, int t) throws SQLException { setObject(i, x); }
    @Override public void setObject(int i, Object x, int t, int s) throws SQLException { setObject(i, x); }
    /**
     * Returns null before the first row-returning execution.
     */
    @Override public ResultSetMetaData getMetaData() { return m_metaData; }
    /**
     * After clearing, every index up to the marker count must be set again before the next
     * execution.
     */
    @Override public void clearParameters() throws SQLException { checkOpen(); m_parameters.clear(); }

    // Not supported:
    public boolean execute(String s) throws SQLException { throw unsupported(); }
    public ResultSet executeQuery(String s) throws SQLException { throw unsupported(); }
    public int executeUpdate(String s) throws SQLException { throw unsupported(); }
    public void addBatch() throws SQLException { throw unsupported(); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
    public void setBytes(int i, byte[] x) throws SQLException { throw unsupported(); }
    public void setDate(int i, Date x, Calendar c) throws SQLException { throw unsupported(); }
    public void setTime(int i, Time x, Calendar c) throws SQLException { throw unsupported(); }
    public void setTimestamp(int i, Timestamp x, Calendar c) throws SQLException { throw unsupported(); }
    public void setNString(int i, String x) throws SQLException { throw unsupported(); }
    public void setRef(int i, Ref x) throws SQLException { throw unsupported(); }
    public void setArray(int i, Array x) throws SQLException { throw unsupported(); }
    public void setURL(int i, URL x) throws SQLException { throw unsupported(); }
    public void setRowId(int i, RowId x) throws SQLException { throw unsupported(); }
    public void setSQLXML(int i, SQLXML x) throws SQLException { throw unsupported(); }
    public void setBlob(int i, Blob x) throws SQLException { throw unsupported(); }
    public void setBlob(int i, InputStream x, long n) throws SQLException { throw unsupported(); }
    public void setBlob(int i, InputStream x) throws SQLException { throw unsupported(); }
    public void setClob(int i, Clob x) throws SQLException { throw unsupported(); }
    public void setClob(int i, Reader x, long n) throws SQLException { throw unsupported(); }
    public void setClob(int i, Reader x) throws SQLException { throw unsupported(); }
    public void setNClob(int i, NClob x) throws SQLException { throw unsupported(); }
    public void setNClob(int i, Reader x, long n) throws SQLException { throw unsupported(); }
    public void setNClob(int i, Reader x) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int i, InputStream x, int n) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int i, InputStream x, long n) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int i, InputStream x) throws SQLException { throw unsupported(); }
    @Deprecated public void setUnicodeStream(int i, InputStream x, int n) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int i, InputStream x, int n) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int i, InputStream x, long n) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int i, InputStream x) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int i, Reader x, int n) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int i, Reader x, long n) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int i, Reader x, long n) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
}
