// Stand-in for a Presto coordinator, used by the driver's tests and for trying the driver by hand.
// It is NOT a real Presto server: it speaks a small part of the Presto client protocol over HTTP
// and answers every statement from an H2 in-memory database.
package prestostub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.sql.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import javax.net.ssl.*;

public final class PrestoStandIn {
    public static final String VERSION = "0.280-standin";
    static final String DB_URL =
        "jdbc:h2:mem:memory;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final String SETUP = """
        CREATE SCHEMA IF NOT EXISTS system_runtime;
        CREATE SCHEMA IF NOT EXISTS system_jdbc;
        CREATE OR REPLACE VIEW system_runtime.nodes AS
          SELECT 'standin' node_id, '@VERSION' node_version, TRUE coordinator, 'active' state;
        CREATE OR REPLACE VIEW system_jdbc.catalogs AS
          SELECT DISTINCT catalog_name "TABLE_CAT" FROM information_schema.schemata;
        CREATE OR REPLACE VIEW system_jdbc.schemas AS SELECT schema_name "TABLE_SCHEM", catalog_name "TABLE_CATALOG"
          FROM information_schema.schemata WHERE schema_name NOT IN ('system_runtime', 'system_jdbc');
        CREATE OR REPLACE VIEW system_jdbc.tables AS
          SELECT table_catalog "TABLE_CAT", table_schema "TABLE_SCHEM", table_name "TABLE_NAME",
            REPLACE(table_type, 'BASE TABLE', 'TABLE') "TABLE_TYPE", remarks "REMARKS", NULL "TYPE_CAT",
            NULL "TYPE_SCHEM", NULL "TYPE_NAME", NULL "SELF_REFERENCING_COL_NAME", NULL "REF_GENERATION"
          FROM information_schema.tables
          WHERE table_schema NOT IN ('information_schema', 'system_runtime', 'system_jdbc');
        CREATE OR REPLACE VIEW system_jdbc.columns AS
          SELECT table_catalog "TABLE_CAT", table_schema "TABLE_SCHEM", table_name "TABLE_NAME",
            column_name "COLUMN_NAME",
            COALESCE(m.j, 12) "DATA_TYPE", COALESCE(m.p, 'varchar') || CASE
              WHEN m.p = 'decimal' THEN '(' || numeric_precision || ',' || numeric_scale || ')'
              WHEN m.t LIKE 'character%' AND character_maximum_length < 1000000000
              THEN '(' || character_maximum_length || ')' ELSE '' END "TYPE_NAME",
            CAST(COALESCE(character_maximum_length, numeric_precision, datetime_precision) AS INT) "COLUMN_SIZE",
            CAST(NULL AS INT) "BUFFER_LENGTH", numeric_scale "DECIMAL_DIGITS", numeric_precision_radix "NUM_PREC_RADIX",
            CASE is_nullable WHEN 'YES' THEN 1 ELSE 0 END "NULLABLE", remarks "REMARKS", column_default "COLUMN_DEF",
            CAST(NULL AS INT) "SQL_DATA_TYPE", CAST(NULL AS INT) "SQL_DATETIME_SUB",
            CAST(character_octet_length AS INT) "CHAR_OCTET_LENGTH", ordinal_position "ORDINAL_POSITION",
            is_nullable "IS_NULLABLE", NULL "SCOPE_CATALOG", NULL "SCOPE_SCHEMA", NULL "SCOPE_TABLE",
            CAST(NULL AS SMALLINT) "SOURCE_DATA_TYPE", is_identity "IS_AUTOINCREMENT",
            CASE is_generated WHEN 'NEVER' THEN 'NO' ELSE 'YES' END "IS_GENERATEDCOLUMN"
          FROM information_schema.columns LEFT JOIN (VALUES @TYPES) m(t, j, p) ON m.t = LOWER(data_type)
          WHERE table_schema NOT IN ('information_schema', 'system_runtime', 'system_jdbc');
        CREATE OR REPLACE VIEW system_jdbc.table_types AS SELECT DISTINCT REPLACE(table_type, 'BASE TABLE', 'TABLE')
          "TABLE_TYPE" FROM information_schema.tables WHERE table_type IN ('BASE TABLE', 'VIEW')
        """;

    public static class Options {
        public int port = 0;              // 0 = any free port
        public int pageSize = 100;        // rows per page
        public String keyStorePath, keyStorePwd;      // set => HTTPS with this keystore
        public String trustStorePath, trustStorePwd;  // set (with HTTPS) => client certificate required
        public String passwordFile;       // set => HTTP Basic required; lines "user:password"
        public String proxyCredentials;   // set ("user:password") => absolute-form requests need Proxy-Authorization
    }

    final Options m_options;
    final Map<String, Connection> m_transactions = new ConcurrentHashMap<>();
    private final Map<String, StandInQuery> m_queries = new ConcurrentHashMap<>();
    private final Set<String> m_passwords = new HashSet<>();
    private final AtomicLong m_counter = new AtomicLong();
    private final ObjectMapper m_mapper = new ObjectMapper();
    private final ExecutorService m_executor = Executors.newCachedThreadPool();
    private HttpServer m_server;

    private PrestoStandIn(Options options) {
        m_options = options;
    }

    public static PrestoStandIn start(Options o) throws Exception {
        PrestoStandIn p = new PrestoStandIn(o);
        try (Connection c = DriverManager.getConnection(DB_URL); Statement s = c.createStatement()) {
            String types = Arrays.stream(StandInQuery.TYPES).map(t -> "('" + t[0] + "', " + t[1] + ", '" + t[2] + "')")
                .collect(Collectors.joining(", "));
            for (String sql : SETUP.replace("@VERSION", VERSION).replace("@TYPES", types).split(";\n")) {
                s.execute(sql);
            }
        }
        if (o.passwordFile != null) {
            Files.readAllLines(Path.of(o.passwordFile)).stream().filter(l -> l.contains(":"))
                .forEach(l -> p.m_passwords.add(l.trim()));
        }
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), o.port);
        if (o.keyStorePath != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(o.keyStorePath, o.keyStorePwd), o.keyStorePwd == null ? null : o.keyStorePwd.toCharArray());
            TrustManager[] trust = null;
            if (o.trustStorePath != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(o.trustStorePath, o.trustStorePwd));
                trust = tmf.getTrustManagers();
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), trust, null);
            boolean needClientAuth = trust != null;
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                    sp.setNeedClientAuth(needClientAuth);
                    params.setSSLParameters(sp);
                }
            });
            p.m_server = https;
        } else {
            p.m_server = HttpServer.create(addr, 0);
        }
        p.m_server.setExecutor(p.m_executor);
        p.m_server.createContext("/", p::handle);
        p.m_server.start();
        return p;
    }

    private static KeyStore load(String path, String pwd) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pwd == null ? null : pwd.toCharArray());
        }
        return ks;
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
        m_executor.shutdownNow();
        try (Connection c = DriverManager.getConnection(DB_URL); Statement s = c.createStatement()) {
            for (Connection tx : m_transactions.values()) {
                tx.close();
            }
            m_transactions.clear();
            s.execute("SHUTDOWN");
        } catch (Exception e) {
            System.err.println("Presto stand-in: " + e);
        }
    }

    private static String basic(String header) {
        try {
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {  // no header, or not Basic base64
            return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Headers h = ex.getRequestHeaders();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (m_options.proxyCredentials != null && ex.getRequestURI().isAbsolute()
                    && !m_options.proxyCredentials.equals(basic(h.getFirst("Proxy-Authorization")))) {
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"standin\"");
                send(ex, 407, "Proxy authentication required");
            } else if (m_options.passwordFile != null && !m_passwords.contains(basic(h.getFirst("Authorization")))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"standin\"");
                send(ex, 401, "Unauthorized");
            } else if (path.equals("/v1/statement") && method.equals("POST")) {
                if (Objects.toString(h.getFirst("X-Presto-User"), "").isEmpty()) {
                    send(ex, 400, "User must be set");
                    return;
                }
                String base = (m_server instanceof HttpsServer ? "https://" : "http://")
                    + Objects.requireNonNullElse(h.getFirst("Host"), "localhost:" + getPort());
                String id = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now())
                    + String.format("_%05d_stand", m_counter.incrementAndGet());
                String sql = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                StandInQuery q = new StandInQuery(this, id, base, sql, h);
                m_queries.put(id, q);
                send(ex, 200, q.queued());
            } else if (path.matches("/v1/statement/[^/]+/\\d+")) {
                String id = path.split("/")[3];
                StandInQuery q = method.equals("DELETE") ? m_queries.remove(id) : m_queries.get(id);
                if (method.equals("DELETE")) {
                    ex.sendResponseHeaders(204, -1);
                } else if (q == null) {
                    send(ex, 410, StandInQuery.map("id", id, "stats", Map.of("state", "FAILED"),
                        "error", StandInQuery.error("Query not found or canceled", 0)));
                } else {
                    Map<String, Object> body = q.page(Integer.parseInt(path.split("/")[4]), ex.getResponseHeaders());
                    if (!body.containsKey("nextUri")) {
                        m_queries.remove(id);
                    }
                    send(ex, 200, body);
                }
            } else {
                send(ex, 404, "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {  // a String is sent as plain text
        boolean text = body instanceof String;
        byte[] bytes = text ? ((String) body).getBytes(StandardCharsets.UTF_8) : m_mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", text ? "text/plain" : "application/json");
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
