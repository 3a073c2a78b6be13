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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one statement on the Presto server: POST /v1/statement, then GET of every nextUri. The
 * connection's state goes out in the request headers and the server's changes to it come back in
 * the response headers. Rows are collected into a CachedRowSet.
 */
public class PRQueryExecutor {
    private static final ObjectMapper s_mapper = new ObjectMapper();
    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");
    private static final Pattern EXECUTE = Pattern.compile("^\\s*EXECUTE\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEALLOCATE = Pattern.compile("^\\s*DEALLOCATE\\s+PREPARE\\s+(\\w+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMIT = Pattern.compile("^\\s*COMMIT", Pattern.CASE_INSENSITIVE);

    private final PRStatement m_statement;
    private final PRConnection m_connection;
    private final String m_sql;
    private final boolean m_followNextUri;

    private volatile String m_currentUri;
    private volatile boolean m_canceled;
    private CachedRowSet m_resultSet;
    private long m_updateCount = -1;

    /**
     * @param followNextUri Whether the pages after the first response are read.
     */
    public PRQueryExecutor(PRStatement statement, String sql, boolean followNextUri) {
        m_statement = statement;
        m_connection = statement.getParentConnection();
        m_sql = sql;
        m_followNextUri = followNextUri;
    }

    /**
     * Runs the statement.
     *
     * @param parameters The Presto literals sent as "USING" values of an EXECUTE, or null.
     * @param warnings   Receives the server's warnings when EnableWarnings is on, or null.
     * @return Whether the statement returned a result set.
     */
    public boolean execute(List<String> parameters, WarningListener warnings) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), m_sql);
        String sql = m_sql.trim();
        if (null != parameters && !parameters.isEmpty()) {
            sql = sql + " USING " + String.join(", ", parameters);
        }
        m_statement.setExecutor(this);
        Settings settings = m_connection.getSettings();
        OkHttpClient client = PRClientUtil.getClient(settings);
        Request.Builder request = new Request.Builder()
                .url(PRClientUtil.getBaseUrl(settings) + "/v1/statement")
                .post(RequestBody.create(sql, TEXT));
        addRequestHeaders(request, settings, sql);

