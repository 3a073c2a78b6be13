// Stand-in for a Presto coordinator (not a real one) for the driver's tests and trying the driver by hand:
// a small part of the client protocol over HTTP, answered from an in-memory H2 database.
package prestostub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PrestoStandIn {
    /**
     * A fixed version that system_runtime.nodes reports for the only node, whereas a Presto
     * coordinator reports the version of its own build there.
     */
    public static final String VERSION = "0.280-standin";
    static final String DB_URL =
        "jdbc:h2:mem:memory;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final String SETUP = """
        CREATE SCHEMA IF NOT EXISTS system_runtime;
        CREATE SCHEMA IF NOT EXISTS system_jdbc;
        SET SCHEMA system_jdbc;
        CREATE OR REPLACE VIEW system_runtime.nodes AS
        SELECT 'standin' node_id, '@VERSION' node_version, TRUE coordinator, 'active' state;
        CREATE OR REPLACE VIEW catalogs AS
        SELECT DISTINCT catalog_name "TABLE_CAT" FROM information_schema.schemata;
        CREATE OR REPLACE VIEW schemas AS SELECT schema_name "TABLE_SCHEM", catalog_name "TABLE_CATALOG"
        FROM information_schema.schemata WHERE schema_name NOT IN ('system_runtime', 'system_jdbc');
        CREATE OR REPLACE VIEW tables AS
        SELECT table_catalog "TABLE_CAT", table_schema "TABLE_SCHEM", table_name "TABLE_NAME",
          REPLACE(table_type, 'BASE TABLE', 'TABLE') "TABLE_TYPE", remarks "REMARKS", NULL "TYPE_CAT",
          NULL "TYPE_SCHEM", NULL "TYPE_NAME", NULL "SELF_REFERENCING_COL_NAME", NULL "REF_GENERATION"
        FROM information_schema.tables WHERE @HIDDEN;
        CREATE OR REPLACE VIEW columns AS
        SELECT table_catalog "TABLE_CAT", table_schema "TABLE_SCHEM", table_name "TABLE_NAME",
          column_name "COLUMN_NAME", COALESCE(m.j, 12) "DATA_TYPE", COALESCE(m.p, 'varchar') || CASE
            WHEN m.p = 'decimal' THEN '(' || numeric_precision || ',' || numeric_scale || ')'
            WHEN m.t LIKE 'character%' AND character_maximum_length < 1000000000
            THEN '(' || character_maximum_length || ')' ELSE '' END "TYPE_NAME",
          COALESCE(character_maximum_length, numeric_precision, datetime_precision)::INT "COLUMN_SIZE",
          NULL::INT "BUFFER_LENGTH", numeric_scale "DECIMAL_DIGITS", numeric_precision_radix "NUM_PREC_RADIX",
          (is_nullable = 'YES')::INT "NULLABLE", remarks "REMARKS", column_default "COLUMN_DEF",
          NULL::INT "SQL_DATA_TYPE", NULL::INT "SQL_DATETIME_SUB", character_octet_length::INT "CHAR_OCTET_LENGTH",
          ordinal_position "ORDINAL_POSITION", is_nullable "IS_NULLABLE", NULL "SCOPE_CATALOG",
          NULL "SCOPE_SCHEMA", NULL "SCOPE_TABLE", NULL::SMALLINT "SOURCE_DATA_TYPE", is_identity "IS_AUTOINCREMENT",
          DECODE(is_generated, 'NEVER', 'NO', 'YES') "IS_GENERATEDCOLUMN"
        FROM information_schema.columns LEFT JOIN (VALUES @TYPES) m(t, j, p) ON m.t = LOWER(data_type) WHERE @HIDDEN;
        CREATE OR REPLACE VIEW table_types AS SELECT * FROM (VALUES 'TABLE', 'VIEW') t("TABLE_TYPE")
        """;

    public static class Options {
        public int port, pageSize = 100;  // port 0: any free port
        public String keyStorePath, keyStorePwd;  // set: HTTPS
        public String trustStorePath, trustStorePwd;  // set: client certificate required
        public String passwordFile;  // set: HTTP Basic required; lines "user:password"
        public String proxyCredentials;  // "user:password": proxy requests need it
    }

    final Options m_options;
    final Map<String, Connection> m_transactions = new ConcurrentHashMap<>();
    final Map<String, StandInQuery> m_queries = new ConcurrentHashMap<>();
    private final List<String> m_passwords;  // Authorization header values
    private final ObjectMapper m_mapper = new ObjectMapper();
    private final HttpServer m_server;

    private PrestoStandIn(Options o) throws Exception {
        m_options = o;
        try (Connection c = DriverManager.getConnection(DB_URL)) {
            c.createStatement().execute(SETUP.replace("@VERSION", VERSION).replace("@TYPES", StandInQuery.TYPES)
                .replace("@HIDDEN", "table_schema NOT IN ('information_schema', 'system_runtime', 'system_jdbc')"));
        }
        m_passwords = o.passwordFile == null ? List.of()
            : Files.readAllLines(Path.of(o.passwordFile)).stream().map(PrestoStandIn::basic).toList();
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), o.port);
        m_server = o.keyStorePath == null ? HttpServer.create(addr, 0) : HttpsServer.create(addr, 0);
        if (m_server instanceof HttpsServer https) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore(o.keyStorePath, o.keyStorePwd), o.keyStorePwd.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(keyStore(o.trustStorePath, o.trustStorePwd));  // null: the JDK default
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
                public void configure(HttpsParameters params) {
                    SSLParameters sp = ctx.getDefaultSSLParameters();
                    sp.setNeedClientAuth(o.trustStorePath != null);
                    params.setSSLParameters(sp);
                }
            });
        }
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public static PrestoStandIn start(Options o) throws Exception {
        return new PrestoStandIn(o);
    }

    private static KeyStore keyStore(String path, String pwd) throws Exception {
        return path == null ? null : KeyStore.getInstance(new File(path), pwd == null ? null : pwd.toCharArray());
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
        ((ExecutorService) m_server.getExecutor()).shutdownNow();
        try (Connection c = DriverManager.getConnection(DB_URL)) {
            c.createStatement().execute("SHUTDOWN");  // also ends the open transactions
        } catch (SQLException e) {
            System.err.println("Presto stand-in: " + e);
        }
    }

    private static String basic(String credentials) {  // "user:password" as a Basic header value
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Headers h = ex.getRequestHeaders(), out = ex.getResponseHeaders();
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), proxy = m_options.proxyCredentials;
        try (ex) {
            if (ex.getRequestURI().isAbsolute() && proxy != null
                    && !basic(proxy).equals(h.getFirst("Proxy-Authorization"))) {
                out.set("Proxy-Authenticate", "Basic realm=\"standin\"");
                send(ex, 407, "Proxy authentication required");
            } else if (m_options.passwordFile != null && !m_passwords.contains(h.getFirst("Authorization"))) {
                out.set("WWW-Authenticate", "Basic realm=\"standin\"");
                send(ex, 401, "Unauthorized");
            } else if (path.equals("/v1/statement") && !h.containsKey("X-Presto-User")) {
                send(ex, 400, "User must be set");
            } else if (path.equals("/v1/statement") && method.equals("POST")) {
                String id = UUID.randomUUID().toString(), sql = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                String uri = (m_server instanceof HttpsServer ? "https" : "http") + "://" + h.getFirst("Host");
                StandInQuery q = new StandInQuery(this, id, uri + "/v1/statement/" + id, sql, h);
                m_queries.put(id, q);
                send(ex, 200, q.page(0, out));
            } else if (path.matches("/v1/statement/[^/]+/\\d+")) {
                String[] part = path.split("/");  // part[3]: id, part[4]: token
                // DELETE only drops the query from m_queries and always answers 204, even for an
                // unknown id. A statement already executing in H2 keeps running, whereas Presto
                // cancels the query.
                StandInQuery q = method.equals("DELETE") ? m_queries.remove(part[3]) : m_queries.get(part[3]);
                if (method.equals("DELETE")) {
                    ex.sendResponseHeaders(204, -1);
                } else if (q == null) {
                    send(ex, 410, "Query not found or canceled");
                } else {
                    send(ex, 200, q.page(Integer.parseInt(part[4]), out));
                }
            } else {
                // Only /v1/statement and its follow-up URIs are served, so other endpoints of a
                // Presto coordinator, such as /v1/info, get 404 here.
                send(ex, 404, "Not found");
            }
        }
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {  // a String as plain text
        byte[] bytes = body instanceof String s ? s.getBytes(UTF_8) : m_mapper.writeValueAsBytes(body);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        Options o = new Options();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> o.port = Integer.parseInt(v);
                case "--page-size" -> o.pageSize = Integer.parseInt(v);
                case "--keystore" -> o.keyStorePath = v;
                case "--keystore-pwd" -> o.keyStorePwd = v;
                case "--truststore" -> o.trustStorePath = v;
                case "--truststore-pwd" -> o.trustStorePwd = v;
                case "--password-file" -> o.passwordFile = v;
                case "--proxy-credentials" -> o.proxyCredentials = v;
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        System.out.println("Presto stand-in listening on port " + start(o).getPort());
    }
}
