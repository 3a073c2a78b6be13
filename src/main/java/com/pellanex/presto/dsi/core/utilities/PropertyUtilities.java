/*
 * Stores three boolean connection properties under fixed int keys as short Variants, 1 for true
 * and 0 for false, and reads them back the same way.
 */
package com.pellanex.presto.dsi.core.utilities;

import com.pellanex.presto.dsi.core.interfaces.IConnection;
import com.pellanex.presto.support.exceptions.ErrorException;

/**
 * Reads and writes the connection properties that several classes share.
 */
public final class PropertyUtilities {
    public static final int CATALOG_SUPPORT = 1001;
    public static final int SCHEMA_SUPPORT = 1002;
    public static final int READ_ONLY = 1003;

    private PropertyUtilities() {
    }

    public static void setCatalogSupport(IConnection conn, boolean supported) throws ErrorException {
        set(conn, CATALOG_SUPPORT, supported);
    }

    public static void setSchemaSupport(IConnection conn, boolean supported) throws ErrorException {
        set(conn, SCHEMA_SUPPORT, supported);
    }

    public static void setReadOnly(IConnection conn, boolean readOnly) throws ErrorException {
        set(conn, READ_ONLY, readOnly);
    }

    public static boolean isReadOnly(IConnection conn) {
        return is(conn, READ_ONLY);
    }

    public static boolean hasCatalogSupport(IConnection conn) {
        return is(conn, CATALOG_SUPPORT);
    }

    public static boolean hasSchemaSupport(IConnection conn) {
        return is(conn, SCHEMA_SUPPORT);
    }

    private static void set(IConnection conn, int key, boolean value) throws ErrorException {
        // A short 1 or 0 is stored rather than a boolean so that getInt on read yields 1 or 0.
        conn.setProperty(key, new Variant(Variant.TYPE_SHORT, (short) (value ? 1 : 0)));
    }

    private static boolean is(IConnection conn, int key) {
        Variant value = conn.getProperty(key);
        // An unset property reads as false, as does any value other than 1; a text value "1" also
        // reads as true, because getInt parses text.
        return null != value && 1 == value.getInt();
    }
}
