/*
 * Collects the property names under which connection settings are stored and looked up, as string
 * constants added to those of DSIPropertyKey. PRCoreUtils.parseSubName stores the host, port,
 * catalog and schema it cuts from a //host:port/catalog/schema URL under four of these names,
 * while any later ;name=value pairs keep the spelling written in the URL. During that parse, names
 * are compared case-insensitively, so a URL option replaces an existing property whose name
 * differs only in case.
 */
package com.pellanex.presto.presto.core;

import com.pellanex.presto.dsi.utilities.DSIPropertyKey;

public class PRConnectionKey extends DSIPropertyKey {
    /**
     * Host is the text before the first ':' of the URL's first segment, and Port is the text after
     * it up to the next '/'; a first segment without ':' makes parseSubName return false.
     */
    public final static String HOST_KEY = "Host";
    public final static String PORT_KEY = "Port";
    public final static String USER_KEY = "UID";
    public final static String SOURCE_KEY = "Source";

    public final static String AUTH_TYPE_KEY = "AuthenticationType";
    /**
     * Catalog and Schema are set only when the URL carries /catalog or /catalog/schema; otherwise
     * a value already in the Properties object is kept.
     */
    public final static String CATALOG_KEY = "Catalog";
    public final static String CONNECTION_TEST_KEY = "ConnectionTest";
    public final static String PASSWORD_KEY = "PWD";
    public final static String SCHEMA_KEY = "Schema";
    public final static String TIME_ZONE_ID_KEY = "TimeZoneID";

    public final static String KERBEROS_KEY = "EnableKerberos";
    public final static String KERBEROS_DISABLE_RDNS = "DisableKerberosReverseDNS";
    public final static String KERBEROS_SERVICE_NAME = "KrbServiceName";

    public final static String SSL_ENABLE_KEY = "SSL";
    public final static String SSL_TRUSTSTORE_KEY = "SSLTrustStorePath";
    public final static String SSL_TRUSTSTORE_PWD_KEY = "SSLTrustStorePwd";

    public final static String ALLOW_SELF_SIGNED_CERTS_KEY = "AllowSelfSignedServerCert";
    public final static String ALLOW_HOSTNAME_CN_MISMATCH = "AllowHostNameCNMismatch";

    public final static String SERVER_VERSION_KEY = "ServerVersion";
    public final static String SERVER_DISTRO_KEY = "ServerDistro";

    // Protocol specific constants.
    public final static String DBMS_NAME = "DbmsName";
    public final static String PR_ENABLE_WARNINGS_KEY = "EnableWarnings";
    public final static String PR_ALLOW_METADATA_FROM_MULTIPLE_CATALOGS_KEY = "AllowMetadataFromMultipleCatalogs";
    
    public final static String PR_EXTRACREDENTIALS = "ExtraCredentials";
	public final static String PR_APPLICATIONNAMEPREFIX = "ApplicationNamePrefix";
	public final static String JAAS_AUTH_TYPE = "JAASAuthType";

    //Kerberos related constants
    public final static String KRB_CONFIG_FILE_PATH = "KrbConfigFilePath";
    public final static String KRB_PRINCIPAL = "KerberosPrincipal";
    public final static String KRB_CACHE_FILE_PATH = "KrbCacheFilePath";
    public final static String KRB_KEYTAB_FILE_PATH = "KrbKeytabFilePath";

    public static final String CRED_DELEGATION = "CredDelegation";
    
    //SSL related constants
    public final static String SSL_KEYSTORE_PATH = "SSLKeyStorePath";
    public final static String SSL_KEYSTORE_PWD = "SSLKeyStorePwd";
    public final static String SSL_KEYSTORE_TYPE = "SSLKeyStoreType";
    public final static String SSL_TRUSTSTORE_TYPE = "SSLTrustStoreType";
	public final static String PR_SESSIONPROPERTIES = "SessionProperties";
    
    //Client informtion related constants
    public final static String PR_CLIENTINFO = "ClientInfo";
    
    //Socks proxy related constants
    public final static String SOCKS_PROXY_HOST = "ProxyHost";
    public final static String SOCKS_PROXY_PORT = "ProxyPort";
    
    // Cancel on close related constant
    public final static String CANCEL_ON_CLOSE = "CancelOnClose";
}
