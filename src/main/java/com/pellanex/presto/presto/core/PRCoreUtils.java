package com.pellanex.presto.presto.core;

import com.pellanex.presto.jdbc.common.CommonCoreUtils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The utility class to parse presto connection string subname
 */
public class PRCoreUtils extends CommonCoreUtils {
    private static final String HOST_DELIMITER = "//";
    private static final String PORT_DELIMITER = ":";
    private static final String CATALOG_SCHEMA_DELIMITER = "/";

    /**
     * Parse the jdbc connection string subname to set values includes port, catalog and schema to the connection
     * settings accordingly. The connection string subname is supposed to be in the format of
     * //host:port/catalog/schema (the catalog and schema are optional)
     * If provide catalogs and schema they will be set to the connection settings. The options in the string will
     * overwrite any existing settings in the Properties object.
     *
     * @param subname    the connection string subname after stripped the prefex
     * @param properties the connection settings to be updated
     */
    public static boolean parseSubName(String subname, Properties properties) {
        // Null or empty string is invalid.
        if (null != subname && 0 != subname.length() && subname.startsWith(HOST_DELIMITER)) {
            // Trim whitespace from both ends of the sub-protocol string.
            String strippedSubName = subname.trim();

            // The subname must contain something stripped from the
            // drivername+subprotocol
            strippedSubName = strippedSubName.substring(HOST_DELIMITER.length());
            if (0 == strippedSubName.length())
                return false;

            // Keys are compared case-insensitively, so "port=1" after a ';' replaces the Port
            // parsed from the first part. A later duplicate replaces an earlier one's value, and
            // the first spelling inserted is kept.
            TreeMap options = new TreeMap(String.CASE_INSENSITIVE_ORDER);

            // For example, "h:8080/hive/default;SSL=true" splits into "h:8080/hive/default" and
            // "SSL=true". Empty trailing parts are dropped by split.
            String[] configParts = strippedSubName.split(";");
            for (int i = 0; i < configParts.length; i++) {
                if (i == 0) {
                    final String[] keys = new String[] {PRConnectionKey.HOST_KEY, PRConnectionKey.PORT_KEY, PRConnectionKey.CATALOG_KEY, PRConnectionKey.SCHEMA_KEY};
                    // Parsing host, port, catalog and schema from the first part
                    String host = null;
                    String port = null;
                    String catalog = null;
                    String schema = null;
                    // The first ':' ends the host, so a host containing ':' is cut there, and
                    // "//h:" gives an empty Port.
                    int portInd = configParts[0].indexOf(PORT_DELIMITER);
                    // invalid connection string if not specify the port
                    if (portInd == -1) {
                        return false;
                    }
                    // If the string is in the format of //host:port this dbNameEndInd will be -1.
                    // Otherwise it will be the index before the catalog.
                    int dbNameEndInd = configParts[0].indexOf(CATALOG_SCHEMA_DELIMITER);
                    // The start index of the schema, if provided this index is greater than dbNameEndInd.
                    int schemaStartInd = -1;
                    // The first '/' ends the port and the second starts the schema. Any later '/'
                    // stays inside the schema.
                    if (dbNameEndInd != -1) {
                        schemaStartInd = configParts[0].indexOf(CATALOG_SCHEMA_DELIMITER, dbNameEndInd + 1);
                    }
                    host = configParts[0].substring(0, portInd);
                    options.put(keys[0], host);
                    if (-1 != dbNameEndInd) {
                        if (-1 != schemaStartInd) {
                            // For "h:8080/hive/default", portInd is 1, dbNameEndInd is 6 and
                            // schemaStartInd is 11. That gives port "8080", catalog "hive" and
                            // schema "default".
                            port = configParts[0].substring(portInd + 1, dbNameEndInd);
                            options.put(keys[1], port);
                            // host:port/catalog/schema pattern
                            catalog = configParts[0].substring(dbNameEndInd + 1, schemaStartInd);
                            options.put(keys[2], catalog);
                            schema = configParts[0].substring(schemaStartInd + 1, configParts[0].length());
                            options.put(keys[3], schema);
                        } else {
                            // A trailing '/' with nothing after it gives an empty catalog.
                            port = configParts[0].substring(portInd + 1, dbNameEndInd);
                            options.put(keys[1], port);
                            // The configured catalog from //host:port/catalog pattern
                            catalog = configParts[0].substring(dbNameEndInd + 1, configParts[0].length());
                            options.put(keys[2], catalog);
                        }
                    } else {
                        port = configParts[0].substring(portInd + 1, configParts[0].length());
                        options.put(keys[1], port);
                    }
                } else {
                    // Only the first '=' separates name from value, so the value may hold '='.
                    // "key" or "key=" stores an empty value.
                    String[] option = configParts[i].split("=", 2);

                    if (2 > option.length) {
                        options.put(option[0], "");
                    } else {
                        options.put(option[0], option[1]);
                    }
                }
            }

            // Merging the existing setting properties that the string does not override
            Enumeration Keys = properties.keys();
            // An existing property is kept only when the URL did not set the same key, compared
            // case-insensitively.
            while (Keys.hasMoreElements()) {
                String curKey = (String) Keys.nextElement();
                if (!options.containsKey(curKey))
                    options.put(curKey, properties.getProperty(curKey));
            }

            // The properties are replaced wholesale, so a key present in both keeps the URL's
            // spelling.
            properties.clear();
            properties.putAll(options);

            // True does not mean that the host or port is non-empty or numeric.
            return true;
        }
        // This is reached for null, empty or non-"//" input, including input with leading
        // whitespace, since the prefix is checked before trimming. The properties are left
        // unchanged.
        return false;
    }
}
