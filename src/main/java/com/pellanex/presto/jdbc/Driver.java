/*
 * Registers itself with DriverManager when loaded and turns JDBC URLs into JDBCConnections.
 * connect parses the URL into properties, maps them to DSI settings, makes an environment and a
 * connection from the shared PRDriver, checks that no required setting is missing and then
 * establishes the connection. getPropertyInfo runs the same steps up to that check and reports the
 * asked-for settings instead.
 */
package com.pellanex.presto.jdbc;

import com.pellanex.presto.dsi.core.interfaces.IConnection;
import com.pellanex.presto.dsi.core.utilities.*;
import com.pellanex.presto.jdbc.core.JDBCConnection;
import com.pellanex.presto.presto.commons.SettingsKeys;
import com.pellanex.presto.presto.core.*;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.ErrorException;

import java.sql.*;
import java.util.*;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static com.pellanex.presto.exceptions.JDBCMessageKey.*;
import static com.pellanex.presto.jdbc.core.JDBCConnection.*;
import static com.pellanex.presto.support.exceptions.ExceptionType.NON_TRANSIENT;

/** The driver a JDBC host loads: JDBCConnections over the Presto DSI driver for jdbc:presto: URLs. */
public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:" + SettingsKeys.SUBPROTOCAL_NAME + ":";
    private static final PRDriver s_driver;

    static {
        try {
            s_driver = new PRDriver();
            DriverManager.registerDriver(new Driver());
        } catch (ErrorException | SQLException e) {
            // A failure here leaves the class unusable: every later use of Driver throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override public boolean acceptsURL(String url) { return null != url && url.startsWith(PREFIX); }
    /**
     * Returning null for other URLs lets DriverManager try the next driver, as the JDBC contract
     * requires.
     */
    @Override public Connection connect(String url, Properties info) throws SQLException { return acceptsURL(url) ? connect(url, info, DriverManager.getLoginTimeout()) : null; }
    @Override public int getMajorVersion() { return PRDriver.DRIVER_MAJOR_VERSION; }
    @Override public int getMinorVersion() { return PRDriver.DRIVER_MINOR_VERSION; }
    @Override public boolean jdbcCompliant() { return false; }
    @Override public Logger getParentLogger() { return Logger.getLogger("PrestoJDBC_Driver"); }

    static JDBCConnection connect(String url, Properties info, int loginTimeout) throws SQLException {
        LogUtilities.logFunctionEntrance(s_driver.getDriverLog(), url);
        Properties props = new Properties();
        if (!parse(url, info, props)) {
            throw error(INVALID_URL, NON_TRANSIENT, url);
        }
        ConnSettingRequestMap settings = toSettings(props);
        IConnection conn = dsi(() -> s_driver.createEnvironment().createConnection());
        // Only keys marked true, that is required, are named, so optional ones never block; for
        // example, asked {A=true, B=false, C=true} gives "A, C" and the error.
        String missing = dsi(() -> conn.updateConnectionSettings(settings)).getProperties().entrySet()
                .stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.joining(", "));
        if (!missing.isEmpty()) {
            throw error(MISSING_REQUIRED_SETTINGS, NON_TRANSIENT, missing);
        }
        // The lambda returns null because a DsiCall must yield a value.
        dsi(() -> { conn.establishConnection(settings, loginTimeout); return null; });
        return new JDBCConnection(conn, url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        LogUtilities.logFunctionEntrance(s_driver.getDriverLog(), url);
        Properties props = new Properties();
        parse(url, info, props); // a bad URL leaves the properties as given
        IConnection conn = dsi(() -> s_driver.createEnvironment().createConnection());
        Map<String, Boolean> response = dsi(() -> conn.updateConnectionSettings(toSettings(props))).getProperties();
        // The connection is only used to learn which settings are asked for, so it is closed
        // before the result is built.
        conn.close();
        return response.entrySet().stream().map(entry -> {
            // The value is what the caller gave under that exact key, or null when it is absent.
            DriverPropertyInfo property = new DriverPropertyInfo(entry.getKey(), props.getProperty(entry.getKey()));
            property.required = entry.getValue();
            return property;
        }).toArray(DriverPropertyInfo[]::new);
    }

    /** Copies info into props and adds the URL's settings; false for a URL not of the driver or not parsed. */
    private static boolean parse(String url, Properties info, Properties props) {
        if (null != info) {
            info.stringPropertyNames().forEach(name -> props.setProperty(name, info.getProperty(name)));
        }
        // info is copied first, so the URL's settings are added after the caller's.
        return null != url && url.startsWith(PREFIX) && PRCoreUtils.parseSubName(url.substring(PREFIX.length()), props);
    }

    /** The properties as text settings; "user" and "password" stand for UID and PWD unless those are given. */
    private static ConnSettingRequestMap toSettings(Properties props) {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        for (String name : props.stringPropertyNames()) {
            // For example, {user=a} gives UID=a, and {user=a, UID=b} skips "user" because UID is
            // given, leaving UID=b; every other name passes through unchanged, and all values
            // become text Variants.
            String key = name.equalsIgnoreCase("user") ? "UID" : name.equalsIgnoreCase("password") ? "PWD" : name;
            if (key.equals(name) || null == props.getProperty(key)) {
                settings.setProperty(key, new Variant(Variant.TYPE_WSTRING, props.getProperty(name)));
            }
        }
        return settings;
    }
}
