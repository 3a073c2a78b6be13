// Stand-in for a Presto coordinator, used by the driver's tests and for trying the driver by hand (not a real
// Presto server). One submitted statement: run in H2 on the first GET, result kept in memory, handed out in pages.
package prestostub;

import com.sun.net.httpserver.Headers;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

final class StandInQuery {
    // statements answered with one response header: pattern, updateType, header, header value
    private static final String[][] SIMPLE = {
        {"SET\\s+SESSION\\s+([\\w.]+)\\s*=\\s*'?(.*?)'?", "SET SESSION", "X-Presto-Set-Session", "$1=$2"},
        {"RESET\\s+SESSION\\s+([\\w.]+)", "RESET SESSION", "X-Presto-Clear-Session", "$1"},
        {"PREPARE\\s+(\\w+)\\s+FROM\\s+(.*)", "PREPARE", "X-Presto-Added-Prepare", "$1=$2"},
        {"DEALLOCATE\\s+PREPARE\\s+(\\w+)", "DEALLOCATE", "X-Presto-Deallocated-Prepare", "$1"},
        {"SET\\s+ROLE\\s+(\\S+)", "SET ROLE", "X-Presto-Set-Role", "$1"},
    };
    private static final Map<String, Integer> LEVELS = Map.of(
        "READ UNCOMMITTED", Connection.TRANSACTION_READ_UNCOMMITTED,
        "READ COMMITTED", Connection.TRANSACTION_READ_COMMITTED,
        "REPEATABLE READ", Connection.TRANSACTION_REPEATABLE_READ,
        "SERIALIZABLE", Connection.TRANSACTION_SERIALIZABLE);
    // H2 type name, java.sql.Types code, Presto type name; any other type is varchar
    static final String[][] TYPES = {{"integer", "4", "integer"}, {"bigint", "-5", "bigint"},
        {"smallint", "5", "smallint"}, {"tinyint", "-6", "tinyint"}, {"boolean", "16", "boolean"},
        {"real", "7", "real"}, {"double precision", "8", "double"}, {"numeric", "3", "decimal"},
        {"decimal", "3", "decimal"}, {"character", "1", "char"}, {"character varying", "12", "varchar"},
        {"date", "91", "date"}, {"time", "92", "time"}, {"timestamp", "93", "timestamp"},
        {"timestamp with time zone", "2014", "timestamp with time zone"}, {"binary", "-2", "varbinary"},
        {"binary varying", "-3", "varbinary"}};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final PrestoStandIn m_server;
    private final String m_id, m_base, m_sql, m_schema, m_txId;
    private final List<Object> m_warnings = new ArrayList<>();
    private final Map<String, String> m_prepared = new HashMap<>();
    private final Map<String, String> m_headers = new LinkedHashMap<>();
    private final List<List<Object>> m_rows = new ArrayList<>();
    private List<Object> m_columns;
    private String m_updateType;
    private Long m_updateCount;
    private Map<String, Object> m_error;
    private boolean m_ran;

    StandInQuery(PrestoStandIn server, String id, String base, String sql, Headers h) {
        m_server = server;
        m_id = id;
        m_base = base;
        m_sql = sql.replaceFirst("[\\s;]+$", "").trim();
        m_schema = Objects.toString(h.getFirst("X-Presto-Schema"), "").isBlank() ? null : h.getFirst("X-Presto-Schema");
        String tx = h.getFirst("X-Presto-Transaction-Id");
        m_txId = tx == null || tx.equalsIgnoreCase("NONE") ? null : tx;
        for (String[] kv : pairs(h, "X-Presto-Session")) {
            m_warnings.add(map("warningCode", map("code", 1, "name", "UNUSED_SESSION_PROPERTY"),
                "message", "Session property " + kv[0] + " is not used by this server"));
        }
        for (String[] kv : pairs(h, "X-Presto-Prepared-Statement")) {
            m_prepared.put(kv[0], kv[1]);
        }
    }

    private static List<String[]> pairs(Headers h, String name) {  // "k=v,k2=v2" in one or more headers
        List<String[]> out = new ArrayList<>();
        for (String item : String.join(",", h.getOrDefault(name, List.of())).split(",")) {
            if (item.contains("=")) {
                out.add(item.trim().split("\\s*=\\s*", 2));
            }
        }
        return out;
    }

