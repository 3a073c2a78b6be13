package com.pellanex.presto.presto.commons;

public class SettingsKeys {
    /**
     * PRDriver uses this ID both to build its exceptions and to register its message file.
     */
    public static final int ERROR = 101;
	public static final String COMPONENT_NAME = "PrestoJDBCDriver";    

	// The connection property key used to indicate which catalog the client is connecting to
	public static final String CATALOG = "presto";

	// The connection property key used to indicate which subprotocol should be loaded
	public static final String SUBPROTOCAL_NAME = "presto";

}
