/*
 * Collects the caller's settings as Variants and prints them for logs with the hidden keys masked.
 */
package com.pellanex.presto.dsi.core.utilities;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The connection settings a caller gives, keyed case-insensitively. PWD and every hidden key are
 * masked when the map is logged.
 */
public class ConnSettingRequestMap {
    /**
     * Keys compare ignoring case, so "uid" and "UID" name one setting; a later put replaces the
     * value but keeps the first key's spelling, and toString lists keys in case-insensitive order.
     */
    private final Map<String, Variant> m_settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> m_hiddenKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public ConnSettingRequestMap() {
        // PWD is always hidden, so a map with no setHiddenKey call still prints as, for example,
        // {PWD=****, UID=a}.
        m_hiddenKeys.add("PWD");
    }

    public void setProperty(String key, Variant value) {
        m_settings.put(key, value);
    }

    public Variant getProperty(String key) {
        return m_settings.get(key);
    }

    public void setHiddenKey(String... keys) {
        m_hiddenKeys.addAll(Arrays.asList(keys));
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        m_settings.forEach((key, value) -> joiner.add(key + "=" + (m_hiddenKeys.contains(key) ? "****" : value)));
        return joiner.toString();
    }
}
