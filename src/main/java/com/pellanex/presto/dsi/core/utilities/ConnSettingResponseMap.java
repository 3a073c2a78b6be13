/*
 * Records the settings a connection asks for, keeping them in the order they were asked for.
 */
package com.pellanex.presto.dsi.core.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings a connection still asks for, each marked required or optional. */
public class ConnSettingResponseMap {
    private final Map<String, Boolean> m_settings = new LinkedHashMap<>();

    public void setProperty(String key, boolean required) {
        m_settings.put(key, required);
    }

    /**
     * @return Each asked key with true when it is required.
     */
    public Map<String, Boolean> getProperties() {
        // Returns the field itself, not a copy, so a caller's changes show up in this object.
        return m_settings;
    }
}
