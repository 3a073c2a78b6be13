package com.pellanex.presto.presto.core;

import com.pellanex.presto.TestConnections;
import com.pellanex.presto.dsi.core.utilities.ConnSettingRequestMap;
import com.pellanex.presto.exceptions.ExceptionConverter;
import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import prestostub.PrestoStandIn;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Connecting a PRConnection: the licence check, the settings and their errors, the connection
 * test.
 */
class PRConnectionTest {
    private static PrestoStandIn s_server;

    @BeforeAll
    static void start() throws Exception {
        s_server = PrestoStandIn.start(new PrestoStandIn.Options());
    }

    @AfterAll
    static void stop() {
        s_server.stop();
    }

    private static String failure(String... keyValues) throws Exception {
        PRConnection conn = TestConnections.unestablished();
        return assertThrows(ErrorException.class,
                () -> conn.establishConnection(TestConnections.settings(s_server.getPort(), keyValues), 10))
                .getMessage();
    }

    @Test
    void refusesWithoutLicenceFile() throws Exception {
        ErrorException e = assertThrows(ErrorException.class, () -> new PRDriver().createEnvironment()
                .createConnection().establishConnection(TestConnections.settings(s_server.getPort()), 10));
        assertTrue(e.getMessage().contains("Licence validation failed"), e.getMessage());
        assertTrue(e.getMessage().contains(PRDriver.DRIVER_LICENSE_FILE_NAME + " was not found"), e.getMessage());
    }

    @Test
    void connectionTestReadsServerVersion() throws Exception {
        PRConnection conn = TestConnections.dsi(s_server.getPort());
        assertEquals(PrestoStandIn.VERSION, conn.getProperty(42).getString());
        assertEquals("PRESTO", conn.getProperty(41).getString());
        assertEquals(280, conn.getSettings().m_serverCapabilities.getMinorVersion());

        conn = TestConnections.dsi(s_server.getPort(), "ConnectionTest", "0", "ServerVersion", "351.7-e",
                "DbmsName", "Mine");
        assertEquals("351.7-e", conn.getProperty(42).getString());
        assertEquals("Mine", conn.getProperty(41).getString());
        assertEquals(351, conn.getSettings().m_serverCapabilities.getMajorVersion());
        assertEquals(7, conn.getSettings().m_serverCapabilities.getMinorVersion());
    }

    @Test
    void settingErrorsHaveTheirMessages() throws Exception {
        String[][] cases = {
            {"AuthenticationType value is not recognized", "AuthenticationType", "Magic"},
            {"SSL value is not 0, 1 or 2", "SSL", "3"},
            {"SSL value is not recognized", "SSL", "yes"},
            {"not valid for given AuthenticationType", "AuthenticationType", "Password File Authentication", "SSL", "0"},
            {"must not contain the character", "AuthenticationType", "LDAP Authentication", "UID", "a:b", "PWD", "p"},
            {"Missing required connection setting: PWD", "AuthenticationType", "LDAP Authentication", "UID", "a"},
            {"SSLKeyStorePwd is required", "SSL", "1", "SSLKeyStorePath", "k.p12"},
            {"SSL=2 requires SSLKeyStorePath", "SSL", "2"},
            {"KrbKeytabFilePath or KrbCacheFilePath", "KerberosPrincipal", "me"},
            {"KerberosPrincipal value is not recognised", "KrbKeytabFilePath", "k"},
            {"requires ProxyHost and ProxyPort", "ProxyType", "SOCKS", "ProxyHost", "h"},
            {"ProxyPort: \"x\". Allowed values: Integers.", "ProxyType", "SOCKS", "ProxyHost", "h", "ProxyPort", "x"},
            {"ConnectionTest value is not 1 or 0", "ConnectionTest", "2"},
            {"AllowMetadataFromMultipleCatalogsvalue is not recognized", "ConnectionTest", "0",
                "AllowMetadataFromMultipleCatalogs", "x"},
            {"ExtraCredentials must be", "ConnectionTest", "0", "ExtraCredentials", "a:b,c"},
            {"SessionProperties must be", "ConnectionTest", "0", "SessionProperties", "a:"}};
        for (String[] c : cases) {
            String message = failure(Arrays.copyOfRange(c, 1, c.length));
            assertTrue(message.contains(c[0]), message);
        }

        PRConnection conn = TestConnections.unestablished();
        ConnSettingRequestMap noHost = new ConnSettingRequestMap();
        ErrorException e = assertThrows(ErrorException.class, () -> conn.establishConnection(noHost, 10));
        assertEquals("[" + PRDriver.VENDOR_NAME + "][Presto](101) Invalid connection setting: [" + PRDriver.VENDOR_NAME
                + "][JDBC](105) Missing required connection setting: Host", e.getMessage());
        SQLException sql = ExceptionConverter.getInstance().toSQLException(e);
        assertEquals("HY000", sql.getSQLState());
        assertEquals(101, sql.getErrorCode());
        assertEquals(e.getMessage(), sql.getMessage());
        assertTrue(conn.updateConnectionSettings(noHost).getProperties().get("Port"));
    }

    @Test
    void logsHidePasswords() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        handler.setLevel(Level.ALL);
        Logger logger = Logger.getLogger("PrestoJDBC_Driver");
        logger.setLevel(Level.FINER);
        logger.addHandler(handler);
        try {
            TestConnections.dsi(s_server.getPort(), "PWD", "secret1", "ProxyPwd", "secret2", "ExtraCredentials", "k:secret3");
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
        handler.flush();
        assertTrue(out.toString().contains("ProxyPwd=****"), out.toString());
        assertFalse(out.toString().contains("secret"), out.toString());
    }

    @Test
    void unreachableOrSilentServerFailsTheConnect() throws Exception {
        PRConnection conn = TestConnections.unestablished();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ErrorException e = assertThrows(ErrorException.class,
                () -> conn.establishConnection(TestConnections.settings(closedPort), 10));
        assertEquals(DiagState.DIAG_COMM_LINK_FAILURE, e.getDiagState());
        assertFalse(conn.isAlive());

        try (ServerSocket silent = new ServerSocket(0)) {
            PRConnection waiting = TestConnections.unestablished();
            e = assertThrows(ErrorException.class,
                    () -> waiting.establishConnection(TestConnections.settings(silent.getLocalPort()), 1));
            assertEquals(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, e.getDiagState());
            assertTrue(e.getMessage().contains("login timeout expired"), e.getMessage());
        }
    }
}
