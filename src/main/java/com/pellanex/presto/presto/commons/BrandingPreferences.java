package com.pellanex.presto.presto.commons;

/**
 * Holds all Branding properties for the driver
 */
public class BrandingPreferences {
	/**
	 * The four numbers below make up PRDriver's version strings, in major, minor, hot fix, build
	 * order.
	 */
	public final static int defaultDriverMajorVersion = 1;
	public final static int defaultDriverMinorVersion = 2;
	public final static int defaultDriverHotFixVersion = 2;
	public final static int defaultDriverBuildNumber = 1001;

    public final static String defaultVendorName = "Starburst";
    public final static String defaultDriverName = "PrestoJDBC";
    public final static String defaultDatabaseName = "PRESTO";
    public final static String defaultDriverLicenseFileName = "StarburstPrestoJDBCDriver.lic";
    public final static String defaultDriverProductName = "Starburst Presto JDBC Driver";
    /**
     * This is written by hand, not built from the numbers above, so keep it equal to major.minor.
     */
    public final static String defaultProductVersion = "1.2";

    // Indicates whether allow or not in the driver to retrieve meta data from multiple catalogs
    public final static boolean allowMetadataFromMultipleCatalogs = true;


}
