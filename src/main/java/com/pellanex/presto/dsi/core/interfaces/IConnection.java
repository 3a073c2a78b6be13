/*
 * Declares the DSI connection that the JDBC layer drives. Driver first offers the settings to
 * updateConnectionSettings and fails if any setting it returns is required, then calls
 * establishConnection. After that, statements, transactions, keyed properties and client info all
 * go through this connection.
 */
package com.pellanex.presto.dsi.core.interfaces;

import com.pellanex.presto.dsi.core.utilities.ClientInfoData;
import com.pellanex.presto.dsi.core.utilities.ConnSettingRequestMap;
import com.pellanex.presto.dsi.core.utilities.ConnSettingResponseMap;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.dsi.exceptions.BadAuthException;
import com.pellanex.presto.support.ILogger;
import com.pellanex.presto.support.exceptions.ClientInfoException;
import com.pellanex.presto.support.exceptions.ErrorException;

import java.util.Map;

/** A DSI connection: its settings, properties, transactions and statements. */
public interface IConnection {
    /**
     * Returns the settings still asked for; Driver treats each key mapped to true as a required
     * setting that is missing.
     */
    ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap connSettings)
            throws BadAuthException, ErrorException;

    /**
     * Driver and DataSource pass their login timeout here, taken from
     * DriverManager.getLoginTimeout or DataSource.setLoginTimeout.
     */
    void establishConnection(ConnSettingRequestMap connectionSettings, int timeout)
            throws ErrorException, BadAuthException;

    IStatement createStatement() throws ErrorException;

    void beginTransaction() throws ErrorException;

    void commit() throws ErrorException;

    void rollback() throws ErrorException;

    void disconnect();

    void close();

    /** False once the server could not be reached. */
    boolean isAlive();

    Variant getProperty(int key);

    void setProperty(int key, Variant value) throws ErrorException;

    /**
     * JDBCConnection registers itself here so that transactions begun or ended by SQL update its
     * transaction flag.
     */
    void setTransactionListener(ITransactionListener listener);

    void setClientInfoProperty(String propertyName, String propertyValue) throws ClientInfoException;

    void setClientInfoProperty(ClientInfoData data) throws ErrorException;

    String getClientInfo(String name) throws ErrorException;

    Map<String, ClientInfoData> getClientInfoProperties();

    ILogger getConnectionLog();
}
