/*
 * A plain holder that DSConnectionUtils fills; a field stays null when its setting is not given.
 */
package com.pellanex.presto.jdbc.common;

/** The classes, and their String arguments, that replace the socket factory and the DNS resolver. */
public class CustomNetworkHooksSettings {
    public String m_socketFactoryClass;
    public String m_socketFactoryArg;
    public String m_dnsResolverClass;
    public String m_dnsResolverArg;
}
