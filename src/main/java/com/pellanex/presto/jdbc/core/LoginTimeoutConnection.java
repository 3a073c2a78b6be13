/*
 * Holds the state shared by a DSI connection: numbered properties in a concurrent map, client info
 * entries keyed case-insensitively, the transaction listener and a liveness flag. Query code reads
 * and writes this state while a statement runs. For example, PRQueryExecutor sends property values
 * and the APPLICATIONNAME client info in request headers, and writes properties back from response
 * headers. The settings helpers read a ConnSettingRequestMap. The get methods fetch a value and
 * fail only for a missing required one, while the verify methods record absent keys in a
 * ConnSettingResponseMap.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.dsi.core.interfaces.IConnection;
import com.pellanex.presto.dsi.core.interfaces.IEnvironment;
import com.pellanex.presto.dsi.core.interfaces.ITransactionListener;
import com.pellanex.presto.dsi.core.utilities.ClientInfoData;
import com.pellanex.presto.dsi.core.utilities.ConnSettingRequestMap;
import com.pellanex.presto.dsi.core.utilities.ConnSettingResponseMap;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.dsi.exceptions.UtilsException;
import com.pellanex.presto.jdbc.exceptions.CommonJDBCMessageKey;
import com.pellanex.presto.support.exceptions.ClientInfoException;
import com.pellanex.presto.support.exceptions.ErrorException;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of a DSI connection: its properties, settings lookups, client info and transaction
 * listener. establishConnection gets the login timeout in seconds.
 */
public abstract class LoginTimeoutConnection implements IConnection {
    /** The connection's numbered properties. */
    public static class ConnectionProperties {
        /**
         * ConcurrentHashMap rejects null, so setProperty with a null value throws
         * NullPointerException instead of clearing the key; an unset key reads back as null.
         */
        private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<>();

        public Variant getProperty(int key) {
            return m_properties.get(key);
        }

        public void setProperty(int key, Variant value) {
            m_properties.put(key, value);
        }
    }

    protected final ConnectionProperties m_connectionProperties = new ConnectionProperties();

    /**
     * Keys compare case-insensitively, so "applicationName" and "APPLICATIONNAME" find the same
     * entry.
     */
    protected final Map<String, ClientInfoData> m_clientInfoProperties =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    protected ITransactionListener m_transactionListener;

    private final IEnvironment m_environment;

    /**
     * Starts true; PRQueryExecutor.send clears it when an HTTP call fails with an IOException that
     * is not a timeout.
     */
    private volatile boolean m_isAlive = true;

    protected LoginTimeoutConnection(IEnvironment environment) throws ErrorException {
        m_environment = environment;
        // Registered with a 1000-character limit and a null value, so getClientInfo returns null
        // until an application sets it, and PRQueryExecutor then falls back to the Source setting.
        m_clientInfoProperties.put("APPLICATIONNAME", new ClientInfoData("APPLICATIONNAME", 1000, null,
                "The name of the application using the connection"));
    }

    @Override
    public Variant getProperty(int key) {
        return m_connectionProperties.getProperty(key);
    }

    @Override
    public void setProperty(int key, Variant value) throws ErrorException {
        m_connectionProperties.setProperty(key, value);
    }

    @Override
    public boolean isAlive() {
        return m_isAlive;
    }

    /** Marks the connection dead once its server could not be reached. */
    public void setAlive(boolean alive) {
        m_isAlive = alive;
    }

    @Override
    public void setTransactionListener(ITransactionListener listener) {
        m_transactionListener = listener;
    }

    @Override
    public void setClientInfoProperty(String propertyName, String propertyValue) throws ClientInfoException {
        ClientInfoData data = m_clientInfoProperties.get(propertyName);
        if (null == data) {
            // Only names already registered, by the constructor or by the ClientInfoData overload,
            // can be given a value here.
            throw new ClientInfoException(DSDriver.JDBC_COMPONENT_ID,
                    CommonJDBCMessageKey.CLIENT_INFO_UNKNOWN_ERR.name(), propertyName);
        }
        // A null value passes and clears the entry; for APPLICATIONNAME a 1000-character value is
        // kept and a 1001-character one is rejected.
        if (null != propertyValue && propertyValue.length() > data.m_maxLength) {
            throw new ClientInfoException(DSDriver.JDBC_COMPONENT_ID,
                    CommonJDBCMessageKey.CLIENT_INFO_TOO_LONG_ERR.name(), propertyName,
                    String.valueOf(data.m_maxLength));
        }
        data.m_value = propertyValue;
    }

    @Override
    public void setClientInfoProperty(ClientInfoData data) throws ErrorException {
        // Adds a new name, or replaces the entry whose name matches case-insensitively together
        // with its value.
        m_clientInfoProperties.put(data.m_name, data);
    }

    @Override
    public String getClientInfo(String name) throws ErrorException {
        ClientInfoData data = m_clientInfoProperties.get(name);
        return null == data ? null : data.m_value;
    }

    @Override
    public Map<String, ClientInfoData> getClientInfoProperties() {
        // Returns the field itself, so a caller's changes to the map change this connection's
        // client info.
        return m_clientInfoProperties;
    }

    /** @throws UtilsException when the setting is not given. */
    protected Variant getRequiredSetting(String key, ConnSettingRequestMap settings) throws UtilsException {
        Variant value = settings.getProperty(key);
        if (null == value) {
            throw new UtilsException(DSDriver.JDBC_COMPONENT_ID,
                    CommonJDBCMessageKey.CONN_SETTING_MISSING_ERR.name(), key);
        }
        return value;
    }

    /** @return The setting, or null when it is not given. */
    protected Variant getOptionalSetting(String key, ConnSettingRequestMap settings) {
        return settings.getProperty(key);
    }

    protected void verifyRequiredSetting(String key, ConnSettingRequestMap settings,
            ConnSettingResponseMap response) {
        if (null == settings.getProperty(key)) {
            // Only absent keys get an entry; true marks an absent key as required, and
            // verifyOptionalSetting records false for an absent optional one.
            response.setProperty(key, true);
        }
    }

    protected void verifyOptionalSetting(String key, ConnSettingRequestMap settings,
            ConnSettingResponseMap response) {
        if (null == settings.getProperty(key)) {
            response.setProperty(key, false);
        }
    }

    protected abstract void doReset() throws ErrorException;
}
