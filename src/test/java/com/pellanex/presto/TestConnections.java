/*
 * Test helpers that build a connection through PRDriver's environment, swap its licence handler by
 * reflection, and then establish it with Host, Port and extra settings. unestablished must run
 * before establishConnection, so that the mock is in place when the connection is established. dsi
 * does both steps in that order.
 */
package com.pellanex.presto;

import com.pellanex.presto.dsi.core.utilities.ConnSettingRequestMap;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.jdbc.common.ProductInfoHandler;
import com.pellanex.presto.presto.core.PRConnection;
import com.pellanex.presto.presto.core.PRDriver;
import org.mockito.Mockito;

import java.lang.reflect.Field;

/**
 * Makes PRConnections as the Driver does, behind the licence check: the test replaces each
 * connection's licence handler with a Mockito mock.
 */
public final class TestConnections {
    private TestConnections() {
    }

    public static PRConnection unestablished() throws Exception {
        PRConnection conn = (PRConnection) new PRDriver().createEnvironment().createConnection();
        // getDeclaredField finds the field whatever its access, and throws NoSuchFieldException if
        // no field of that name exists. setAccessible is what allows the write that follows.
        Field handler = PRConnection.class.getDeclaredField("m_productInfoHandler");
        handler.setAccessible(true);
        handler.set(conn, Mockito.mock(ProductInfoHandler.class));
        return conn;
    }

    /**
     * Host=localhost, Port=port, then the given key/value pairs.
     */
    public static ConnSettingRequestMap settings(int port, String... keyValues) {
        ConnSettingRequestMap map = new ConnSettingRequestMap();
        map.setProperty("Host", new Variant(Variant.TYPE_WSTRING, "localhost"));
        map.setProperty("Port", new Variant(Variant.TYPE_WSTRING, String.valueOf(port)));
        // Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException on the
        // last key. The pairs are set after Host and Port, and PRClientUtilTest relies on this to
        // pass Host again.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.setProperty(keyValues[i], new Variant(Variant.TYPE_WSTRING, keyValues[i + 1]));
        }
        return map;
    }

    public static PRConnection dsi(int port, String... keyValues) throws Exception {
        PRConnection conn = unestablished();
        conn.establishConnection(settings(port, keyValues), 10);
        return conn;
    }
}
