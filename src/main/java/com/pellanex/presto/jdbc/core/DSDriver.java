/*
 * Gives DSI drivers a concurrent int-keyed property store and a message source with the JDBC
 * messages registered. The constructor also offers the new driver to DSIDriverSingleton, which
 * keeps it only if no driver was set before.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.dsi.core.impl.DSIDriverSingleton;
import com.pellanex.presto.dsi.core.interfaces.IDriver;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.support.DSMessageSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of a DSI driver: its properties and message source. The first driver made becomes the
 * DSIDriverSingleton, and the JDBC layer's messages are registered under JDBC_COMPONENT_ID.
 */
public abstract class DSDriver implements IDriver {
    public static final int JDBC_COMPONENT_ID = 105;

    protected final DSMessageSource m_msgSrc = new DSMessageSource();

    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<>();

    protected DSDriver(String componentName) {
        m_msgSrc.registerMessages("com.pellanex.presto.jdbc.messages", JDBC_COMPONENT_ID, "JDBC");
        DSIDriverSingleton.setInstance(this);
    }

    @Override
    public Variant getProperty(int key) {
        return m_properties.get(key);
    }

    public void setProperty(int key, Variant value) {
        // ConcurrentHashMap rejects nulls, so a null value throws NullPointerException.
        m_properties.put(key, value);
    }
}
