package com.pellanex.presto.jdbc.common;

/** The base of a driver's URL utilities. */
public class CommonCoreUtils {
}
