// Stand-in for a Presto coordinator (not a real one): a submitted statement, run in H2 on the first GET, its
// result kept in memory and handed out in pages.
package prestostub;

import com.sun.net.httpserver.Headers;
import java.math.BigDecimal;
import java.net.*;
import java.sql.*;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

final class StandInQuery {
    // statements answered with a response header: pattern, header, value
    private static final String[][] SIMPLE = {
        {"SET\\s+SESSION\\s+([\\w.]+)\\s*=\\s*'?(.*?)'?$", "X-Presto-Set-Session", "$1=$2"},
        {"RESET\\s+SESSION\\s+([\\w.]+)", "X-Presto-Clear-Session", "$1"},
        {"PREPARE\\s+(\\w+)\\s+FROM\\s+(.*)", "X-Presto-Added-Prepare", "$1=$2"},
        {"DEALLOCATE\\s+PREPARE\\s+(\\w+)", "X-Presto-Deallocated-Prepare", "$1"},
        {"SET\\s+ROLE\\s+(\\S+)", "X-Presto-Set-Role", "$1"},
    };
    // H2 type name, java.sql.Types code, Presto type name (SQL VALUES rows); any other type is varchar
    static final String TYPES = "('integer', 4, 'integer'), ('bigint', -5, 'bigint'), ('smallint', 5, 'smallint'), "
        + "('tinyint', -6, 'tinyint'), ('boolean', 16, 'boolean'), ('real', 7, 'real'), ('double precision', 8, "
        + "'double'), ('numeric', 3, 'decimal'), ('decimal', 3, 'decimal'), ('character', 1, 'char'), "
        + "('character varying', 12, 'varchar'), ('date', 91, 'date'), ('time', 92, 'time'), "
        + "('timestamp', 93, 'timestamp'), ('binary', -2, 'varbinary'), ('binary varying', -3, 'varbinary')";

    private final PrestoStandIn m_server;
    private final String m_id, m_uri, m_sql;
    private final Headers m_in;
    private final List<List<Object>> m_rows = new ArrayList<>();
    private List<Object> m_columns;
    private Long m_updateCount;
    private Map<String, Object> m_error;
    private Headers m_out;  // response headers of the first GET

    StandInQuery(PrestoStandIn server, String id, String uri, String sql, Headers in) {
        m_server = server;
        m_id = id;
        m_uri = uri;
        // system.jdbc.x is the H2 schema system_jdbc, etc.
        m_sql = sql.replaceFirst("[\\s;]+$", "").trim().replaceAll("(?i)\\bsystem\\.(jdbc|runtime)\\.", "system_$1.");
        m_in = in;
    }

    private List<String[]> pairs(String header) {  // "k=v,k2=v2" request headers
        return Arrays.stream(String.join(",", m_in.getOrDefault(header, List.of())).split(","))
            .filter(kv -> kv.contains("=")).map(kv -> kv.trim().split("\\s*=\\s*", 2)).toList();
    }

