package com.pellanex.presto.jdbc.interfaces;

import java.sql.PreparedStatement;

/** The driver's java.sql.PreparedStatement. */
public interface IJDBCPreparedStatement extends PreparedStatement, IJDBCStatement {
}
