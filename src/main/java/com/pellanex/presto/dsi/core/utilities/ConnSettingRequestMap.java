package com.pellanex.presto.dsi.core.utilities;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The connection settings a caller gives, keyed case-insensitively. PWD and every hidden key are
 * masked when the map is logged.
 */
public class ConnSettingRequestMap {
    private final Map<String, Variant> m_settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> m_hiddenKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public ConnSettingRequestMap() {
        m_hiddenKeys.add("PWD");
    }

    public void setProperty(String key, Variant value) {
        m_settings.put(key, value);
    }

    public Variant getProperty(String key) {
        return m_settings.get(key);
    }

    public void setHiddenKey(String... keys) {
        for (String key : keys) {
            m_hiddenKeys.add(key);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Variant> entry : m_settings.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append('=')
                    .append(m_hiddenKeys.contains(entry.getKey()) ? "****" : entry.getValue());
        }
        return sb.append('}').toString();
    }
}
