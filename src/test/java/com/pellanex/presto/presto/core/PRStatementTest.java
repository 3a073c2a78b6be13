package com.pellanex.presto.presto.core;

import com.pellanex.presto.TestConnections;
import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.presto.exceptions.PRMessageKey;
import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import prestostub.PrestoStandIn;

import javax.sql.rowset.CachedRowSet;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statements of a PRConnection against the stand-in: pages, counts, errors, warnings, cancel and
 * the connection state carried in the Presto headers.
 */
class PRStatementTest {
    private static PrestoStandIn s_server;

    @BeforeAll
    static void start() throws Exception {
        PrestoStandIn.Options options = new PrestoStandIn.Options();
        options.pageSize = 2;
        s_server = PrestoStandIn.start(options);
    }

    @AfterAll
    static void stop() {
        s_server.stop();
    }

    private static CachedRowSet run(PRConnection conn, String sql) throws ErrorException {
        PRStatement statement = new PRStatement(conn);
        statement.execute(sql, null, null);
        return statement.getResultSet();
    }

    @Test
    void queryReadsEveryPageAndUpdatesCount() throws Exception {
        PRStatement statement = new PRStatement(TestConnections.dsi(s_server.getPort()));
        assertFalse(statement.execute("CREATE TABLE pages (id INT, name VARCHAR(10))", null, null));
        assertFalse(statement.execute("INSERT INTO pages VALUES (1, 'a'), (2, 'b'), (3, NULL), (4, 'd'), (5, 'e')",
                null, null));
        assertEquals(5, statement.getUpdateCount());

        assertTrue(statement.execute("SELECT id, name FROM pages ORDER BY id", null, null));
        assertEquals(-1, statement.getUpdateCount());
        CachedRowSet rows = statement.getResultSet();
        assertEquals(Types.INTEGER, rows.getMetaData().getColumnType(1));
        assertEquals(Types.VARCHAR, rows.getMetaData().getColumnType(2));
        for (int id = 1; id <= 5; id++) {
            assertTrue(rows.next());
            assertEquals(id, rows.getInt("id"));
        }
        assertFalse(rows.next());
        rows.absolute(3);
        assertNull(rows.getString(2));
    }

    @Test
    void serverErrorsAndWarnings() throws Exception {
        PRConnection conn = TestConnections.dsi(s_server.getPort(), "SessionProperties", "query_max_run_time:1h");
        ErrorException e = assertThrows(ErrorException.class, () -> run(conn, "SELECT * FROM no_such_table"));
        assertEquals(PRMessageKey.QUERY_FAIL_ERROR.name(), e.getMessageKeyOrText());
        assertTrue(e.getMessage().contains("no_such_table"), e.getMessage());

        WarningListener warnings = new WarningListener();
        new PRStatement(conn).execute("SELECT 1", null, warnings);
        assertTrue(warnings.getWarnings().getMessage().contains("query_max_run_time"));

        PRConnection quiet = TestConnections.dsi(s_server.getPort(), "SessionProperties", "query_max_run_time:1h",
                "EnableWarnings", "0");
        warnings.clear();
        new PRStatement(quiet).execute("SELECT 1", null, warnings);
        assertNull(warnings.getWarnings());
    }

    @Test
    void closeWithCancelOnCloseCancelsTheRunningQuery() throws Exception {
        PRStatement statement = new PRStatement(TestConnections.dsi(s_server.getPort(), "CancelOnClose", "true"));
        CompletableFuture<Boolean> running = CompletableFuture.supplyAsync(() -> {
            try {
                return statement.execute("SELECT x FROM SYSTEM_RANGE(1, 400000)", null, null);
            } catch (ErrorException e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(500);
        statement.close();
        ExecutionException e = assertThrows(ExecutionException.class, running::get);
        assertEquals(DiagState.DIAG_OPERATION_CANCELED, ((ErrorException) e.getCause().getCause()).getDiagState());
    }

    @Test
    void requestHeadersCarryConnectionState() throws Exception {
        List<Headers> seen = new CopyOnWriteArrayList<>();
        HttpServer capture = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        capture.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders());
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
            capture.stop(0);
        }
        Headers headers = seen.get(0);
        String[] expected = {"User", "alice", "Source", "pre-app", "Catalog", "hive", "Schema", "web", "Time-Zone", "UTC",
            "Session", "a=1", "Transaction-Id", "NONE", "Client-Info", "info", "Client-Tags", "t1"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i + 1], headers.getFirst("X-Presto-" + expected[i]));
        }
        assertEquals(List.of("k1=v1", "k2=v2"), headers.get("X-Presto-Extra-Credential"));
    }

    @Test
    void responseHeadersUpdateConnectionState() throws Exception {
        PRConnection conn = TestConnections.dsi(s_server.getPort());
        run(conn, "CREATE SCHEMA other");
        run(conn, "USE other");
        assertEquals("other", conn.getProperty(1008).getString());
        run(conn, "SET SESSION join_distribution_type = 'BROADCAST'");
        assertEquals(Map.of("join_distribution_type", "BROADCAST"), conn.getSessionPropertiesMap());
        run(conn, "RESET SESSION join_distribution_type");
        assertTrue(conn.getSessionPropertiesMap().isEmpty());
        run(conn, "SET ROLE admin");
        assertEquals("admin", conn.getCurrentRole());
        run(conn, "PREPARE mine FROM SELECT ? + 1");
        assertEquals("SELECT ? + 1", conn.getPreparedStatementValue("mine"));
        CachedRowSet rows = run(conn, "EXECUTE mine USING 41");
        assertTrue(rows.next());
        assertEquals(42, rows.getInt(1));
        ErrorException e = assertThrows(ErrorException.class, () -> run(conn, "PREPARE mine FROM SELECT 2"));
        assertEquals(PRMessageKey.PREPARED_STATEMENT_ALREADY_EXISTS_ERR.name(), e.getMessageKeyOrText());
        run(conn, "DEALLOCATE PREPARE mine");
        e = assertThrows(ErrorException.class, () -> run(conn, "EXECUTE mine"));
        assertEquals(PRMessageKey.PREPARED_STATEMENT_NOT_FOUND_ERR.name(), e.getMessageKeyOrText());
    }
}
