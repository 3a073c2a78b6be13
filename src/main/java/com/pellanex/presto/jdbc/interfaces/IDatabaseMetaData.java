package com.pellanex.presto.jdbc.interfaces;

import java.sql.DatabaseMetaData;

/** The driver's java.sql.DatabaseMetaData. */
public interface IDatabaseMetaData extends DatabaseMetaData {
}
