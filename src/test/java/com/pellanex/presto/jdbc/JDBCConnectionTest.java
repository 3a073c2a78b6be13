package com.pellanex.presto.jdbc;

import com.pellanex.presto.TestConnections;
import com.pellanex.presto.jdbc.core.*;
import com.pellanex.presto.presto.core.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import prestostub.PrestoStandIn;

import javax.sql.*;
import java.math.BigDecimal;
import java.sql.*;
import java.sql.Date;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The JDBC layer on the Presto stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JDBCConnectionTest {
    private static PrestoStandIn s_server;
    private static JDBCConnection s_conn;

    @BeforeAll
    static void start() throws Exception {
        var options = new PrestoStandIn.Options();
        options.pageSize = 2;
        s_server = PrestoStandIn.start(options);
        s_conn = connect(s_server);
        // jdbc_it lives on the shared server, so every test sees the rows that
        // preparedAndPlainStatements inserts. metaData reads only the table's columns.
        s_conn.createStatement().execute("CREATE TABLE jdbc_it (id INTEGER, name VARCHAR(20), price DECIMAL(10,2), sold DATE)");
    }

    @AfterAll static void stop() throws Exception { s_conn.close(); s_server.stop(); }

    static JDBCConnection connect(PrestoStandIn server, String... settings) throws Exception {
        // The URL string is passed as given, with no host or port. The host and port come from
        // TestConnections.settings.
        return new JDBCConnection(TestConnections.dsi(server.getPort(), settings), "jdbc:presto:");
    }

    static List<Object> column(ResultSet rs, String name) throws SQLException {
        var values = new ArrayList<>();
        // Consumes the result set to its end, reading the named column of each row.
        while (rs.next()) {
            values.add(rs.getObject(name));
        }
        return values;
    }

    static void assertMessage(String part, Executable call) {
        var message = assertThrows(SQLException.class, call).getMessage();
        // Passing the message as the failure text shows the whole message when the fragment is
        // missing.
        assertTrue(message.contains(part), message);
    }

    @Test // jobs 5 and 7
    void preparedAndPlainStatements() throws Exception {
        var ps = s_conn.prepareStatement("INSERT INTO jdbc_it VALUES (?, ?, ?, ?)");
        for (int i = 1; i <= 3; i++) {
            ps.setInt(1, i);
            ps.setString(2, "it's " + i);
            // new BigDecimal("1.50") has scale 2, and BigDecimal.equals compares scale, so the
            // value read back must keep the column's two decimals.
            ps.setBigDecimal(3, new BigDecimal(i + ".50"));
            // Rows 1 and 2 get dates and row 3 gets a null through setObject. The apostrophe in
            // each name checks that a quote inside a string parameter comes back unchanged.
            ps.setObject(4, 3 == i ? null : Date.valueOf("2024-01-0" + i));
            assertEquals(1, ps.executeUpdate());
        }
        var s = s_conn.createStatement();
        // Rows 2 and 3 match id >= 2, so the count is 2 and both rows lose their price. Row 3 also
        // had no date.
        assertEquals(2, s.executeUpdate("UPDATE jdbc_it SET name = 'x', price = NULL WHERE id >= 2"));
        var rs = s.executeQuery("SELECT * FROM jdbc_it ORDER BY id");
        assertTrue(!rs.isClosed() && rs.next());
        assertEquals(List.of(1, "it's 1", new BigDecimal("1.50"), Date.valueOf("2024-01-01")),
                List.of(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4)));
        // Passes row 2 to reach row 3, which must read name x, price null and date null.
        assertTrue(rs.next() && rs.next());
        assertEquals(Arrays.asList("x", null, null), Arrays.asList(rs.getString(2), rs.getObject(3), rs.getObject(4)));
        // Both calls must return false, because the result set stays past its end once next has
        // returned false.
        assertFalse(rs.next() || rs.next());
        assertSame(s, rs.getStatement());
        rs.close();
        assertTrue(rs.isClosed());
    }

    @Test // job 8
    void transactions() throws Exception {
        // A separate connection keeps the auto-commit changes away from the shared one.
        // try-with-resources closes the statement first and then the connection.
        try (var c = connect(s_server); var s = c.createStatement()) {
            s.execute("CREATE TABLE jdbc_t (id INTEGER)");
            c.setAutoCommit(false);
            s.execute("INSERT INTO jdbc_t VALUES (1)");
            // The rollback drops row 1 and the commit keeps row 2, so only 2 and the later 3
            // remain.
            c.rollback();
            s.execute("INSERT INTO jdbc_t VALUES (2)");
            c.commit();
            c.setAutoCommit(true);
            s.execute("START TRANSACTION");
            // Running START TRANSACTION as SQL must turn auto-commit off as getAutoCommit reports
            // it, and COMMIT must turn it back on.
            assertFalse(c.getAutoCommit());
            s.execute("INSERT INTO jdbc_t VALUES (3)");
            s.execute("COMMIT");
            assertTrue(c.getAutoCommit());
            assertEquals(List.of(2, 3), column(s.executeQuery("SELECT id FROM jdbc_t ORDER BY id"), "id"));
        }
    }

    @Test // job 10
    void metaData() throws Exception {
        var md = s_conn.getMetaData();
        // The backslash escapes the underscore, so it matches a literal underscore instead of any
        // one character. pub% must match the schema that holds jdbc_it.
        assertEquals(List.of("jdbc_it"), column(md.getTables(null, "pub%", "jdbc\\_i%", new String[] {"TABLE"}), "TABLE_NAME"));
        assertEquals(List.of(), column(md.getTables(null, null, "jdbc_it", new String[] {"VIEW"}), "TABLE_NAME"));
        // 4, 12, 3 and 91 are the java.sql.Types codes for INTEGER, VARCHAR, DECIMAL and DATE, in
        // the table's column order.
        assertEquals(List.of(4, 12, 3, 91), column(md.getColumns("memory", "public", "jdbc_it", null), "DATA_TYPE"));
        assertTrue(column(md.getCatalogs(), "TABLE_CAT").contains("memory"));
        assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("public"));
        // The version string 0.280-standin must give major version 0 and minor version 280.
        assertEquals(List.of("PRESTO", "0.280-standin", 0, 280), List.of(md.getDatabaseProductName(),
                md.getDatabaseProductVersion(), md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion()));
        assertThrows(SQLFeatureNotSupportedException.class, md::getSQLKeywords);
        // With catalog "other" and metadata from multiple catalogs turned off, a null catalog
        // argument must not find jdbc_it, even though getColumns found it in catalog memory.
        try (var c = connect(s_server, "Catalog", "other", "AllowMetadataFromMultipleCatalogs", "0")) {
            assertEquals(List.of(), column(c.getMetaData().getTables(null, null, "jdbc_it", null), "TABLE_NAME"));
        }
    }

    @Test // job 9
    void clientInfo() throws Exception {
        s_conn.setClientInfo("APPLICATIONNAME", "tests");
        assertEquals("tests", s_conn.getClientInfo("APPLICATIONNAME"));
        assertThrows(SQLClientInfoException.class, () -> s_conn.setClientInfo("NOSUCHNAME", "x"));
        // An unknown property name and a 1001-character value must both be refused with
        // SQLClientInfoException.
        assertThrows(SQLClientInfoException.class, () -> s_conn.setClientInfo("APPLICATIONNAME", "x".repeat(1001)));
    }

    @Test
    void errors() throws Exception {
        var s = s_conn.createStatement();
        assertMessage("did not return", () -> s.executeQuery("UPDATE jdbc_it SET id = id WHERE id < 0"));
        assertMessage("returned a result", () -> s.executeUpdate("SELECT 1"));
        // The ? inside the quoted literal is text, not a marker, so the statement has two
        // parameters. Setting only the second leaves parameter 1 unset.
        var ps = s_conn.prepareStatement("SELECT ? || '?', ?");
        ps.setNull(2, Types.VARCHAR);
        assertMessage("1 is not set", ps::executeQuery);
        // Parameter indexes start at 1, so index 0 is rejected.
        assertMessage("index: 0", () -> ps.setInt(0, 1));
        assertMessage("java.lang.Object", () -> ps.setObject(1, new Object()));
        assertMessage("level: 3", () -> s_conn.setTransactionIsolation(3));
        ps.close();
        // After the statement or the connection is closed, later calls must fail with these
        // messages instead of running.
        assertMessage("statement is closed", ps::executeQuery);
        var c = connect(s_server);
        c.close();
        assertMessage("connection is closed", c::createStatement);
    }

    @Test // jobs 1 and 2
    void driver() throws Exception {
        // Only the required properties are kept, and they must be exactly Host followed by Port.
        assertEquals(List.of("Host", "Port"), Arrays.stream(new Driver().getPropertyInfo("jdbc:presto:", null))
                .filter(p -> p.required).map(p -> p.name).toList());
        assertMessage("Invalid connection URL", () -> DriverManager.getConnection("jdbc:presto://localhost/cat"));
        var props = new Properties();
        // The value is split at the first equals sign only, so PWD keeps "a=b".
        PRCoreUtils.parseSubName("//h:1;PWD=a=b", props);
        assertEquals("a=b", props.get("PWD"));
        var url = "jdbc:presto://localhost:8080";
        // DriverManager goes through the real licence check, which TestConnections bypasses, so
        // with no licence file the connection fails. The (105) is the component id that
        // DSMessageSource.loadMessage writes into the message.
        assertMessage("Licence validation failed: [" + PRDriver.VENDOR_NAME + "][JDBC](105) The licence file "
                + PRDriver.DRIVER_LICENSE_FILE_NAME + " was not found", () -> DriverManager.getConnection(url));
        var ds = new DataSource();
        ds.setURL(url);
        assertMessage("Licence", ds::getPooledConnection);
    }

    @Test @Order(Integer.MAX_VALUE) // job 11; last: stop() empties H2
    void pooledEvents() throws Exception {
        var server = PrestoStandIn.start(new PrestoStandIn.Options());
        var events = new ArrayList<String>();
        var pooled = new JDBCPooledConnection(connect(server));
        class Recorder implements ConnectionEventListener, StatementEventListener {
            public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add("error " + (null != e.getSQLException())); }
            public void statementClosed(StatementEvent e) { events.add("stmt closed"); }
            public void statementErrorOccurred(StatementEvent e) { events.add("stmt error"); }
        }
        var r = new Recorder();
        pooled.addConnectionEventListener(r);
        pooled.addStatementEventListener(r);
        // Each getConnection returns a handle on the same pooled connection. Closing a handle
        // reports "closed" to the listeners, and that handle then refuses further calls.
        var handle = pooled.getConnection();
        var ps = handle.prepareStatement("SELECT 1");
        assertTrue(ps.executeQuery().next());
        ps.close();
        handle.close();
        assertMessage("connection is closed", handle::createStatement);
        var second = pooled.getConnection();
        // Stopping the server makes the next statement fail. The failure must reach
        // connectionErrorOccurred carrying its SQLException. That call uses a plain Statement, and
        // the expected list has no statement error.
        server.stop();
        assertThrows(Exception.class, () -> second.createStatement().execute("SELECT 1"));
        // The expected order is: ps.close gives "stmt closed", handle.close gives "closed", and
        // the failed query gives "error true".
        assertEquals(List.of("stmt closed", "closed", "error true"), events);
        pooled.close();
    }
}
