/*
 * Drives PRConnection and PRStatement against one PrestoStandIn server that all tests share. For
 * cases that server cannot produce, it also uses two short-lived sockets and a capturing
 * HttpServer. Connections come from TestConnections: dsi(...) gives a connection the test uses at
 * once, while unestablished() gives one on which the test calls establishConnection itself with a
 * map from settings(port, key/value pairs...). The H2 database behind the shared server lives
 * until stop() in the AfterAll method, so objects a test creates there, such as the schema named
 * other, stay for the rest of the class.
 */
package com.pellanex.presto.presto.core;

import com.pellanex.presto.TestConnections;
import com.pellanex.presto.dsi.core.utilities.ConnSettingRequestMap;
import com.pellanex.presto.exceptions.ExceptionConverter;
import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.presto.exceptions.PRMessageKey;
import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;
import com.sun.net.httpserver.*;
import org.junit.jupiter.api.*;
import prestostub.PrestoStandIn;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.*;
import java.util.concurrent.*;

import javax.sql.rowset.CachedRowSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A PRConnection against the stand-in: the licence check, the settings and their errors, the
 * connection test, and statements (pages, counts, errors, warnings, cancel, the Presto headers).
 */
class PRConnectionTest {
    private static PrestoStandIn s_server;

    @BeforeAll
    static void start() throws Exception {
        PrestoStandIn.Options options = new PrestoStandIn.Options();
        // Two rows a page makes every result of three or more rows span several GETs. For example,
        // the 400000-row SYSTEM_RANGE in the cancel test needs 200000 pages, which keeps the
        // driver busy long enough for close to interrupt it.
        options.pageSize = 2;
        s_server = PrestoStandIn.start(options);
    }

    @AfterAll
    static void stop() {
        s_server.stop();
    }

    /**
     * Uses a fresh PRStatement with no warning listener (the third argument) and returns its
     * result set. Any ErrorException from execute propagates, which the error assertions below
     * rely on.
     */
    private static CachedRowSet run(PRConnection conn, String sql) throws ErrorException {
        PRStatement statement = new PRStatement(conn);
        statement.execute(sql, null, null);
        return statement.getResultSet();
    }

    /**
     * Builds the settings on the shared server's port from the given key/value pairs, expects
     * establishConnection to throw and returns only the message, so callers match on text. The 10
     * is the same timeout argument passed everywhere; compare the 1 in the silent-server case.
     */
    private static String failure(String... keyValues) throws Exception {
        PRConnection conn = TestConnections.unestablished();
        return assertThrows(ErrorException.class,
                () -> conn.establishConnection(TestConnections.settings(s_server.getPort(), keyValues), 10))
                .getMessage();
    }

    @Test
    void serverVersionAndDbmsNameSettings() throws Exception {
        // The capabilities follow the ServerVersion setting rather than the server's own
        // 0.280-standin version: 351.7-e parses to major 351 and minor 7, and the -e suffix is
        // ignored.
        PRConnection conn = TestConnections.dsi(s_server.getPort(), "ConnectionTest", "0", "ServerVersion", "351.7-e",
                "DbmsName", "Mine");
        assertEquals("351.7-e", conn.getProperty(42).getString());
        assertEquals("Mine", conn.getProperty(41).getString());
        assertEquals(351, conn.getSettings().m_serverCapabilities.getMajorVersion());
        assertEquals(7, conn.getSettings().m_serverCapabilities.getMinorVersion());
    }

