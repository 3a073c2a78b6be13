/*
 * Sets up the Presto driver on top of DSDriver: the constructor first stores default driver
 * properties, then registers the package's message bundle and gives the message source the vendor
 * name. createEnvironment hands out a PREnvironment, which in turn creates PRConnection objects,
 * and both log through getDriverLog. Name, version and vendor values are copied from
 * BrandingPreferences.
 */
package com.pellanex.presto.presto.core;

import com.pellanex.presto.dsi.core.impl.DSILogger;
import com.pellanex.presto.dsi.core.interfaces.IEnvironment;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.jdbc.core.DSDriver;
import com.pellanex.presto.presto.commons.BrandingPreferences;
import com.pellanex.presto.presto.commons.SettingsKeys;
import com.pellanex.presto.presto.exceptions.PRMessageKey;
import com.pellanex.presto.support.exceptions.ErrorException;
import com.pellanex.presto.support.exceptions.ExceptionBuilder;
import com.pellanex.presto.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;

/**
 * The Base driver to handle Presto DataSource
 */
public class PRDriver extends DSDriver {
    public final static String DRIVER_NAME = BrandingPreferences.defaultDriverName;
	public final static int DRIVER_MAJOR_VERSION = BrandingPreferences.defaultDriverMajorVersion;
	public final static int DRIVER_MINOR_VERSION = BrandingPreferences.defaultDriverMinorVersion;
	public final static int DRIVER_HOT_FIX_VERSION = BrandingPreferences.defaultDriverHotFixVersion;
	public final static int DRIVER_BUILD_NUMBER = BrandingPreferences.defaultDriverBuildNumber;
	public final static String DRIVER_LICENSE_FILE_NAME = BrandingPreferences.defaultDriverLicenseFileName;
	public final static String DRIVER_LICENSE_PRODUCT_NAME = BrandingPreferences.defaultDriverProductName;
	/**
	 * Plain concatenation gives 1.2.2.1001, without the zero padding of the version stored by
	 * setDefaultProperties.
	 */
	public final static String DRIVER_VERSION = DRIVER_MAJOR_VERSION + "." + DRIVER_MINOR_VERSION + "." + DRIVER_HOT_FIX_VERSION + "." + DRIVER_BUILD_NUMBER;
	public final static String VENDOR_NAME = BrandingPreferences.defaultVendorName;

	/**
	 * Evaluates to PrestoJDBC_Driver, the name given to the driver's logger.
	 */
	private final static String LOG_NAME = DRIVER_NAME + "_Driver";

	public final static String RESOURCE_NAME = "messages";
    /**
     * Shared by all instances; its component code 101 matches the one the constructor registers
     * the message bundle under.
     */
    public final static ExceptionBuilder s_PRMessages = new ExceptionBuilder(SettingsKeys.ERROR);
    
    // The driver log, created on first use
    private DSILogger m_log;

    public PRDriver() throws ErrorException {
        super("Presto");
        
        // Runs before message registration; any failure in it aborts construction with a general
        // exception.
        setDefaultProperties();

        // The bundle name is the package of the runtime class followed by .messages, so it follows
        // getClass() rather than PRDriver itself.
        StringBuilder resName = new StringBuilder(ExceptionUtilities.getPackageName(getClass()));
        resName.append(".");
        resName.append(RESOURCE_NAME);
        m_msgSrc.registerMessages(resName.toString(), SettingsKeys.ERROR,
                "Presto");

        // Sets the vendor name.
        m_msgSrc.setVendorName(VENDOR_NAME);
    }

    @Override
    public IEnvironment createEnvironment() throws ErrorException {
        return new PREnvironment(this);
    }

    @Override
    public DSILogger getDriverLog() {
        if (null == m_log) {
            m_log = new DSILogger(LOG_NAME);
        }
        return m_log;
    }

    public void unload() {
        // The logger is built on first request and reused; dropping the reference makes the next
        // getDriverLog call build a new one with the same name.
        m_log = null;
    }

    /**
     * Sets the default Presto driver properties.
     *
     * @throws ErrorException
     */
    private void setDefaultProperties() throws ErrorException {
        try {
            // Sets the driver name.
            setProperty(3, new Variant(Variant.TYPE_WSTRING, DRIVER_NAME));

            // Sets the driver version as the following format:
            // {Major}.{Minor}.{HotFix}.{BuildNumber}
            String driverVersion = MessageFormat.format("{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                    DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION, DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER);
            // For the current values the pattern turns 1, 2, 2, 1001 into 01.02.02.1001: the first
            // three parts are padded to two digits, the build number to four.
            setProperty(5, new Variant(Variant.TYPE_WSTRING, driverVersion));

            // Sets further driver defaults.
            setProperty(1000, new Variant(Variant.TYPE_SHORT, (short) 1));
            setProperty(10, new Variant(Variant.TYPE_INT, 1));
            setProperty(22, new Variant(Variant.TYPE_LONG, 0L));
        } catch (Throwable th) {
            // Every Throwable from the property setup, checked or not, is reported as this single
            // DRIVER_DEFAULT_PROP_ERR exception.
            throw s_PRMessages.createGeneralException(PRMessageKey.DRIVER_DEFAULT_PROP_ERR
                    .name());
        }
    }
}
