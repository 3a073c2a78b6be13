/*
 * Copies proxy and network-hook settings out of a ConnSettingRequestMap into settings objects; an
 * absent setting leaves its field null or unchanged.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.dsi.core.utilities.ConnSettingRequestMap;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.jdbc.common.CustomNetworkHooksSettings;
import com.pellanex.presto.jdbc.common.ProxySettings;

/** Reads the connection settings that every driver shares. */
public final class DSConnectionUtils {
    private DSConnectionUtils() {
    }

    /** Reads UseProxy, ProxyType (HTTP or SOCKS), ProxyHost, ProxyPort, ProxyUid and ProxyPwd. */
    public static void readProxySettings(ConnSettingRequestMap settings, ProxySettings proxy) {
        Variant useProxy = settings.getProperty("UseProxy");
        // Only the text "1", after trimming, turns the proxy on; "true" or "yes" leave it off.
        proxy.m_useProxy = null != useProxy && "1".equals(useProxy.getString().trim());
        Variant type = settings.getProperty("ProxyType");
        // Any type other than SOCKS, or no type at all, leaves the proxy type as it was.
        if (null != type && "SOCKS".equalsIgnoreCase(type.getString().trim())) {
            proxy.m_proxyType = ProxySettings.ProxyType.DS_PT_SOCKS;
        }
        proxy.m_proxyHost = getString(settings, "ProxyHost");
        Variant port = settings.getProperty("ProxyPort");
        if (null != port) {
            // For example, " 8080 " gives 8080 and "abc" sets 0; an absent port leaves the field
            // unchanged.
            try {
                proxy.m_proxyPort = port.getInt();
            } catch (NumberFormatException e) {
                proxy.m_proxyPort = 0;
            }
        }
        proxy.m_proxyUid = getString(settings, "ProxyUid");
        proxy.m_proxyPwd = getString(settings, "ProxyPwd");
        // Giving a proxy user name selects basic authentication; with none, the authentication
        // field keeps its prior value.
        if (null != proxy.m_proxyUid) {
            proxy.m_proxyAuth = ProxySettings.ProxyAuthentication.BASIC;
        }
    }

    /** Reads SocketFactory, SocketFactoryArg, DnsResolver and DnsResolverArg. */
    public static void readCustomNetworkHooksProperties(ConnSettingRequestMap settings,
            CustomNetworkHooksSettings hooks) {
        hooks.m_socketFactoryClass = getString(settings, "SocketFactory");
        hooks.m_socketFactoryArg = getString(settings, "SocketFactoryArg");
        hooks.m_dnsResolverClass = getString(settings, "DnsResolver");
        hooks.m_dnsResolverArg = getString(settings, "DnsResolverArg");
    }

    private static String getString(ConnSettingRequestMap settings, String key) {
        Variant value = settings.getProperty(key);
        return null == value ? null : value.getString();
    }
}
