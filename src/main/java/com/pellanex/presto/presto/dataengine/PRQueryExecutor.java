/*
 * Runs one SQL text through Presto's HTTP protocol and turns the JSON pages into a CachedRowSet or
 * an update count. execute posts the text, then follows each page's nextUri, collecting columns,
 * rows, update counts and warnings. send checks the status codes and hands the response headers to
 * applyResponseHeaders. That method writes catalog, schema, session, prepared statements,
 * transaction and role back to the PRConnection. addRequestHeaders sends this state on every
 * request, so a change made by one page is seen by the next. cancel may come from another thread:
 * it flags the loop and deletes the current URI.
 */
package com.pellanex.presto.presto.dataengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.presto.client.PRClientUtil;
import com.pellanex.presto.presto.core.PRConnection;
import com.pellanex.presto.presto.core.PRDriver;
import com.pellanex.presto.presto.core.PRStatement;
import com.pellanex.presto.presto.core.Settings;
import com.pellanex.presto.presto.exceptions.PRMessageKey;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;
import okhttp3.*;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.*;
import java.time.LocalTime;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs one statement on the Presto server: POST /v1/statement, then GET of every nextUri. The
 * connection's state goes out in the request headers and the server's changes to it come back in
 * the response headers. Rows are collected into a CachedRowSet.
 */