    private static Map<String, Object> map(Object... kv) {  // ordered JSON object, null values left out
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    // token 0 is the QUEUED answer to the POST; the statement runs on the first GET
    synchronized Map<String, Object> page(int token, Headers out) {
        // The statement runs synchronously inside this locked method on the first GET, and its
        // whole result is read into memory before any page is returned. Presto runs a query in the
        // background and returns data as it becomes ready.
        boolean first = token > 0 && m_out == null;
        if (first) {
            m_out = out;
            try {
                run();
            } catch (Exception e) {
                m_error = map("message", e instanceof SQLException ? e.getMessage() : e.toString());
            }
        }
        // Pages hold a fixed number of rows, pageSize from Options, whereas Presto sizes result
        // pages by amount of data rather than by a row count.
        int size = m_server.m_options.pageSize, from = Math.min(Math.max(token - 1, 0) * size, m_rows.size());
        int to = Math.min(from + size, m_rows.size());
        boolean more = m_error == null && (token == 0 || to < m_rows.size());
        if (!more) {
            m_server.m_queries.remove(m_id);
        }
        List<?> warnings = !first ? List.of() : pairs("X-Presto-Session").stream().map(kv -> map("warningCode",
            map("code", 1, "name", "UNUSED_SESSION_PROPERTY"), "message", "Session property " + kv[0]
            + " is not used by this server")).toList();
        return map("id", m_id, "nextUri", more ? m_uri + "/" + (token + 1) : null,
            "columns", m_columns, "data", from < to ? m_rows.subList(from, to) : null, "updateCount", m_updateCount, "stats",
            map("state", token == 0 ? "QUEUED" : m_error != null ? "FAILED" : more ? "RUNNING" : "FINISHED"),
            "warnings", warnings.isEmpty() ? null : warnings, "error", m_error);
    }

    private Matcher match(String regex) {
        Matcher m = Pattern.compile("(?is)" + regex).matcher(m_sql);
        return m.matches() ? m : null;
    }

    private void run() throws SQLException {
        String txId = Objects.toString(m_in.getFirst("X-Presto-Transaction-Id"), "NONE");
        Matcher m = match("START\\s+TRANSACTION\\b(.*)");
        if (m != null) {
            String mode = m.group(1).toUpperCase().replaceAll("\\s+", " ");
            Connection c = DriverManager.getConnection(PrestoStandIn.DB_URL);
            c.setAutoCommit(false);
            c.setReadOnly(mode.contains("READ ONLY"));
            Matcher level = Pattern.compile("ISOLATION LEVEL (READ \\w+|REPEATABLE READ|SERIALIZABLE)").matcher(mode);
            if (level.find()) {  // H2 has the same levels
                c.createStatement().execute("SET SESSION CHARACTERISTICS AS TRANSACTION " + level.group());
            }
            String id = UUID.randomUUID().toString();
            m_server.m_transactions.put(id, c);
            m_out.add("X-Presto-Started-Transaction-Id", id);
        } else if ((m = match("(COMMIT|ROLLBACK)(\\s+WORK)?")) != null) {
            try (Connection c = m_server.m_transactions.remove(txId)) {  // closing rolls back
                Objects.requireNonNull(c, "No transaction in progress");
                if (m.group(1).equalsIgnoreCase("COMMIT")) {
                    c.commit();
                }
            }
            m_out.add("X-Presto-Clear-Transaction-Id", "true");
        } else if (Arrays.stream(SIMPLE).noneMatch(this::simple)) {
            try (Connection c = DriverManager.getConnection(PrestoStandIn.DB_URL)) {
                execute(m_server.m_transactions.getOrDefault(txId, c));
            }
        }
    }

    /**
     * These statements only echo a response header without any check. SET SESSION accepts any
     * property name and value here, whereas Presto rejects a session property it doesn't know.
     */
    private boolean simple(String[] s) {
        Matcher m = match(s[0]);
        if (m != null) {  // PREPARE sends the statement URL-encoded
            m_out.add(s[1], s[1].contains("Added") ? m.group(1) + "=" + URLEncoder.encode(m.group(2), UTF_8)
                : m.replaceFirst(s[2]));
        }
        return m != null;
    }

    private void execute(Connection c) throws SQLException {
        String sql = m_sql, schema = m_in.getFirst("X-Presto-Schema");
        Matcher use = match("USE\\s+(?:(\\w+)\\.)?(\\w+)"), exec = match("EXECUTE\\s+(\\w+)(?:\\s+USING\\s+(.*))?");
        try (Statement s = c.createStatement()) {
            if (use != null || schema != null && !schema.isBlank()) {  // fails for an unknown schema
                s.execute("SET SCHEMA " + (use != null ? use.group(2) : schema));
            }
            if (use != null) {
                if (use.group(1) != null) {
                    m_out.add("X-Presto-Set-Catalog", use.group(1));
                }
                m_out.add("X-Presto-Set-Schema", use.group(2));
                return;
            }
            for (String[] kv : exec == null ? List.<String[]>of() : pairs("X-Presto-Prepared-Statement")) {
                sql = kv[0].equals(exec.group(1)) ? URLDecoder.decode(kv[1], UTF_8) : sql;  // else H2 fails
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                if (exec != null && exec.group(2) != null) {  // H2 evaluates the USING expressions
                    ResultSet rs = s.executeQuery("SELECT " + exec.group(2));
                    rs.next();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        ps.setObject(i, rs.getObject(i));
                    }
                }
                if (ps.execute()) {
                    read(ps.getResultSet());
                    return;
                }
                m_updateCount = ps.getLargeUpdateCount();
            }
        }
    }

    private void read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        m_columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String h2 = md.getColumnTypeName(i).toLowerCase();
            Matcher t = Pattern.compile("'" + h2 + "', -?\\d+, '(\\w+)'").matcher(TYPES);
            String type = t.find() ? t.group(1) : "varchar";
            int n = md.getPrecision(i);
            type = type.equals("decimal") ? "decimal(" + n + "," + md.getScale(i) + ")"
                : h2.startsWith("character") && n < 1_000_000_000 ? type + "(" + n + ")" : type;
            m_columns.add(map("name", md.getColumnLabel(i), "type", type));
        }
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object o = rs.getObject(i);
                row.add(switch (o == null ? 0 : md.getColumnType(i)) {
                    case Types.TIME -> String.format("%tT.%<tL", rs.getObject(i, LocalTime.class));
                    case Types.TIMESTAMP -> String.format("%tF %<tT.%<tL", rs.getObject(i, LocalDateTime.class));
                    default -> o instanceof BigDecimal d ? d.toPlainString()
                        : o instanceof byte[] b ? Base64.getEncoder().encodeToString(b)
                        : o == null || o instanceof Number || o instanceof Boolean ? o : o.toString();
                });
            }
            m_rows.add(row);
        }
    }
}
