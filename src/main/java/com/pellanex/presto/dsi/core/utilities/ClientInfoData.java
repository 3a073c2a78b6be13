/*
 * Holds one client info property. Every field except m_value is fixed; m_value starts as the
 * default and is the only field changed later.
 */
package com.pellanex.presto.dsi.core.utilities;

/**
 * A client info property: its name, the longest value it takes, its value (the default until
 * set) and its description.
 */
public class ClientInfoData {
    public final String m_name;
    public final int m_maxLength;
    public final String m_defaultValue;
    public final String m_description;
    /**
     * Public and mutable; JDBCConnection.getClientInfo leaves out any property whose value is
     * null.
     */
    public String m_value;

    public ClientInfoData(String name, int maxLength, String defaultValue, String description) {
        m_name = name;
        m_maxLength = maxLength;
        m_defaultValue = defaultValue;
        m_description = description;
        m_value = defaultValue;
    }
}
