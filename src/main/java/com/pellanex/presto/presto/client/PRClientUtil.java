/*
 * Turns a connection's Settings into an OkHttp client and a base URL for the Presto REST
 * endpoints. getClient starts from one shared client and adds timeouts, TLS, an authentication
 * method, a proxy, and socket factory or DNS hooks built by reflection. For TLS, setUpSsl can
 * install a trust manager that also accepts a single self-signed certificate. Basic credentials go
 * on every request through an interceptor. Kerberos instead answers server challenges through an
 * Authenticator that builds a SPNEGO token, optionally after a JAAS login with a generated
 * Krb5LoginModule configuration. Setup failures become ErrorExceptions from PRDriver's messages.
 */
package com.pellanex.presto.presto.client;

import com.pellanex.presto.jdbc.common.CustomNetworkHooksSettings;
import com.pellanex.presto.jdbc.common.ProxySettings;
import com.pellanex.presto.presto.core.PRConnection;
import com.pellanex.presto.presto.core.PRDriver;
import com.pellanex.presto.presto.core.Settings;
import com.pellanex.presto.presto.exceptions.PRMessageKey;
import com.pellanex.presto.support.ILogger;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.ErrorException;
import okhttp3.*;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import javax.net.SocketFactory;
import javax.net.ssl.*;
import javax.security.auth.Subject;
import javax.security.auth.login.*;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Builds the HTTP client of a connection from its Settings. */
public final class PRClientUtil {
    /** Every client shares this one's connection pool. */
    private static final OkHttpClient s_baseClient = new OkHttpClient();

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private PRClientUtil() {
    }

    public static String getBaseUrl(Settings settings) {
        return (0 == settings.m_sslMode ? "http://" : "https://") + settings.m_host + ":" + settings.m_port;
    }

    /** A client with the connection's timeouts, TLS, authentication, proxy and network hooks. */
    public static OkHttpClient getClient(Settings settings) throws ErrorException {
        // The connect and read timeouts both use the login timeout in milliseconds, and OkHttp
        // treats 0 as no timeout.
        OkHttpClient.Builder builder = s_baseClient.newBuilder()
                .connectTimeout(settings.m_loginTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(settings.m_loginTimeout, TimeUnit.MILLISECONDS);
        if (0 != settings.m_sslMode) {
            setUpSsl(builder, settings);
        }
        // Basic authentication is sent preemptively: the interceptor puts the header on every
        // request, including the first POST, instead of waiting for a 401.
        if ("LDAP Authentication".equals(settings.m_authType)
                || "Password File Authentication".equals(settings.m_authType)) {
            // A null password becomes an empty string, so the encoded credentials are still
            // "user:".
            String credentials = Credentials.basic(settings.m_user, nonNull(settings.m_password));
            builder.addInterceptor(chain -> chain.proceed(
                    chain.request().newBuilder().header("Authorization", credentials).build()));
        } else if ("Kerberos Authentication".equals(settings.m_authType)) {
            // Kerberos works only in answer to a challenge: the authenticator runs after the
            // server replies 401. Any other auth type adds no credentials at all.
            builder.authenticator(kerberosAuthenticator(settings));
        }
        ProxySettings proxy = settings.m_proxySettings;
        // A SOCKS proxy type wins over the HTTP proxy flag and takes its host and port from the
        // Settings fields, not from ProxySettings.
        if (null != proxy && ProxySettings.ProxyType.DS_PT_SOCKS == proxy.m_proxyType) {
            builder.proxy(new Proxy(Proxy.Type.SOCKS,
                    new InetSocketAddress(settings.m_socksProxyHost, settings.m_socksProxyPort)));
        } else if (null != proxy && proxy.m_useProxy) {
            // createUnresolved leaves the proxy host name unresolved here, so it is looked up when
            // a connection is made.
            builder.proxy(new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(proxy.m_proxyHost, proxy.m_proxyPort)));
            if (null != proxy.m_proxyUid) {
                String credentials = Credentials.basic(proxy.m_proxyUid, nonNull(proxy.m_proxyPwd));
                // Returning null when the retried request already carries Proxy-Authorization
                // makes OkHttp give up after one refused attempt instead of resending the same
                // credentials again and again.
                builder.proxyAuthenticator((route, response) ->
                        null != response.request().header("Proxy-Authorization") ? null
                                : response.request().newBuilder().header("Proxy-Authorization", credentials).build());
            }
        }
        CustomNetworkHooksSettings hooks = settings.m_customNetworkHooksSettings;
        // Each hook is optional and independent of the other; a class that cannot be loaded or
        // built fails the whole client build through createHook.
        if (null != hooks && null != hooks.m_socketFactoryClass) {
            builder.socketFactory(createHook(hooks.m_socketFactoryClass, hooks.m_socketFactoryArg, SocketFactory.class));
        }
        if (null != hooks && null != hooks.m_dnsResolverClass) {
            builder.dns(createHook(hooks.m_dnsResolverClass, hooks.m_dnsResolverArg, Dns.class));
        }
        return builder.build();
    }