public class PRQueryExecutor {
    private static final ObjectMapper s_mapper = new ObjectMapper();
    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");
    /**
     * Captures the prepared statement name after EXECUTE or DEALLOCATE PREPARE, for example "q1"
     * from "execute q1 using 5".
     */
    private static final Pattern PREPARED = Pattern.compile("^\\s*(?:EXECUTE|DEALLOCATE\\s+PREPARE)\\s+(\\w+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only a leading COMMIT counts; it decides whether a cleared transaction was reported as
     * committed.
     */
    private static final Pattern COMMIT = Pattern.compile("^\\s*COMMIT", Pattern.CASE_INSENSITIVE);
    /**
     * Finds "(p)" or "(p, s)" in a type name; "decimal(10,2)" gives precision 10 and scale 2.
     */
    private static final Pattern PRECISION = Pattern.compile("\\((\\d+)(?:,\\s*(\\d+))?\\)");
    /**
     * Base type names without parameters; any type not listed, such as varchar, array or map,
     * becomes VARCHAR.
     */
    private static final Map<String, Integer> SQL_TYPES = Map.ofEntries(Map.entry("boolean", Types.BOOLEAN),
            Map.entry("tinyint", Types.TINYINT), Map.entry("smallint", Types.SMALLINT),
            Map.entry("integer", Types.INTEGER), Map.entry("bigint", Types.BIGINT), Map.entry("real", Types.REAL),
            Map.entry("double", Types.DOUBLE), Map.entry("decimal", Types.DECIMAL), Map.entry("char", Types.CHAR),
            Map.entry("date", Types.DATE), Map.entry("time", Types.TIME), Map.entry("timestamp", Types.TIMESTAMP),
            Map.entry("varbinary", Types.VARBINARY));

    private final PRStatement m_statement;
    private final PRConnection m_connection;
    private final String m_sql;
    private final boolean m_followNextUri;
    /**
     * Volatile because cancel reads it from another thread; it holds the URI of the next page, and
     * is null before the first response and after the last.
     */
    private volatile String m_currentUri;
    private volatile boolean m_canceled;
    private CachedRowSet m_resultSet;
    /**
     * -1 until a page carries updateCount; execute raises it to 0 when the statement returned no
     * columns.
     */
    private long m_updateCount = -1;

    /** @param followNextUri Whether the pages after the first response are read. */
    public PRQueryExecutor(PRStatement statement, String sql, boolean followNextUri) {
        m_statement = statement;
        m_connection = statement.getParentConnection();
        m_sql = sql;
        m_followNextUri = followNextUri;
    }

    /**
     * @param parameters The Presto literals sent as "USING" values of an EXECUTE, or null.
     * @param warnings   Receives the server's warnings when EnableWarnings is on, or null.
     * @return Whether the statement returned a result set.
     */
    public boolean execute(List<String> parameters, WarningListener warnings) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), m_sql);
        String sql = m_sql.trim();
        if (null != parameters && !parameters.isEmpty()) {
            // "EXECUTE q1" with parameters 5 and 'x' becomes "EXECUTE q1 USING 5, 'x'"; the values
            // are joined as text, so they must already be Presto literals.
            sql = sql + " USING " + String.join(", ", parameters);
        }
        // Registered before the first request, so a cancel during the POST at least sets the flag.
        m_statement.setExecutor(this);
        Settings settings = m_connection.getSettings();
        OkHttpClient client = PRClientUtil.getClient(settings);
        Request.Builder request = new Request.Builder().url(PRClientUtil.getBaseUrl(settings) + "/v1/statement")
                .post(RequestBody.create(sql, TEXT));
        List<JsonNode> columns = null;
        List<JsonNode> rows = new ArrayList<>();
        JsonNode page = send(client, addRequestHeaders(request, settings, sql), sql);
        while (true) {
            // An error on any page aborts the whole statement, even when earlier pages had rows.
            if (page.has("error")) {
                throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.QUERY_FAIL_ERROR.name(),
                        page.get("error").path("message").asText());
            }
            // Columns come from the first page that has them; later pages that repeat them are
            // ignored.
            if (null == columns && page.has("columns")) {
                columns = new ArrayList<>();
                page.get("columns").forEach(columns::add);
            }
            // path gives a missing node for a page without data, and iterating it adds nothing.
            page.path("data").forEach(rows::add);
            if (page.has("updateCount")) {
                m_updateCount = page.get("updateCount").asLong();
            }
            if (null != warnings && settings.m_enableWarnings) {
                for (JsonNode warning : page.path("warnings")) {
                    warnings.postWarning(new SQLWarning(warning.path("message").asText(),
                            warning.path("warningCode").path("name").asText(null),
                            warning.path("warningCode").path("code").asInt()));
                }
            }
            m_currentUri = page.path("nextUri").asText(null);
            // With followNextUri false only the first response is read, and m_currentUri keeps its
            // nextUri so that cancel can still delete it.
            if (null == m_currentUri || !m_followNextUri) {
                break;
            }
            // Checked only between pages, so a cancel takes effect before the next GET, not during
            // one.
            if (m_canceled) {
                throw PRDriver.s_PRMessages.createException(DiagState.DIAG_OPERATION_CANCELED,
                        PRMessageKey.QUERY_CANCELED_ERR.name());
            }
            page = send(client, addRequestHeaders(new Request.Builder().url(m_currentUri), settings, sql), sql);
        }
        if (null == columns) {
            // A statement without columns turns -1 into 0, while a sent count such as 3 stays 3.
            m_updateCount = Math.max(0, m_updateCount);
            return false;
        }
        m_resultSet = toRowSet(columns, rows);
        return true;
    }

    public CachedRowSet getResultSet() {
        return m_resultSet;
    }

    /** The rows changed, 0 for a statement without a count, -1 for a result set. */
    public long getUpdateCount() {
        return m_updateCount;
    }

    /** Stops reading pages and sends DELETE to the running query. */
    public void cancel() {
        m_canceled = true;
        String uri = m_currentUri;
        // Before the first response there is nothing to delete; the flag alone stops execute once
        // that response arrives.
        if (null == uri) {
            return;
        }
        // Exceptions here are only logged, so a failed DELETE does not propagate to the caller of
        // cancel.
        try (Response response = PRClientUtil.getClient(m_connection.getSettings())
                .newCall(new Request.Builder().url(uri).delete().build()).execute()) {
            LogUtilities.logInfo("Query canceled: HTTP " + response.code(), m_connection.getConnectionLog());
        } catch (Exception e) {
            LogUtilities.logError("The query could not be canceled", e, m_connection.getConnectionLog());
        }
    }

    private Request addRequestHeaders(Request.Builder request, Settings settings, String sql) throws ErrorException {
        String applicationName = m_connection.getClientInfo("APPLICATIONNAME");
        // Source is the Source setting when no APPLICATIONNAME was set, otherwise prefix plus
        // name: prefix "etl-" and name "Nightly" give "etl-Nightly", and a null prefix counts as
        // empty.
        request.header("X-Presto-User", settings.m_user).header("X-Presto-Source", null == applicationName
                ? settings.m_source : Objects.toString(settings.m_applicationNamePrefix, "") + applicationName);
        Map<String, String> session = new LinkedHashMap<>();
        if (null != settings.m_sessionProperties) {
            session.putAll(settings.m_sessionProperties);
        }
        // Connection session properties are put second, so they override settings of the same
        // name; LinkedHashMap keeps the insertion order in the header.
        session.putAll(m_connection.getSessionPropertiesMap());
        // Property 22 is sent as the catalog and property 1008 as the schema; applyResponseHeaders
        // writes the server's new values back under the same keys.
        addIfSet(request, "Catalog", m_connection.getProperty(22));
        addIfSet(request, "Schema", m_connection.getProperty(1008));
        addIfSet(request, "Time-Zone", settings.m_timeZoneId);
        addIfSet(request, "Session", join(session, false));
        addIfSet(request, "Transaction-Id", settings.m_transactionID);
        Matcher prepared = PREPARED.matcher(sql);
        if (prepared.find()) {
            String name = prepared.group(1);
            // The stored SQL is URL-encoded, so name q1 with "SELECT ?" gives "q1=SELECT+%3F";
            // applyResponseHeaders decodes the same way.
            addIfSet(request, "Prepared-Statement", join(Map.of(name, m_connection.getPreparedStatementValue(name)), true));
        }
        addIfSet(request, "Client-Info", settings.m_clientInfo);
        addIfSet(request, "Client-Tags", m_connection.getClientInfo("CLIENTTAGS"));
        addIfSet(request, "Role", m_connection.getCurrentRole());
        if (null != settings.m_extraCredentials) {
            // addHeader, unlike header, adds one X-Presto-Extra-Credential header per entry
            // instead of replacing the previous one.
            settings.m_extraCredentials.forEach((k, v) -> request.addHeader("X-Presto-Extra-Credential", k + "=" + v));
        }
        return request.build();
    }

    private static void addIfSet(Request.Builder request, String name, Object value) {
        // Null and empty values are skipped, so a blank schema sends no header at all; header
        // replaces any earlier value of the same name.
        if (null != value && !value.toString().isEmpty()) {
            request.header("X-Presto-" + name, value.toString());
        }
    }

    private static String join(Map<String, String> values, boolean encode) {
        StringJoiner joiner = new StringJoiner(",");
        // {a=1, b=2} becomes "a=1,b=2"; only the prepared statement values are URL-encoded.
        values.forEach((k, v) -> joiner.add(k + "=" + (encode ? URLEncoder.encode(v, UTF_8) : v)));
        return joiner.toString();
    }

    private JsonNode send(OkHttpClient client, Request request, String sql) throws ErrorException {
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that an error response's text can go
            // into SERVER_RESPONSE_ERR.
            String body = null == response.body() ? "" : response.body().string();
            // 401 and 407 both mean refused credentials, by the server or by the proxy, and both
            // get the authorization diagnostic state.
            if (401 == response.code() || 407 == response.code()) {
                throw PRDriver.s_PRMessages.createException(DiagState.DIAG_INVALID_AUTH_SPEC,
                        PRMessageKey.AUTHENTICATION_ERR.name(), String.valueOf(response.code()));
            }
            if (200 != response.code()) {
                throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.SERVER_RESPONSE_ERR.name(),
                        String.valueOf(response.code()), body);
            }
            // Any 200 response, including one for a later page, marks the connection as having
            // reached the server; the headers are applied before the body is parsed.
            m_connection.getSettings().m_connectionSuccess = true;
            applyResponseHeaders(response, sql);
            return s_mapper.readTree(body);
        } catch (InterruptedIOException e) {
            throw PRDriver.s_PRMessages.createException(DiagState.DIAG_TIMEOUT_EXPIRED,
                    PRMessageKey.QUERY_TIMEOUT_ERR.name(), String.valueOf(e.getMessage()));
        } catch (IOException e) {
            // Any other I/O failure, including one thrown by the Kerberos authenticator, marks the
            // connection dead.
            m_connection.setAlive(false);
            throw PRDriver.s_PRMessages.createException(DiagState.DIAG_COMM_LINK_FAILURE,
                    PRMessageKey.SERVER_CONN_ERR.name(), String.valueOf(e.getMessage()));
        }
    }

    private void applyResponseHeaders(Response response, String sql) throws ErrorException {
        String value;
        if (null != (value = response.header("X-Presto-Set-Catalog"))) {
            m_connection.setProperty(22, new Variant(Variant.TYPE_WSTRING, value));
        }
        if (null != (value = response.header("X-Presto-Set-Schema"))) {
            m_connection.setProperty(1008, new Variant(Variant.TYPE_WSTRING, value));
        }
        for (String pair : response.headers("X-Presto-Set-Session")) {
            // Split at the first '=' only, so "a=b=c" sets a to "b=c".
            String[] nameValue = pair.split("=", 2);
            m_connection.addSessionProperty(nameValue[0].trim(), nameValue[1].trim());
        }
        response.headers("X-Presto-Clear-Session").forEach(name -> m_connection.removeSessionProperty(name.trim()));
        for (String pair : response.headers("X-Presto-Added-Prepare")) {
            String[] nameValue = pair.split("=", 2);
            // The value is URL-decoded, the reverse of the encoding used when the
            // Prepared-Statement header is sent.
            m_connection.addPreparedStatement(nameValue[0].trim(), URLDecoder.decode(nameValue[1], UTF_8));
        }
        response.headers("X-Presto-Deallocated-Prepare").forEach(n -> m_connection.deallocatePreparedStatement(n.trim()));
        if (null != (value = response.header("X-Presto-Started-Transaction-Id"))) {
            // Stored in the settings, so every later request, including this statement's next
            // pages, carries the id in X-Presto-Transaction-Id.
            m_connection.getSettings().m_transactionID = value;
            m_connection.notifyStartTransaction();
        }
        if (null != response.header("X-Presto-Clear-Transaction-Id")) {
            // The listener learns whether the ended transaction was committed: true when the SQL
            // starts with COMMIT, false for anything else, such as ROLLBACK.
            m_connection.notifyEndTransaction(COMMIT.matcher(sql).find());
        }
        if (null != (value = response.header("X-Presto-Set-Role"))) {
            m_connection.updateCurrentRole(value);
        }
    }

    private static CachedRowSet toRowSet(List<JsonNode> columns, List<JsonNode> rows) throws ErrorException {
        try {
            RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
            metaData.setColumnCount(columns.size());
            int[] types = new int[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                // A missing type defaults to varchar, and lower-casing lets "BIGINT" match the map
                // too.
                String type = columns.get(i).path("type").asText("varchar").toLowerCase(Locale.ROOT);
                // Parameters are stripped before the lookup: "decimal(10,2)" maps as decimal and
                // "timestamp(3) with time zone" as timestamp.
                types[i] = SQL_TYPES.getOrDefault(type.replaceAll("\\(.*", "").trim(), Types.VARCHAR);
                metaData.setColumnName(i + 1, columns.get(i).path("name").asText());
                metaData.setColumnLabel(i + 1, columns.get(i).path("name").asText());
                metaData.setColumnType(i + 1, types[i]);
                // The full lower-cased type text, parameters included, is kept as the type name.
                metaData.setColumnTypeName(i + 1, type);
                metaData.setNullable(i + 1, ResultSetMetaData.columnNullableUnknown);
                Matcher precision = PRECISION.matcher(type);
                // Types without a numeric parameter list keep the default precision and scale; a
                // single number, as in varchar(20), gives precision 20 and scale 0.
                if (precision.find()) {
                    metaData.setPrecision(i + 1, Integer.parseInt(precision.group(1)));
                    metaData.setScale(i + 1, null == precision.group(2) ? 0 : Integer.parseInt(precision.group(2)));
                }
            }
            CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
            rowSet.setMetaData(metaData);
            // Each JSON row is an array; row.get(i) is null when the row is shorter than the
            // column list, and toValue turns that into SQL NULL.
            for (JsonNode row : rows) {
                // A row is inserted after the cursor's row.
                rowSet.last();
                rowSet.moveToInsertRow();
                for (int i = 0; i < types.length; i++) {
                    rowSet.updateObject(i + 1, toValue(types[i], row.get(i)));
                }
                rowSet.insertRow();
                rowSet.moveToCurrentRow();
            }
            // Leaves the cursor before the first row, so the caller's first next() returns row
            // one.
            rowSet.beforeFirst();
            return rowSet;
        } catch (SQLException e) {
            throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.QUERY_FAIL_ERROR.name(), e);
        }
    }

    private static Object toValue(int type, JsonNode value) {
        // A missing element and a JSON null both become SQL NULL.
        if (null == value || value.isNull()) {
            return null;
        }
        switch (type) {
            case Types.BOOLEAN: return value.asBoolean();
            // asInt is followed by a narrowing cast, so out-of-range values wrap: 300 read as
            // TINYINT becomes 44.
            case Types.TINYINT: return (byte) value.asInt();
            case Types.SMALLINT: return (short) value.asInt();
            case Types.INTEGER: return value.asInt();
            case Types.BIGINT: return value.asLong();
            case Types.REAL: return (float) value.asDouble();
            case Types.DOUBLE: return value.asDouble();
            // Built from the text, so a decimal keeps its exact digits instead of passing through
            // a double.
            case Types.DECIMAL: return new BigDecimal(value.asText());
            // Date.valueOf expects yyyy-mm-dd and throws IllegalArgumentException for any other
            // form.
            case Types.DATE: return java.sql.Date.valueOf(value.asText());
            case Types.TIME: return Time.valueOf(LocalTime.parse(value.asText()));
            case Types.TIMESTAMP: return Timestamp.valueOf(value.asText());
            // Varbinary arrives as Base64 text and is decoded to raw bytes.
            case Types.VARBINARY: return Base64.getDecoder().decode(value.asText());
            // Scalars become their text, and arrays and objects become their JSON text, for
            // example "[1,2]".
            default: return value.isValueNode() ? value.asText() : value.toString();
        }
    }
}