    static Map<String, Object> map(Object... kv) {  // ordered JSON object, null values left out
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    static Map<String, Object> error(String message, int code) {
        String name = code == 42000 || code == 42001 ? "SYNTAX_ERROR"
            : code == 42102 || code == 42103 || code == 42104 ? "TABLE_NOT_FOUND" : "GENERIC_USER_ERROR";
        return map("message", message, "errorCode", code, "errorName", name, "errorType", "USER_ERROR");
    }

    Map<String, Object> queued() {
        return map("id", m_id, "infoUri", m_base + "/ui/query.html?" + m_id,
            "nextUri", m_base + "/v1/statement/" + m_id + "/1", "stats", map("state", "QUEUED"));
    }

    synchronized Map<String, Object> page(int token, Headers out) {
        boolean first = !m_ran;
        if (first) {
            m_ran = true;
            try {
                run();
            } catch (SQLException e) {
                m_error = error(e.getMessage(), e.getErrorCode());
            } catch (RuntimeException e) {
                m_error = error(String.valueOf(e), 0);
            }
            m_headers.forEach(out::add);
        }
        int size = m_server.m_options.pageSize;
        int from = Math.min(Math.max(token - 1, 0) * size, m_rows.size());
        int to = Math.min(from + size, m_rows.size());
        boolean more = m_error == null && to < m_rows.size();
        return map("id", m_id, "infoUri", m_base + "/ui/query.html?" + m_id,
            "nextUri", more ? m_base + "/v1/statement/" + m_id + "/" + (token + 1) : null,
            "columns", m_error == null ? m_columns : null, "data", from < to ? m_rows.subList(from, to) : null,
            "updateType", m_updateType, "updateCount", m_updateCount,
            "stats", map("state", m_error != null ? "FAILED" : more ? "RUNNING" : "FINISHED"),
            "warnings", first && !m_warnings.isEmpty() ? m_warnings : null, "error", m_error);
    }

    private Matcher match(String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(m_sql);
        return m.matches() ? m : null;
    }

    private void done(String updateType, String header, String value) {
        m_updateType = updateType;
        m_headers.put(header, value);
    }

    private void run() throws SQLException {
        Connection tx = m_txId == null ? null : m_server.m_transactions.get(m_txId);
        Matcher m = match("START\\s+TRANSACTION\\b(.*)");
        if (m != null) {
            if (m_txId != null) {
                throw new SQLException("Nested transactions not supported");
            }
            String mode = m.group(1).toUpperCase().replaceAll("\\s+", " ");
            Connection c = DriverManager.getConnection(PrestoStandIn.DB_URL);
            c.setAutoCommit(false);
            c.setReadOnly(mode.matches(".*\\bREAD ONLY\\b.*"));
            for (Map.Entry<String, Integer> e : LEVELS.entrySet()) {
                if (mode.contains("ISOLATION LEVEL " + e.getKey())) {
                    c.setTransactionIsolation(e.getValue());
                }
            }
            String id = UUID.randomUUID().toString();
            m_server.m_transactions.put(id, c);
            done("START TRANSACTION", "X-Presto-Started-Transaction-Id", id);
        } else if (m_txId != null && tx == null) {
            throw new SQLException("Unknown transaction ID: " + m_txId);
        } else if ((m = match("(COMMIT|ROLLBACK)(\\s+WORK)?")) != null) {
            if (tx == null) {
                throw new SQLException("No transaction in progress");
            }
            m_server.m_transactions.remove(m_txId);
            try (tx) {
                if (m.group(1).equalsIgnoreCase("COMMIT")) {
                    tx.commit();
                } else {
                    tx.rollback();
                }
            }
            done(m.group(1).toUpperCase(), "X-Presto-Clear-Transaction-Id", "true");
        } else if (Arrays.stream(SIMPLE).noneMatch(this::simple)) {
            Connection c = tx != null ? tx : DriverManager.getConnection(PrestoStandIn.DB_URL);
            try {
                synchronized (c) {
                    execute(c);
                }
            } finally {
                if (tx == null) {
                    c.close();
                }
            }
        }
    }

    private boolean simple(String[] s) {
        Matcher m = match(s[0]);
        if (m != null) {
            String v = s[3].replace("$1", m.group(1));
            done(s[1], s[2], m.groupCount() < 2 ? v : v.replace("$2", s[1].equals("PREPARE")
                ? URLEncoder.encode(m.group(2), StandardCharsets.UTF_8) : m.group(2)));
        }
        return m != null;
    }

    private static String rewrite(String sql) {
        return sql.replaceAll("(?i)\\bsystem\\.jdbc\\.", "system_jdbc.")
            .replaceAll("(?i)\\bsystem\\.runtime\\.", "system_runtime.");
    }

    private void execute(Connection c) throws SQLException {
        String sql = m_sql;
        List<Object> params = new ArrayList<>();
        try (Statement s = c.createStatement()) {
            if (m_schema != null) {
                String quoted = '"' + m_schema.replace("\"", "\"\"") + '"';
                s.execute("SET SCHEMA " + (m_schema.matches("\\w+") ? m_schema : quoted));
            }
            Matcher m = match("USE\\s+(?:(\\w+)\\.)?(\\w+)");
            if (m != null) {
                s.execute("SET SCHEMA " + m.group(2));  // fails when the schema does not exist
                if (m.group(1) != null) {
                    m_headers.put("X-Presto-Set-Catalog", m.group(1));
                }
                done("USE", "X-Presto-Set-Schema", m.group(2));
                return;
            }
            if ((m = match("EXECUTE\\s+(\\w+)(?:\\s+USING\\s+(.*))?")) != null) {
                if (!m_prepared.containsKey(m.group(1))) {
                    throw new SQLException("Prepared statement not found: " + m.group(1));
                }
                sql = URLDecoder.decode(m_prepared.get(m.group(1)), StandardCharsets.UTF_8);
                if (m.group(2) != null) {
                    try (ResultSet rs = s.executeQuery(rewrite("SELECT " + m.group(2)))) {
                        rs.next();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            params.add(rs.getObject(i));
                        }
                    }
                }
            }
        }
        sql = rewrite(sql.replaceFirst("[\\s;]+$", "").trim());
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            if (ps.execute()) {
                read(ps.getResultSet());
                return;
            }
            String[] words = sql.toUpperCase().split("\\W+", 3);
            if (List.of("INSERT", "UPDATE", "DELETE", "MERGE").contains(words[0])) {
                m_updateType = words[0];
                m_updateCount = ps.getLargeUpdateCount();
            } else {
                m_updateType = words.length > 1 ? words[0] + " " + words[1] : words[0];
            }
        }
    }

    private void read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        m_columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            m_columns.add(map("name", md.getColumnLabel(i), "type", prestoType(md, i)));
        }
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.add(value(rs, i, md.getColumnType(i)));
            }
            m_rows.add(row);
        }
    }

    private static String prestoType(ResultSetMetaData md, int i) throws SQLException {
        String h2 = md.getColumnTypeName(i).toLowerCase(), name = "varchar";
        for (String[] t : TYPES) {
            name = t[0].equals(h2) ? t[2] : name;
        }
        int n = md.getPrecision(i);
        return name.equals("decimal") ? "decimal(" + n + "," + md.getScale(i) + ")"
            : h2.matches("character( varying)?") && n < 1_000_000_000 ? name + "(" + n + ")" : name;
    }

    private static Object value(ResultSet rs, int i, int type) throws SQLException {
        Object o = switch (type) {
            case Types.DATE -> rs.getObject(i, LocalDate.class);
            case Types.TIME -> rs.getObject(i, LocalTime.class);
            case Types.TIMESTAMP -> rs.getObject(i, LocalDateTime.class);
            case Types.TIMESTAMP_WITH_TIMEZONE -> rs.getObject(i, OffsetDateTime.class);
            default -> rs.getObject(i);
        };
        if (o instanceof LocalTime t) {
            return TIME.format(t);
        } else if (o instanceof LocalDateTime t) {
            return TIMESTAMP.format(t);
        } else if (o instanceof OffsetDateTime t) {
            return TIMESTAMP.format(t) + " " + t.getOffset();
        } else if (o instanceof BigDecimal d) {
            return d.toPlainString();
        } else if (o instanceof byte[] b) {
            return Base64.getEncoder().encodeToString(b);
        }
        return o == null || o instanceof Number || o instanceof Boolean ? o : o.toString();
    }
}