    @Test
    void settingErrorsHaveTheirMessages() throws Exception {
        // Each row is the expected message fragment followed by the settings as key/value pairs.
        // Each row runs on a fresh unestablished connection, so one failing setting cannot leak
        // into the next row. Fragments are matched with contains, so the vendor and error-number
        // prefixes are left out of them.
        String[][] cases = {
            {"AuthenticationType value is not recognized", "AuthenticationType", "Magic"},
            {"SSL value is not 0, 1 or 2", "SSL", "3"},
            {"SSL value is not recognized", "SSL", "yes"},
            {"not valid for given AuthenticationType", "AuthenticationType", "Password File Authentication", "SSL", "0"},
            {"must not contain the character", "AuthenticationType", "LDAP Authentication", "UID", "a:b", "PWD", "p"},
            {"Missing required connection setting: PWD", "AuthenticationType", "LDAP Authentication", "UID", "a"},
            {"SSLKeyStorePwd is required", "SSL", "1", "SSLKeyStorePath", "k.p12"},
            {"SSL=2 requires SSLKeyStorePath", "SSL", "2"},
            {"KrbKeytabFilePath or KrbCacheFilePath", "KerberosPrincipal", "me"},
            {"KerberosPrincipal value is not recognised", "KrbKeytabFilePath", "k"},
            {"requires ProxyHost and ProxyPort", "ProxyType", "SOCKS", "ProxyHost", "h"},
            {"ProxyPort: \"x\". Allowed values: Integers.", "ProxyType", "SOCKS", "ProxyHost", "h", "ProxyPort", "x"},
            {"ConnectionTest value is not 1 or 0", "ConnectionTest", "2"},
            {"AllowMetadataFromMultipleCatalogsvalue is not recognized", "ConnectionTest", "0",
                "AllowMetadataFromMultipleCatalogs", "x"},
            {"ExtraCredentials must be", "ConnectionTest", "0", "ExtraCredentials", "a:b,c"},
            {"SessionProperties must be", "ConnectionTest", "0", "SessionProperties", "a:"}};
        for (String[] c : cases) {
            // copyOfRange drops the fragment and keeps only the pairs; for example, the SSL 3 row
            // passes {"SSL", "3"}.
            String message = failure(Arrays.copyOfRange(c, 1, c.length));
            assertTrue(message.contains(c[0]), message);
        }

        PRConnection conn = TestConnections.unestablished();
        ConnSettingRequestMap noHost = new ConnSettingRequestMap();
        ErrorException e = assertThrows(ErrorException.class, () -> conn.establishConnection(noHost, 10));
        // An empty map fails on Host. The JDBC 105 missing-setting text is nested inside the
        // Presto 101 invalid-setting text, and each carries the vendor prefix.
        assertEquals("[" + PRDriver.VENDOR_NAME + "][Presto](101) Invalid connection setting: [" + PRDriver.VENDOR_NAME
                + "][JDBC](105) Missing required connection setting: Host", e.getMessage());
        // The converted SQLException keeps the text unchanged, uses the general state HY000 and
        // takes 101, the outer message's number, as its error code.
        SQLException sql = ExceptionConverter.getInstance().toSQLException(e);
        assertEquals("HY000", sql.getSQLState());
        assertEquals(101, sql.getErrorCode());
        assertEquals(e.getMessage(), sql.getMessage());
        // updateConnectionSettings on the same empty map reports what is still needed; the test
        // only checks that Port is listed with the value true.
        assertTrue(conn.updateConnectionSettings(noHost).getProperties().get("Port"));
    }

    @Test
    void loggedSettingsHidePasswords() throws Exception {
        // Three secrets go in: PWD, ProxyPwd and the value half of an ExtraCredentials pair. After
        // establishConnection, the map's text must show ProxyPwd masked as **** and contain none
        // of the secret values.
        ConnSettingRequestMap map = TestConnections.settings(s_server.getPort(), "PWD", "secret1", "ProxyPwd", "secret2",
                "ExtraCredentials", "k:secret3");
        TestConnections.unestablished().establishConnection(map, 10);
        assertTrue(map.toString().contains("ProxyPwd=****"), map.toString());
        assertFalse(map.toString().contains("secret"), map.toString());
    }

    @Test
    void unreachableOrSilentServerFailsTheConnect() throws Exception {
        PRConnection conn = TestConnections.unestablished();
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // connect is refused and reports a communication-link failure rather than a timeout.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ErrorException e = assertThrows(ErrorException.class,
                () -> conn.establishConnection(TestConnections.settings(closedPort), 10));
        assertEquals(DiagState.DIAG_COMM_LINK_FAILURE, e.getDiagState());
        // A failed establishConnection leaves the connection not alive.
        assertFalse(conn.isAlive());

