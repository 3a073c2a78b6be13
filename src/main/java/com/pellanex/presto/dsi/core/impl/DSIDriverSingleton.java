/*
 * Keeps one process-wide IDriver: setInstance stores only the first driver it is given and ignores
 * later ones, and getInstance returns null until a driver has been set.
 */
package com.pellanex.presto.dsi.core.impl;

import com.pellanex.presto.dsi.core.interfaces.IDriver;

/** Holds the one DSI driver of the process: the first driver made. */
public final class DSIDriverSingleton {
    /**
     * Volatile so that getInstance can read it without taking the lock that setInstance holds.
     */
    private static volatile IDriver s_driver;

    private DSIDriverSingleton() {
    }

    public static IDriver getInstance() {
        return s_driver;
    }

    public static synchronized void setInstance(IDriver driver) {
        if (null == s_driver) {
            s_driver = driver;
        }
    }
}
