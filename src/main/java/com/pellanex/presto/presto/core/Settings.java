/*
 * Plain data holding the parsed connection settings, read by PRClientUtil and PRQueryExecutor. The
 * executor also writes m_transactionID and m_connectionSuccess as the server responds.
 */
package com.pellanex.presto.presto.core;

import com.pellanex.presto.jdbc.common.CustomNetworkHooksSettings;
import com.pellanex.presto.jdbc.common.ProxySettings;

import java.util.Map;

/** The connection's settings, as establishConnection reads them, and its transaction id. */
public class Settings {
    public String m_host;
    public int m_port;
    public String m_user;
    public String m_password;
    public String m_source;
    /**
     * Compared as exact strings. "LDAP Authentication" and "Password File Authentication" use
     * Basic, and "Kerberos Authentication" uses SPNEGO. Any other value sends no credentials.
     */
    public String m_authType;
    public String m_timeZoneId;
    public String m_clientInfo;
    public String m_applicationNamePrefix;
    public Map<String, String> m_extraCredentials;
    /**
     * Sent first in the session header; the connection's own session properties override entries
     * with the same name.
     */
    public Map<String, String> m_sessionProperties;

    public boolean m_connectionTest;
    /**
     * Set true by PRQueryExecutor on any 200 response.
     */
    public boolean m_connectionSuccess;
    public boolean m_enableWarnings;
    public boolean m_cancelOnClose;
    public boolean m_allowMetadataFromMultipleCatalogs;
    /** The login timeout in milliseconds while the connection is tested, else 0 for none. */
    public int m_loginTimeout;
    public PRServerCapabilities m_serverCapabilities;
    /** The id of the open transaction, or "NONE". */
    public String m_transactionID;

    /**
     * 0 selects plain HTTP; any other value selects HTTPS and the TLS setup.
     */
    public int m_sslMode;
    public String m_sslTrustStorePath;
    public String m_sslTrustStorePwd;
    public String m_sslTrustStoreType;
    public String m_sslKeyStorePath;
    public String m_sslKeyStorePwd;
    public String m_sslKeyStoreType;
    public boolean m_allowSelfSigned;
    public boolean m_allowHostNameCNMismatch;

    public boolean m_disableKerberosRDNS;
    public String m_kerberosServiceName;
    public String m_krbPricipal;
    public String m_krbKeytabFilePath;
    public String m_krbCacheFilePath;
    public String m_krbConfigFilePath;
    public boolean m_jaasAuthType;
    public boolean m_credDelegation;

    public ProxySettings m_proxySettings;
    public String m_socksProxyHost;
    public int m_socksProxyPort;
    public CustomNetworkHooksSettings m_customNetworkHooksSettings;
}
