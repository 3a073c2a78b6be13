/*
 * Returns the name of the package a class belongs to, read from its Package object.
 */
package com.pellanex.presto.support.exceptions;

public final class ExceptionUtilities {
    private ExceptionUtilities() {
    }

    public static String getPackageName(Class<?> cls) {
        return cls.getPackage().getName();
    }
}
