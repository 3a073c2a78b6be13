package com.pellanex.presto.jdbc.common;

/**
 * The ProxySettings class holds all the values needed to set up proxy
 * connections in the JDBC APIs and pass them on to DSI APIs.
 *
 */
public class ProxySettings 
{
	/**
	 * Enum defining the proxy types.
	 * 
	 *
	 */
	public enum ProxyType 
	{
		DS_PT_HTTP,
		DS_PT_SOCKS
	};

	/**
	 * Enum defining the supported proxy authentication types.
	 * 
	 *
	 */
	public enum ProxyAuthentication 
	{
		BASIC,
		NONE
	};

	/**
	 * The type of proxy to use.
	 */
	public ProxyType m_proxyType;
	
	/**
	 * Whether proxying is enabled or not.
	 */
	public boolean m_useProxy;
	
	/**
	 * The host name for the proxy.
	 */
	public String m_proxyHost;
	
	/**
	 * The port for the proxy.
	 */
	public int m_proxyPort;
	
	/**
	 * The type of authentication that the proxy requires.
	 */
	public ProxyAuthentication m_proxyAuth;
	
	/**
	 * The credentials for authenticating with the proxy.
	 */
	public String m_proxyUid;
	public String m_proxyPwd;
	
	/**
	 * Whether the use of proxy is disabled for cloud fetch
	 */
	public Boolean m_disableProxyForCloudFetch;
	
    /**
     * Whether port specified is invalid for cloud fetch
     */
     public Boolean m_InvalidPortProxyCloudFetch;
	/**
	 * Initializes a ProxySettings with the default values.
	 */
	public ProxySettings()
	{
        // Defaults are HTTP type, proxy off and no authentication. Host, user and password stay
        // null and the port is 0.
        m_proxyType = ProxyType.DS_PT_HTTP;
        m_useProxy = false;
        m_proxyAuth = ProxyAuthentication.NONE;
        // Both Boolean flags are given false so they are never null when unboxed.
        m_disableProxyForCloudFetch = false;
        m_InvalidPortProxyCloudFetch = false;
	}
}
