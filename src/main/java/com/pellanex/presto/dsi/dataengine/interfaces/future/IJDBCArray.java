package com.pellanex.presto.dsi.dataengine.interfaces.future;

/** A java.sql.Array of the driver; it declares no method of its own. */
public interface IJDBCArray extends java.sql.Array {
}
