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
        conn.setProperty(CATALOG_SUPPORT, new Variant(Variant.TYPE_SHORT, (short) (supported ? 1 : 0)));
    }

    public static void setSchemaSupport(IConnection conn, boolean supported) throws ErrorException {
        conn.setProperty(SCHEMA_SUPPORT, new Variant(Variant.TYPE_SHORT, (short) (supported ? 1 : 0)));
    }

    public static void setReadOnly(IConnection conn, boolean readOnly) throws ErrorException {
        conn.setProperty(READ_ONLY, new Variant(Variant.TYPE_SHORT, (short) (readOnly ? 1 : 0)));
    }

    public static boolean isReadOnly(IConnection conn) {
        Variant value = conn.getProperty(READ_ONLY);
        return null != value && 1 == value.getInt();
    }

    public static boolean hasCatalogSupport(IConnection conn) {
        Variant value = conn.getProperty(CATALOG_SUPPORT);
        return null != value && 1 == value.getInt();
    }

    public static boolean hasSchemaSupport(IConnection conn) {
        Variant value = conn.getProperty(SCHEMA_SUPPORT);
        return null != value && 1 == value.getInt();
    }
}
