package com.pellanex.presto.presto.client;

import com.pellanex.presto.TestConnections;
import com.pellanex.presto.support.exceptions.ErrorException;
import com.sun.net.httpserver.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import prestostub.PrestoStandIn;

import okhttp3.Dns;

import javax.net.SocketFactory;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The transport settings, each through establishConnection against the Presto stand-in.
 */
class PRClientUtilTest {
    private static final String PW = "changeit";
    @TempDir
    static Path s_dir;
    private static String s_server, s_trust, s_client, s_clientTrust;

    @BeforeAll
    static void makeStores() throws Exception {
        for (String a : new String[] {"srv", "cli"}) {
            keytool("-genkeypair", "-alias", a, "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-keystore", a + ".p12");
            keytool("-exportcert", "-alias", a, "-keystore", a + ".p12", "-file", a + ".cer");
            // Each <alias>-trust.p12 trusts only that alias's certificate. srv-trust lets the
            // driver trust the server, and cli-trust lets the server trust the client.
            keytool("-importcert", "-noprompt", "-alias", a, "-file", a + ".cer", "-keystore", a + "-trust.p12");
        }
        s_server = s_dir.resolve("srv.p12").toString();
        s_client = s_dir.resolve("cli.p12").toString();
        s_trust = s_dir.resolve("srv-trust.p12").toString();
        s_clientTrust = s_dir.resolve("cli-trust.p12").toString();
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("keytool", "-storetype", "PKCS12", "-storepass", PW));
        cmd.addAll(List.of(args));
        // Runs keytool from the PATH inside the temporary directory, with the PKCS12 store type
        // and the shared password, so relative file names land there. A non-zero exit code fails
        // the test.
        assertEquals(0, new ProcessBuilder(cmd).directory(s_dir.toFile()).inheritIO().start().waitFor());
    }

    private static void with(Consumer<PrestoStandIn.Options> options, Consumer<Integer> body) throws Exception {
        PrestoStandIn.Options o = new PrestoStandIn.Options();
        options.accept(o);
        PrestoStandIn s = PrestoStandIn.start(o);
        try {
            body.accept(s.getPort());
        } finally {
            // The server stops even when the body throws, so a failing case leaves no server
            // running.
            s.stop();
        }
    }

    private static void ok(int port, String... kv) {
        try {
            TestConnections.dsi(port, kv).disconnect();
        } catch (Exception e) {
            // Consumer bodies cannot throw checked exceptions, so a failed connection is rethrown
            // as an AssertionError.
            throw new AssertionError(e);
        }
    }

    private static String fails(String key, int port, String... kv) {
        ErrorException e = assertThrows(ErrorException.class, () -> TestConnections.dsi(port, kv));
        // Compares the message key rather than the formatted text, and shows the formatted message
        // on a mismatch. The return value lets a caller check the text as well.
        assertEquals(key, e.getMessageKeyOrText(), e.getMessage());
        return e.getMessage();
    }

    @Test
    void ssl() throws Exception {
        with(o -> { o.keyStorePath = s_server; o.keyStorePwd = PW; }, p -> {
            ok(p, "SSL", "1", "SSLTrustStorePath", s_trust, "SSLTrustStorePwd", PW);
            // With no trust store, the self-signed server certificate is not trusted.
            fails("SERVER_CONN_ERR", p, "SSL", "1");
            fails("SERVER_CONN_ERR", p, "Host", "127.0.0.1", "SSL", "1", "SSLTrustStorePath", s_trust,
                    "SSLTrustStorePwd", PW);
            // The two relaxations together succeed without a trust store and with the mismatched
            // host.
            ok(p, "Host", "127.0.0.1", "SSL", "1", "AllowSelfSignedServerCert", "1", "AllowHostNameCNMismatch", "1");
        });
    }

    @Test
    void clientCertificate() throws Exception {
        // The server is given the client trust store, and the test expects a connection that
        // offers no client certificate to fail.
        with(o -> { o.keyStorePath = s_server; o.keyStorePwd = PW; o.trustStorePath = s_clientTrust;
                o.trustStorePwd = PW; }, p -> {
            fails("SERVER_CONN_ERR", p, "SSL", "1", "SSLTrustStorePath", s_trust, "SSLTrustStorePwd", PW);
            ok(p, "SSL", "1", "SSLTrustStorePath", s_trust, "SSLTrustStorePwd", PW, "SSLKeyStorePath", s_client,
                    "SSLKeyStorePwd", PW);
        });
    }

    @Test
    void basicAuthentication() throws Exception {
        // The file holds one user:password pair, which ok then logs in with. A wrong PWD must give
        // AUTHENTICATION_ERR.
        Path users = Files.writeString(s_dir.resolve("users"), "alice:secret\n");
        with(o -> o.passwordFile = users.toString(), p -> {
            ok(p, "AuthenticationType", "LDAP Authentication", "UID", "alice", "PWD", "secret");
            fails("AUTHENTICATION_ERR", p, "AuthenticationType", "LDAP Authentication", "UID", "alice", "PWD", "x");
        });
    }

    @Test
    void httpProxy() throws Exception {
        with(o -> o.proxyCredentials = "pu:pp", p -> {
            ok(p, "UseProxy", "1", "ProxyHost", "localhost", "ProxyPort", "" + p, "ProxyUid", "pu", "ProxyPwd", "pp");
            fails("AUTHENTICATION_ERR", p, "UseProxy", "1", "ProxyHost", "localhost", "ProxyPort", "" + p,
                    "ProxyUid", "pu", "ProxyPwd", "wrong");
        });
    }

    @Test
    void networkHooks() throws Exception {
        // The driver builds each hook from its class name and passes the matching Arg string to
        // the hook's public String constructor. Afterwards both counters must be above zero and
        // both arguments must have been kept.
        with(o -> { }, p -> ok(p, "SocketFactory", CountingSocketFactory.class.getName(), "SocketFactoryArg", "sf",
                "DnsResolver", CountingDns.class.getName(), "DnsResolverArg", "dns"));
        assertTrue(CountingSocketFactory.s_count.get() > 0 && CountingDns.s_count.get() > 0);
        assertEquals("sf dns", CountingSocketFactory.s_arg + " " + CountingDns.s_arg);
    }

    @Test
    void errors() throws Exception {
        int closed;
        // Binding port 0 and then closing the socket yields a port that was free a moment ago,
        // used as a target where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The connection goes through a SOCKS proxy on the closed port, so it fails at the proxy
        // whatever is on 8080.
        fails("SERVER_CONN_ERR", 8080, "ProxyType", "SOCKS", "ProxyHost", "localhost", "ProxyPort", "" + closed);
        // A resolver class that cannot be loaded fails while the hooks are built, with
        // NETWORK_HOOK_ERR.
        fails("NETWORK_HOOK_ERR", closed, "DnsResolver", "no.such.Dns");
        // A trust store path that does not exist fails while SSL is set up, before any connection
        // is made.
        fails("SSL_SETUP_ERR", closed, "SSL", "1", "SSLTrustStorePath", s_dir.resolve("none").toString());
        // Kerberos: a server answering "401 WWW-Authenticate: Negotiate"; without a KDC the GSS-API fails.
        HttpsServer h = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        KeyManagerFactory k = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // KeyStore.getInstance(File, char[]) detects the store type from the file and loads it
        // with the password.
        k.init(KeyStore.getInstance(new File(s_server), PW.toCharArray()), PW.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        // Only key managers are given, so this server presents the srv certificate, which s_trust
        // trusts.
        c.init(k.getKeyManagers(), null, null);
        h.setHttpsConfigurator(new HttpsConfigurator(c));
        h.createContext("/", x -> {
            x.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
            // A length of -1 sends the 401 with no body, and the Negotiate header asks the client
            // for Kerberos.
            x.sendResponseHeaders(401, -1);
            x.close();
        });
        h.start();
        try {
            // The failure must be SERVER_CONN_ERR, and its text must mention Kerberos. The
            // principal and the missing keytab give the GSS-API nothing to log in with.
            assertTrue(fails("SERVER_CONN_ERR", h.getAddress().getPort(), "AuthenticationType", "Kerberos Authentication",
                    "SSLTrustStorePath", s_trust, "SSLTrustStorePwd", PW, "KerberosPrincipal", "u@EXAMPLE.COM",
                    "KrbKeytabFilePath", s_dir.resolve("none").toString()).contains("Kerberos"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges to finish.
            h.stop(0);
        }
    }

    /**
     * A SocketFactory hook that counts the sockets OkHttp asks for and keeps its argument.
     */
    public static class CountingSocketFactory extends SocketFactory {
        /**
         * These fields are static so the test can read counts and arguments from instances that
         * the driver creates. Nothing resets them, so counts accumulate across runs in one JVM.
         */
        static final AtomicInteger s_count = new AtomicInteger();
        static volatile String s_arg;

        public CountingSocketFactory(String arg) {
            // Each construction overwrites s_arg, so it holds the argument of the latest instance.
            s_arg = arg;
        }

        @Override
        public Socket createSocket() {
            // Only this no-argument overload counts. The connecting overloads below pass through
            // uncounted, so the count rises only when unconnected sockets are requested.
            s_count.incrementAndGet();
            return new Socket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return new Socket(host, port, local, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return new Socket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return new Socket(host, port, local, localPort);
        }
    }

    /**
     * A Dns hook that counts the look-ups and keeps its argument.
     */
    public static class CountingDns implements Dns {
        static final AtomicInteger s_count = new AtomicInteger();
        static volatile String s_arg;

        public CountingDns(String arg) {
            s_arg = arg;
        }

        @Override
        public List<InetAddress> lookup(String host) throws UnknownHostException {
            s_count.incrementAndGet();
            // Delegates to Dns.SYSTEM, so every look-up returns the system resolver's answer.
            return Dns.SYSTEM.lookup(host);
        }
    }
}
