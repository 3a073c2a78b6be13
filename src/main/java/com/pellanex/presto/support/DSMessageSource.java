/*
 * Keeps a resource bundle and a display name for each component id, plus one vendor name, in
 * static maps that every instance shares, and formats messages from them. registerMessages and
 * setVendorName fill that state. loadMessage reads it at call time, so a message formatted before
 * its component is registered shows the raw key. ErrorException.getMessage is one caller.
 */
package com.pellanex.presto.support;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/** The message files of the driver's components, registered under their component ids. */
public class DSMessageSource {
    private static final Map<Integer, ResourceBundle> s_bundles = new ConcurrentHashMap<>();
    private static final Map<Integer, String> s_components = new ConcurrentHashMap<>();
    private static volatile String s_vendorName = "";

    public void registerMessages(String resourceName, int componentId, String componentName) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle of that name
        // exists. Registering an id again replaces its bundle and its name.
        s_bundles.put(componentId, ResourceBundle.getBundle(resourceName));
        // ConcurrentHashMap rejects null values, so a null component name throws here.
        s_components.put(componentId, componentName);
    }

    public void setVendorName(String vendorName) {
        s_vendorName = vendorName;
    }

    /**
     * Returns "[vendor][component](id) text" with the parameters filled in; an unregistered key
     * is used as the text.
     */
    public static String loadMessage(int componentId, String key, String... params) {
        String text = key;
        ResourceBundle bundle = s_bundles.get(componentId);
        if (null != bundle) {
            try {
                text = bundle.getString(key);
            } catch (MissingResourceException e) {
                // The key is plain text.
            }
        }
        // Example: vendor V, component 7 registered as JDBC, and key K whose text is "Failed {0}",
        // with parameter x, give "[V][JDBC](7) Failed x". The text goes through MessageFormat even
        // when it is the key itself, so MessageFormat's quote and brace rules apply to it.
        return "[" + s_vendorName + "][" + s_components.getOrDefault(componentId, "") + "]("
                + componentId + ") " + MessageFormat.format(text, (Object[]) params);
    }
}
