/*
 * Answers DatabaseMetaData calls for one connection through a single reflective invoke. create
 * wraps this handler in a Proxy of IDatabaseMetaData, so every interface call arrives at invoke by
 * method name, including equals, hashCode and toString. Simple answers come from the connection,
 * its Settings or the driver singleton. The catalog, schema, table, column and table-type calls go
 * through query, which builds a prepared SELECT over system.jdbc, binds the filter values and
 * returns the detached rows. Any other name throws.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.dsi.core.impl.DSIDriverSingleton;
import com.pellanex.presto.dsi.core.interfaces.IConnection;
import com.pellanex.presto.dsi.core.utilities.PropertyUtilities;
import com.pellanex.presto.jdbc.interfaces.IDatabaseMetaData;
import com.pellanex.presto.presto.core.*;
import com.pellanex.presto.support.LogUtilities;

import java.lang.reflect.*;
import java.sql.*;
import java.util.*;

import static com.pellanex.presto.jdbc.core.JDBCConnection.*;

/** The driver's DatabaseMetaData, a Proxy of IDatabaseMetaData: queries of system.jdbc with '?' filters; the rest unsupported. */
public class JDBCDatabaseMetaData implements InvocationHandler {
    private final JDBCConnection m_connection;

    private JDBCDatabaseMetaData(JDBCConnection connection) {
        m_connection = connection;
    }

    public static IDatabaseMetaData create(JDBCConnection connection) {
        return (IDatabaseMetaData) Proxy.newProxyInstance(IDatabaseMetaData.class.getClassLoader(),
                new Class<?>[] {IDatabaseMetaData.class}, new JDBCDatabaseMetaData(connection));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        IConnection dsi = m_connection.getDSIConnection();
        Settings settings = ((PRConnection) dsi).getSettings();
        LogUtilities.logFunctionEntrance(dsi.getConnectionLog(), name, args);
        // Pads the arguments to four entries so a[0] to a[3] can be read for any method. A
        // no-argument call gets four nulls, and those nulls act as absent filters.
        Object[] a = Arrays.copyOf(null == args ? new Object[0] : args, 4);
        // With AllowMetadataFromMultipleCatalogs=0 a null catalog means the connection's catalog.
        String current = m_connection.stringProperty(22);
        // Only a null catalog argument is ever replaced. For example, take getTables(null, "s%",
        // null, null) with the option off and stringProperty(22) returning "c1": the query filters
        // TABLE_CAT = 'c1'. With the option on, the catalog stays null and that filter is dropped.
        Object catalog = null != a[0] || settings.m_allowMetadataFromMultipleCatalogs || "".equals(current) ? a[0] : current;
        // Prefix matching answers every supportsCatalogsIn... and supportsSchemasIn... variant
        // with one check, before the switch.
        if (name.startsWith("supportsCatalogsIn")) {
            return PropertyUtilities.hasCatalogSupport(dsi);
        } else if (name.startsWith("supportsSchemasIn")) {
            return PropertyUtilities.hasSchemaSupport(dsi);
        }
        return switch (name) {
            // Equality is identity of the proxy, which agrees with the identity hash below.
            case "equals" -> proxy == a[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "JDBCDatabaseMetaData";
            case "getConnection" -> m_connection;
            case "getURL" -> m_connection.getURL();
            case "getUserName" -> settings.m_user;
            case "getDatabaseProductName" -> m_connection.stringProperty(41);
            case "getDatabaseProductVersion" -> m_connection.stringProperty(42);
            case "getDatabaseMajorVersion" -> settings.m_serverCapabilities.getMajorVersion();
            case "getDatabaseMinorVersion" -> settings.m_serverCapabilities.getMinorVersion();
            case "getDriverName" -> DSIDriverSingleton.getInstance().getProperty(3).getString();
            case "getDriverVersion" -> DSIDriverSingleton.getInstance().getProperty(5).getString();
            case "getDriverMajorVersion" -> PRDriver.DRIVER_MAJOR_VERSION;
            case "getDriverMinorVersion" -> PRDriver.DRIVER_MINOR_VERSION;
            case "getDefaultTransactionIsolation" -> Connection.TRANSACTION_READ_UNCOMMITTED;
            case "supportsTransactions" -> true;
            case "isReadOnly" -> m_connection.isReadOnly();
            case "getIdentifierQuoteString" -> "\"";
            case "getSearchStringEscape" -> "\\";
            case "getExtraNameCharacters" -> "";
            case "isWrapperFor" -> ((Class<?>) a[0]).isInstance(proxy);
            case "unwrap" -> unwrap(proxy, (Class<?>) a[0]);
            case "getCatalogs" -> query("catalogs", "TABLE_CAT");
            // Filters are (column op, value) pairs. A null value drops its filter, so
            // getSchemas(null, null) lists every schema when the catalog resolves to null.
            case "getSchemas" -> query("schemas", "TABLE_CATALOG, TABLE_SCHEM", "TABLE_CATALOG =", catalog, "TABLE_SCHEM LIKE", a[1]);
            // a[3] is the String[] of table types, which query expands into an IN list.
            case "getTables" -> query("tables", "TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME", "TABLE_CAT =", catalog,
                    "TABLE_SCHEM LIKE", a[1], "TABLE_NAME LIKE", a[2], "TABLE_TYPE IN", a[3]);
            case "getColumns" -> query("columns", "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION", "TABLE_CAT =", catalog,
                    "TABLE_SCHEM LIKE", a[1], "TABLE_NAME LIKE", a[2], "COLUMN_NAME LIKE", a[3]);
            case "getTableTypes" -> query("table_types", "TABLE_TYPE");
            default -> throw unsupported(name);
        };
    }

    /** SELECT * of a system.jdbc table (with the JDBC columns), " AND column op ?" per (column op, value) pair with a value. */
    private ResultSet query(String table, String orderBy, Object... filters) throws SQLException {
        // WHERE TRUE lets each filter be appended as " AND ..." and keeps the SQL valid when none
        // apply.
        StringBuilder sql = new StringBuilder("SELECT * FROM system.jdbc." + table + " WHERE TRUE");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i += 2) {
            String op = (String) filters[i];
            if (null != filters[i + 1]) {
                // An IN value is spread into one parameter per element, keeping params in the same
                // order as the '?' marks appended.
                List<Object> values = op.endsWith("IN") ? Arrays.asList((Object[]) filters[i + 1]) : List.of(filters[i + 1]);
                // A LIKE escapes with '\'; an IN takes a String[], its NULL keeping an empty one valid.
                sql.append(" AND ").append(op).append(op.endsWith("IN") ? " (NULL" + ", ?".repeat(values.size()) + ")"
                        : op.endsWith("LIKE") ? " ? ESCAPE '\\'" : " ?");
                params.addAll(values);
            }
        }
        // For getSchemas("c1", "s%") the text is SELECT * FROM system.jdbc.schemas WHERE TRUE AND
        // TABLE_CATALOG = ? AND TABLE_SCHEM LIKE ? ESCAPE '\' ORDER BY TABLE_CATALOG, TABLE_SCHEM,
        // bound with "c1" and "s%".
        try (JDBCPreparedStatement statement = (JDBCPreparedStatement) m_connection.prepareStatement(sql + " ORDER BY " + orderBy)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            statement.executeQuery();
            // Detaching before try-with-resources closes the statement keeps the rows out of that
            // close. The returned result set stays readable, and its getStatement then returns
            // null.
            return statement.detachResultSet();
        }
    }
}