    /** Logs the outcome of connecting with the server's host, port and the user. */
    public static void logServerResponse(String outcome, PRConnection connection, Settings settings, ILogger log) {
        LogUtilities.logInfo("Connection to " + settings.m_host + ":" + settings.m_port + " as " + settings.m_user
                + ": " + outcome, log);
    }

    private static String nonNull(String value) {
        return null == value ? "" : value;
    }

    /** Trust (the trust store, else the JDK's default), the client certificate and the host name check. */
    private static void setUpSsl(OkHttpClient.Builder builder, Settings settings) throws ErrorException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(null == settings.m_sslTrustStorePath ? null
                    : loadStore(settings.m_sslTrustStorePath, settings.m_sslTrustStorePwd, settings.m_sslTrustStoreType));
            // Only the first trust manager is used; for the default PKIX algorithm it is an
            // X509TrustManager, which the sslSocketFactory overload needs.
            X509TrustManager trust = (X509TrustManager) tmf.getTrustManagers()[0];
            if (settings.m_allowSelfSigned) {
                // The wrapper keeps the normal checks for every chain except a valid single
                // self-signed certificate.
                trust = new SelfSignedTrustManager(trust);
            }
            KeyManager[] keys = null;
            if (null != settings.m_sslKeyStorePath) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The keystore password also unlocks the private keys, so the keys must share the
                // store's password.
                kmf.init(loadStore(settings.m_sslKeyStorePath, settings.m_sslKeyStorePwd, settings.m_sslKeyStoreType),
                        null == settings.m_sslKeyStorePwd ? null : settings.m_sslKeyStorePwd.toCharArray());
                keys = kmf.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys, new TrustManager[] { trust }, null);
            builder.sslSocketFactory(context.getSocketFactory(), trust);
        } catch (Exception e) {
            // Any failure, such as a missing file, a wrong password or a bad store type, becomes
            // SSL_SETUP_ERR; String.valueOf turns a null message into "null".
            throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.SSL_SETUP_ERR.name(),
                    String.valueOf(e.getMessage()));
        }
        if (settings.m_allowHostNameCNMismatch) {
            builder.hostnameVerifier((host, session) -> true);
        }
    }

    private static KeyStore loadStore(String path, String pwd, String type) throws Exception {
        // A null type uses the JDK default keystore type, and a null password loads the store
        // without checking its integrity.
        KeyStore store = KeyStore.getInstance(null == type ? KeyStore.getDefaultType() : type);
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, null == pwd ? null : pwd.toCharArray());
        }
        return store;
    }

    /** Accepts a chain of one certificate signed by its own key, else asks the normal trust manager. */
    private static final class SelfSignedTrustManager implements X509TrustManager {
        private final X509TrustManager m_delegate;

        SelfSignedTrustManager(X509TrustManager delegate) {
            m_delegate = delegate;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only a one-certificate chain is tried: it must be within its validity period and
            // verify against its own public key.
            if (null != chain && 1 == chain.length) {
                try {
                    chain[0].checkValidity();
                    chain[0].verify(chain[0].getPublicKey());
                    return;
                } catch (Exception e) {
                    // Not self-signed: the normal checks decide.
                }
            }
            m_delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            m_delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return m_delegate.getAcceptedIssuers();
        }
    }

    /**
     * Answers a "WWW-Authenticate: Negotiate" challenge with a SPNEGO token for KrbServiceName@host;
     * a failure is an IOException with the KERBEROS_ERR text, reported as SERVER_CONN_ERR.
     */
    private static Authenticator kerberosAuthenticator(Settings settings) {
        return (route, response) -> {
            Request request = response.request();
            // Matches any header starting with "Negotiate" in any case, such as "negotiate abc"; 9
            // is the length of "Negotiate".
            boolean negotiate = response.headers("WWW-Authenticate").stream()
                    .anyMatch(h -> h.regionMatches(true, 0, "Negotiate", 0, 9));
            // Returning null stops OkHttp from retrying. With no Negotiate challenge the server
            // wants another scheme. If an Authorization header is already present, the token was
            // refused once, and sending it again would loop.
            if (!negotiate || null != request.header("Authorization")) {
                return null;
            }
            try {
                if (null != settings.m_krbConfigFilePath) {
                    // A JVM-wide system property, so it applies to every Kerberos use in the
                    // process, not just this connection.
                    System.setProperty("java.security.krb5.conf", settings.m_krbConfigFilePath);
                }
                String host = request.url().host();
                if (!settings.m_disableKerberosRDNS) {
                    // Unless reverse lookup is disabled, the host from the URL is replaced by the
                    // canonical name DNS returns for it.
                    host = InetAddress.getByName(host).getCanonicalHostName();
                }
                // With service name presto and host coord, the host-based GSS name is
                // "presto@coord".
                String service = settings.m_kerberosServiceName + "@" + host;
                PrivilegedExceptionAction<byte[]> token = () -> {
                    GSSManager manager = GSSManager.getInstance();
                    GSSContext context = manager.createContext(
                            manager.createName(service, org.ietf.jgss.GSSName.NT_HOSTBASED_SERVICE),
                            new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
                    try {
                        context.requestCredDeleg(settings.m_credDelegation);
                        // An empty input token produces the first SPNEGO token; the context is
                        // disposed right after, because only this one token is sent.
                        return context.initSecContext(new byte[0], 0, 0);
                    } finally {
                        context.dispose();
                    }
                };
                byte[] bytes;
                // An explicit principal outside JAAS mode logs in with the generated configuration
                // and builds the token inside that Subject; otherwise GSS finds credentials
                // itself.
                if (null != settings.m_krbPricipal && !settings.m_jaasAuthType) {
                    LoginContext login = new LoginContext("PrestoKerberos", new Subject(), null,
                            krb5Configuration(settings));
                    login.login();
                    bytes = Subject.doAs(login.getSubject(), token);
                } else {
                    // The JVM's JAAS entry com.sun.security.jgss.krb5.initiate, else the default ticket cache.
                    System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
                    bytes = token.run();
                }
                return request.newBuilder()
                        .header("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(bytes)).build();
            } catch (Exception e) {
                // doAs wraps the action's exception in PrivilegedActionException, so one level of
                // getCause reaches the underlying Kerberos error.
                Throwable cause = null == e.getCause() ? e : e.getCause();
                // An OkHttp authenticator may only throw IOException, so the formatted message
                // travels inside one.
                throw new IOException(PRDriver.s_PRMessages.createGeneralException(
                        PRMessageKey.KERBEROS_ERR.name(), String.valueOf(cause.getMessage())).getMessage(), e);
            }
        };
    }

    private static Configuration krb5Configuration(Settings settings) {
        // doNotPrompt stops the module from asking for a password, and refreshKrb5Config rereads
        // the Kerberos config on each login, so a path set earlier in the authenticator takes
        // effect.
        Map<String, String> options = new HashMap<>(Map.of("principal", settings.m_krbPricipal, "doNotPrompt", "true",
                "isInitiator", "true", "refreshKrb5Config", "true"));
        if (null != settings.m_krbKeytabFilePath) {
            // A keytab is preferred; without one, the ticket cache at KrbCacheFilePath is used.
            options.putAll(Map.of("useKeyTab", "true", "keyTab", settings.m_krbKeytabFilePath));
        } else {
            options.putAll(Map.of("useTicketCache", "true", "ticketCache", settings.m_krbCacheFilePath));
        }
        // The configuration ignores the requested name and always returns the same single REQUIRED
        // Krb5LoginModule entry, so "PrestoKerberos" need not be defined anywhere else.
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
    }

    /** An instance of the named hook class, built with its String constructor when an argument is given. */
    private static <T> T createHook(String className, String arg, Class<T> type) throws ErrorException {
        try {
            // asSubclass throws ClassCastException for a class that is not the requested
            // SocketFactory or Dns type, and that is reported like any other load failure.
            Class<? extends T> cls = Class.forName(className).asSubclass(type);
            // Without an argument the no-argument constructor is used; otherwise the constructor
            // taking one String.
            return null == arg ? cls.getDeclaredConstructor().newInstance()
                    : cls.getDeclaredConstructor(String.class).newInstance(arg);
        } catch (Exception | LinkageError e) {
            // A constructor that throws arrives wrapped in InvocationTargetException, and its
            // cause is what gets reported.
            Throwable cause = null == e.getCause() ? e : e.getCause();
            throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.NETWORK_HOOK_ERR.name(),
                    className, String.valueOf(cause));
        }
    }
}
