package com.pellanex.presto.dsi.utilities;

/** The base of a driver's connection property names; the names are constants of the subclass. */
public class DSIPropertyKey {
}
