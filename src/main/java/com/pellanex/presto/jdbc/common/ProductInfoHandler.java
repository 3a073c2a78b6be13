/*
 * Checks a licence before use: validateLicense opens the file through openLicenseFile, loads it as
 * properties, then checks the product name and the expiry date. It throws an ErrorException
 * carrying a message key at the first check that fails.
 */
package com.pellanex.presto.jdbc.common;

import com.pellanex.presto.jdbc.core.DSDriver;
import com.pellanex.presto.jdbc.exceptions.CommonJDBCMessageKey;
import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Properties;

/**
 * Checks the product's licence file. The file is looked for beside the jar or classes folder that
 * holds the anchor class, then on the classpath. It is a properties file whose ProductName must be
 * this product's and whose ExpiryDate (yyyy-MM-dd) must not have passed.
 */
public class ProductInfoHandler {
    private final String m_licenseFileName;
    private final String m_productName;
    private final String m_productVersion;
    private final Class<?> m_anchor;

    public ProductInfoHandler(String licenseFileName, String productName, String productVersion,
            Class<?> anchor) {
        m_licenseFileName = licenseFileName;
        m_productName = productName;
        m_productVersion = productVersion;
        m_anchor = anchor;
    }

    /**
     * @throws ErrorException when the licence file is missing, names another product or has
     *                        expired.
     */
    public void validateLicense() throws Exception {
        Properties license = new Properties();
        // try-with-resources accepts a null resource, so the null check inside runs and no close
        // is attempted on null.
        try (InputStream in = openLicenseFile()) {
            if (null == in) {
                throw error(CommonJDBCMessageKey.LICENSE_NOT_FOUND_ERR, m_licenseFileName);
            }
            license.load(in);
        }
        // The comparison is exact and case-sensitive, and a file with no ProductName fails here.
        if (!m_productName.equals(license.getProperty("ProductName"))) {
            throw error(CommonJDBCMessageKey.LICENSE_PRODUCT_ERR, m_productName);
        }
        String expiry = license.getProperty("ExpiryDate", "");
        // isAfter is strict, so a licence whose expiry date is today still passes; text that is
        // not yyyy-MM-dd makes LocalDate.parse throw DateTimeParseException rather than an
        // ErrorException.
        if (expiry.isEmpty() || LocalDate.now().isAfter(LocalDate.parse(expiry.trim()))) {
            throw error(CommonJDBCMessageKey.LICENSE_EXPIRED_ERR, expiry);
        }
    }

    private InputStream openLicenseFile() throws Exception {
        File location = new File(m_anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
        // For a classes folder the file is looked for inside that folder; for a jar, in the folder
        // that holds the jar.
        File file = new File(location.isDirectory() ? location : location.getParentFile(), m_licenseFileName);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        // The classpath lookup returns null when the file is absent, which validateLicense reports
        // as LICENSE_NOT_FOUND_ERR.
        return m_anchor.getClassLoader().getResourceAsStream(m_licenseFileName);
    }

    private static ErrorException error(CommonJDBCMessageKey key, String param) {
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, DSDriver.JDBC_COMPONENT_ID, key.name(),
                new String[] {param}, null);
    }
}