        // This socket listens but never accepts or answers, so the TCP connect completes and the
        // HTTP request just waits. With the timeout argument 1, the result is the timeout state
        // instead of a link failure.
        try (ServerSocket silent = new ServerSocket(0)) {
            PRConnection waiting = TestConnections.unestablished();
            e = assertThrows(ErrorException.class,
                    () -> waiting.establishConnection(TestConnections.settings(silent.getLocalPort()), 1));
            assertEquals(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, e.getDiagState());
            assertTrue(e.getMessage().contains("login timeout expired"), e.getMessage());
        }
    }

    @Test
    void serverErrorsAndWarnings() throws Exception {
        // The SessionProperties setting reaches the server as an X-Presto-Session header. On the
        // first GET, PrestoStandIn answers every session property with an UNUSED_SESSION_PROPERTY
        // warning naming the property, which is what the warning check below looks for.
        PRConnection conn = TestConnections.dsi(s_server.getPort(), "SessionProperties", "query_max_run_time:1h");
        // H2 fails on the unknown table, the server returns its message as the error, and the
        // driver reports it under QUERY_FAIL_ERROR with the table name kept in the text.
        ErrorException e = assertThrows(ErrorException.class, () -> run(conn, "SELECT * FROM no_such_table"));
        assertEquals(PRMessageKey.QUERY_FAIL_ERROR.name(), e.getMessageKeyOrText());
        assertTrue(e.getMessage().contains("no_such_table"), e.getMessage());

        WarningListener warnings = new WarningListener();
        new PRStatement(conn).execute("SELECT 1", null, warnings);
        assertTrue(warnings.getWarnings().getMessage().contains("query_max_run_time"));

        // The server sends the same warning here, so with EnableWarnings 0 the driver itself must
        // drop it. The listener is cleared first so the warning from the previous execute doesn't
        // count.
        PRConnection quiet = TestConnections.dsi(s_server.getPort(), "SessionProperties", "query_max_run_time:1h",
                "EnableWarnings", "0");
        warnings.clear();
        new PRStatement(quiet).execute("SELECT 1", null, warnings);
        assertNull(warnings.getWarnings());
    }

    @Test
    void closeWithCancelOnCloseCancelsTheRunningQuery() throws Exception {
        PRStatement statement = new PRStatement(TestConnections.dsi(s_server.getPort(), "CancelOnClose", "true"));
        // execute runs on a pool thread so this thread can close the statement while the query is
        // still running. The checked ErrorException is wrapped because a supplier cannot throw it.
        CompletableFuture<Boolean> running = CompletableFuture.supplyAsync(() -> {
            try {
                return statement.execute("SELECT x FROM SYSTEM_RANGE(1, 400000)", null, null);
            } catch (ErrorException e) {
                throw new IllegalStateException(e);
            }
        });
        // The test assumes the query is still fetching after 500 ms. Had it finished,
        // running.get() would return normally and assertThrows would fail.
        Thread.sleep(500);
        statement.close();
        ExecutionException e = assertThrows(ExecutionException.class, running::get);
        // The future wraps the IllegalStateException in an ExecutionException, and that in turn
        // wraps the driver's ErrorException, hence the two getCause calls.
        assertEquals(DiagState.DIAG_OPERATION_CANCELED, ((ErrorException) e.getCause().getCause()).getDiagState());
    }

    @Test
    void requestHeadersCarryConnectionState() throws Exception {
        // The handler runs on the HttpServer's thread while the test thread reads the list
        // afterwards, hence a thread-safe list.
        List<Headers> seen = new CopyOnWriteArrayList<>();
        HttpServer capture = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        capture.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders());
            // Every request gets the same FINISHED answer with no nextUri, so the statement
            // completes after one request; the checks below read only the first captured request's
            // headers.
            byte[] body = "{\"id\":\"q\",\"stats\":{\"state\":\"FINISHED\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        capture.start();
        try {
            PRConnection conn = TestConnections.dsi(capture.getAddress().getPort(), "ConnectionTest", "0",
                    "UID", "alice", "Catalog", "hive", "Schema", "web", "TimeZoneID", "UTC",
                    "SessionProperties", "a:1", "ExtraCredentials", "k1:v1,k2:v2", "ApplicationNamePrefix", "pre-",
                    "APPLICATIONNAME", "app", "CLIENTTAGS", "t1", "ClientInfo", "info");
            run(conn, "SELECT 1");
        } finally {
            // Stopping in finally releases the port even when run throws.
            capture.stop(0);
        }
        Headers headers = seen.get(0);
        // The entries are pairs of header suffix and expected value. For example,
        // ApplicationNamePrefix pre- and APPLICATIONNAME app become Source pre-app,
        // SessionProperties a:1 is sent as a=1, and Transaction-Id is NONE because no transaction
        // is open.
        String[] expected = {"User", "alice", "Source", "pre-app", "Catalog", "hive", "Schema", "web", "Time-Zone", "UTC",
            "Session", "a=1", "Transaction-Id", "NONE", "Client-Info", "info", "Client-Tags", "t1"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i + 1], headers.getFirst("X-Presto-" + expected[i]));
        }
        // ExtraCredentials k1:v1,k2:v2 arrives as two separate headers in order, each rewritten
        // from k:v to k=v, not as one comma-joined value.
        assertEquals(List.of("k1=v1", "k2=v2"), headers.get("X-Presto-Extra-Credential"));
    }

    @Test
    void responseHeadersUpdateConnectionState() throws Exception {
        PRConnection conn = TestConnections.dsi(s_server.getPort());
        // The server runs SET SCHEMA for USE, which fails for a schema H2 doesn't have, so the
        // schema is created first. It stays in the shared database for the rest of the class.
        run(conn, "CREATE SCHEMA other");
        run(conn, "USE other");
        assertEquals("other", conn.getProperty(1008).getString());
        // The server answers SET SESSION and RESET SESSION with set and clear headers, and the
        // connection adds the pair to its session map or removes it.
        run(conn, "SET SESSION join_distribution_type = 'BROADCAST'");
        assertEquals(Map.of("join_distribution_type", "BROADCAST"), conn.getSessionPropertiesMap());
        run(conn, "RESET SESSION join_distribution_type");
        assertTrue(conn.getSessionPropertiesMap().isEmpty());
        run(conn, "SET ROLE admin");
        assertEquals("admin", conn.getCurrentRole());
        // The server doesn't run PREPARE; it only echoes the name and text in a header. The
        // connection keeps them and sends them back with later statements, which is how EXECUTE
        // mine USING 41 evaluates SELECT ? + 1 to 42.
        run(conn, "PREPARE mine FROM SELECT ? + 1");
        assertEquals("SELECT ? + 1", conn.getPreparedStatementValue("mine"));
        CachedRowSet rows = run(conn, "EXECUTE mine USING 41");
        assertTrue(rows.next());
        assertEquals(42, rows.getInt(1));
        // Reusing a prepared name fails with the already-exists key, while DEALLOCATE frees the
        // name, so a later EXECUTE of it fails with the not-found key.
        ErrorException e = assertThrows(ErrorException.class, () -> run(conn, "PREPARE mine FROM SELECT 2"));
        assertEquals(PRMessageKey.PREPARED_STATEMENT_ALREADY_EXISTS_ERR.name(), e.getMessageKeyOrText());
        run(conn, "DEALLOCATE PREPARE mine");
        e = assertThrows(ErrorException.class, () -> run(conn, "EXECUTE mine"));
        assertEquals(PRMessageKey.PREPARED_STATEMENT_NOT_FOUND_ERR.name(), e.getMessageKeyOrText());
    }
}