        List<JsonNode> columns = null;
        List<JsonNode> rows = new ArrayList<>();
        JsonNode page = send(client, request.build(), sql);
        while (true) {
            if (page.has("error")) {
                throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.QUERY_FAIL_ERROR.name(),
                        page.get("error").path("message").asText());
            }
            if (null == columns && page.has("columns")) {
                columns = new ArrayList<>();
                page.get("columns").forEach(columns::add);
            }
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
            if (null == m_currentUri || !m_followNextUri) {
                break;
            }
            if (m_canceled) {
                throw PRDriver.s_PRMessages.createException(DiagState.DIAG_OPERATION_CANCELED,
                        PRMessageKey.QUERY_CANCELED_ERR.name());
            }
            page = send(client, addRequestHeaders(new Request.Builder().url(m_currentUri), settings, sql).build(),
                    sql);
        }
        if (null == columns) {
            if (-1 == m_updateCount) {
                m_updateCount = 0;
            }
            return false;
        }
        m_resultSet = toRowSet(columns, rows);
        return true;
    }

    /**
     * The rows of the statement, or null when it returned none.
     */
    public CachedRowSet getResultSet() {
        return m_resultSet;
    }

    /**
     * The rows changed, 0 for a statement without a count, -1 for a result set.
     */
    public long getUpdateCount() {
        return m_updateCount;
    }

    /**
     * Stops reading pages and sends DELETE to the running query.
     */
    public void cancel() {
        m_canceled = true;
        String uri = m_currentUri;
        if (null == uri) {
            return;
        }
        try (Response response = PRClientUtil.getClient(m_connection.getSettings())
                .newCall(new Request.Builder().url(uri).delete().build()).execute()) {
            LogUtilities.logInfo("Query canceled: HTTP " + response.code(), m_connection.getConnectionLog());
        } catch (Exception e) {
            LogUtilities.logError("The query could not be canceled", e, m_connection.getConnectionLog());
        }
    }

    private Request.Builder addRequestHeaders(Request.Builder request, Settings settings, String sql)
            throws ErrorException {
        request.header("X-Presto-User", settings.m_user);
        String applicationName = m_connection.getClientInfo("APPLICATIONNAME");
        request.header("X-Presto-Source", null == applicationName ? settings.m_source
                : (null == settings.m_applicationNamePrefix ? "" : settings.m_applicationNamePrefix) + applicationName);
        addIfSet(request, "X-Presto-Catalog", m_connection.getProperty(22));
        addIfSet(request, "X-Presto-Schema", m_connection.getProperty(1008));
        if (null != settings.m_timeZoneId) {
            request.header("X-Presto-Time-Zone", settings.m_timeZoneId);
        }
        Map<String, String> session = new LinkedHashMap<>();
        if (null != settings.m_sessionProperties) {
            session.putAll(settings.m_sessionProperties);
        }
        session.putAll(m_connection.getSessionPropertiesMap());
        if (!session.isEmpty()) {
            request.header("X-Presto-Session", join(session, false));
        }
        request.header("X-Presto-Transaction-Id", settings.m_transactionID);
        Matcher prepared = EXECUTE.matcher(sql);
        if (prepared.find() || (prepared = DEALLOCATE.matcher(sql)).find()) {
            String name = prepared.group(1);
            request.header("X-Presto-Prepared-Statement",
                    join(Map.of(name, m_connection.getPreparedStatementValue(name)), true));
        }
        if (null != settings.m_clientInfo) {
            request.header("X-Presto-Client-Info", settings.m_clientInfo);
        }
        String clientTags = m_connection.getClientInfo("CLIENTTAGS");
        if (null != clientTags) {
            request.header("X-Presto-Client-Tags", clientTags);
        }
        if (null != settings.m_extraCredentials) {
            for (Map.Entry<String, String> credential : settings.m_extraCredentials.entrySet()) {
                request.addHeader("X-Presto-Extra-Credential", credential.getKey() + "=" + credential.getValue());
            }
        }
        if (!m_connection.getCurrentRole().isEmpty()) {
            request.header("X-Presto-Role", m_connection.getCurrentRole());
        }
        return request;
    }

    private static void addIfSet(Request.Builder request, String name, Variant value) {
        if (null != value && null != value.getString() && !value.getString().isEmpty()) {
            request.header(name, value.getString());
        }
    }

    private static String join(Map<String, String> values, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entry.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8) : entry.getValue());
        }
        return sb.toString();
    }

    private JsonNode send(OkHttpClient client, Request request, String sql) throws ErrorException {
        Settings settings = m_connection.getSettings();
        try (Response response = client.newCall(request).execute()) {
            String body = null == response.body() ? "" : response.body().string();
            if (401 == response.code() || 407 == response.code()) {
                throw PRDriver.s_PRMessages.createException(DiagState.DIAG_INVALID_AUTH_SPEC,
                        PRMessageKey.AUTHENTICATION_ERR.name(), String.valueOf(response.code()));
            }
            if (200 != response.code()) {
                throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.SERVER_RESPONSE_ERR.name(),
                        String.valueOf(response.code()), body);
            }
            settings.m_connectionSuccess = true;
            applyResponseHeaders(response, settings, sql);
            return s_mapper.readTree(body);
        } catch (InterruptedIOException e) {
            throw PRDriver.s_PRMessages.createException(DiagState.DIAG_TIMEOUT_EXPIRED,
                    PRMessageKey.QUERY_TIMEOUT_ERR.name(), String.valueOf(e.getMessage()));
        } catch (IOException e) {
            m_connection.setAlive(false);
            throw PRDriver.s_PRMessages.createException(DiagState.DIAG_COMM_LINK_FAILURE,
                    PRMessageKey.SERVER_CONN_ERR.name(), String.valueOf(e.getMessage()));
        }
    }

    private void applyResponseHeaders(Response response, Settings settings, String sql) throws ErrorException {
        String value;
        if (null != (value = response.header("X-Presto-Set-Catalog"))) {
            m_connection.setProperty(22, new Variant(Variant.TYPE_WSTRING, value));
        }
        if (null != (value = response.header("X-Presto-Set-Schema"))) {
            m_connection.setProperty(1008, new Variant(Variant.TYPE_WSTRING, value));
        }
        for (String pair : response.headers("X-Presto-Set-Session")) {
            int equals = pair.indexOf('=');
            m_connection.addSessionProperty(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
        for (String name : response.headers("X-Presto-Clear-Session")) {
            m_connection.removeSessionProperty(name.trim());
        }
        for (String pair : response.headers("X-Presto-Added-Prepare")) {
            int equals = pair.indexOf('=');
            m_connection.addPreparedStatement(pair.substring(0, equals).trim(),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        for (String name : response.headers("X-Presto-Deallocated-Prepare")) {
            m_connection.deallocatePreparedStatement(name.trim());
        }
        if (null != (value = response.header("X-Presto-Started-Transaction-Id"))) {
            settings.m_transactionID = value;
            m_connection.notifyStartTransaction();
        }
        if (null != response.header("X-Presto-Clear-Transaction-Id")) {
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
                String type = columns.get(i).path("type").asText("varchar").toLowerCase(Locale.ROOT);
                types[i] = toSqlType(type);
                metaData.setColumnName(i + 1, columns.get(i).path("name").asText());
                metaData.setColumnLabel(i + 1, columns.get(i).path("name").asText());
                metaData.setColumnType(i + 1, types[i]);
                metaData.setColumnTypeName(i + 1, type);
                metaData.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullableUnknown);
                Matcher precision = Pattern.compile("\\((\\d+)(?:,\\s*(\\d+))?\\)").matcher(type);
                if (precision.find()) {
                    metaData.setPrecision(i + 1, Integer.parseInt(precision.group(1)));
                    metaData.setScale(i + 1, null == precision.group(2) ? 0 : Integer.parseInt(precision.group(2)));
                }
            }
            CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
            rowSet.setMetaData(metaData);
            for (JsonNode row : rows) {
                rowSet.last();
                rowSet.moveToInsertRow();
                for (int i = 0; i < types.length; i++) {
                    rowSet.updateObject(i + 1, toValue(types[i], row.get(i)));
                }
                rowSet.insertRow();
                rowSet.moveToCurrentRow();
            }
            rowSet.beforeFirst();
            return rowSet;
        } catch (SQLException e) {
            throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.QUERY_FAIL_ERROR.name(), e);
        }
    }

    private static int toSqlType(String type) {
        String base = type.replaceAll("\\(.*", "").trim();
        switch (base) {
            case "boolean": return Types.BOOLEAN;
            case "tinyint": return Types.TINYINT;
            case "smallint": return Types.SMALLINT;
            case "integer": return Types.INTEGER;
            case "bigint": return Types.BIGINT;
            case "real": return Types.REAL;
            case "double": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "char": return Types.CHAR;
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            case "timestamp": return Types.TIMESTAMP;
            case "varbinary": return Types.VARBINARY;
            default: return Types.VARCHAR;
        }
    }

    private static Object toValue(int type, JsonNode value) {
        if (null == value || value.isNull()) {
            return null;
        }
        switch (type) {
            case Types.BOOLEAN: return value.asBoolean();
            case Types.TINYINT: return (byte) value.asInt();
            case Types.SMALLINT: return (short) value.asInt();
            case Types.INTEGER: return value.asInt();
            case Types.BIGINT: return value.asLong();
            case Types.REAL: return (float) value.asDouble();
            case Types.DOUBLE: return value.asDouble();
            case Types.DECIMAL: return new BigDecimal(value.asText());
            case Types.DATE: return java.sql.Date.valueOf(value.asText());
            case Types.TIME: return java.sql.Time.valueOf(LocalTime.parse(value.asText()));
            case Types.TIMESTAMP: return java.sql.Timestamp.valueOf(value.asText());
            case Types.VARBINARY: return Base64.getDecoder().decode(value.asText());
            default: return value.isValueNode() ? value.asText() : value.toString();
        }
    }
}
