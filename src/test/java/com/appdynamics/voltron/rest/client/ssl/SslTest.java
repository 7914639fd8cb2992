/*
 * Makes PKCS12 key and trust stores with keytool once per class, then starts HTTPS servers with
 * them on free local ports. The servers are called through a Feign client named "secure", with the
 * default client and with the Apache one. Each server answers /peer with the name of the
 * certificate the client presented, or "none", so a test sees whether the handshake worked and
 * which client key was used. api() varies the trust store, full chain validation and client
 * authentication, while the client key store stays the same. Refused handshakes surface as
 * RetryableException, and servers and the shared lifecycle are torn down after each test.
 */
package com.appdynamics.voltron.rest.client.ssl;

import com.appdynamics.voltron.AppLifecycleModule;
import com.appdynamics.voltron.rest.client.FeignClientBuilderModule;
import com.appdynamics.voltron.rest.client.FeignServiceFactory;
import com.appdynamics.voltron.rest.client.impl.apache.ApacheClientModule;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import feign.Client;
import feign.RetryableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * HTTPS against servers on 127.0.0.1 whose key and trust stores keytool makes for the test.
 */
public class SslTest {
    /**
     * Used for every store, every private key and every keytool call.
     */
    private static final String PASSWORD = "changeit";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Path("/")
    public interface PeerApi {
        @GET
        @Path("/peer")
        @Produces(MediaType.APPLICATION_JSON)
        Map<String, String> peer();
    }

    private final AppLifecycleModule lifecycle = new AppLifecycleModule();
    private final List<HttpsServer> servers = new ArrayList<>();

    /**
     * Maps a store name to a .p12 file in the temporary folder, so keytool, the servers and the
     * client settings all point at the same path.
     */
    private static String store(String name) {
        return new File(folder.getRoot(), name + ".p12").getAbsolutePath();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Runs the keytool of the running JVM, so the stores it writes are ones this JVM's
        // KeyStore can load.
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-storepass", PASSWORD, "-storetype", "PKCS12"));
        // Error output is merged into standard output and becomes the assertion message when
        // keytool exits with a nonzero code.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = com.google.common.io.ByteStreams.toByteArray(process.getInputStream());
        assertEquals(new String(output, Charsets.UTF_8), 0, process.waitFor());
    }

    /**
     * Generates an EC key pair under alias in the named store, then exports its certificate to
     * alias.cer, which trust() imports later; extra holds options such as the SAN and validity.
     */
    private static void keyPair(String storeName, String alias, String cn, String... extra) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-genkeypair", "-keystore", store(storeName), "-alias", alias,
                "-keyalg", "EC", "-dname", "CN=" + cn, "-keypass", PASSWORD));
        args.addAll(Arrays.asList(extra));
        keytool(args.toArray(new String[0]));
        File cert = new File(folder.getRoot(), alias + ".cer");
        keytool("-exportcert", "-keystore", store(storeName), "-alias", alias, "-file", cert.getAbsolutePath());
    }

    private static void trust(String storeName, String alias) throws Exception {
        keytool("-importcert", "-noprompt", "-keystore", store(storeName), "-alias", alias,
                "-file", new File(folder.getRoot(), alias + ".cer").getAbsolutePath());
    }

    @BeforeClass
    public static void makeStores() throws Exception {
        keyPair("server", "server", "localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
        // Starts three days ago and lasts one day, so it expired two days before the test runs
        // while still being in the trust store.
        keyPair("expired", "expired", "localhost", "-ext", "SAN=ip:127.0.0.1", "-startdate", "-3d", "-validity", "1");
        // The store file is named client but the alias is myorg.client, while api() asks for alias
        // client.
        keyPair("client", "myorg.client", "test-client");
        trust("trust", "server");
        trust("trust", "expired");
        // clienttrust holds only the client certificate: servers use it to verify clients, and as
        // a client trust store it lacks the server.
        trust("clienttrust", "myorg.client");
    }

    @After
    public void stop() {
        lifecycle.stop();
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store(name))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    /**
     * Starts an HTTPS server with the key from the named store, trusting only clienttrust;
     * needClientAuth makes it refuse handshakes without a client certificate. The server is
     * recorded for stop(), and its URL with the real port is returned.
     */
    private String serve(String keyStoreName, final boolean needClientAuth) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStoreName), PASSWORD.toCharArray());
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(load("clienttrust"));
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Starts from the context's default parameters so only the client authentication
                // setting changes.
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String peer;
                try {
                    // Throws when the client presented no certificate, which is reported as none.
                    peer = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
                } catch (SSLPeerUnverifiedException e) {
                    peer = "none";
                }
                byte[] reply = ("{\"peer\":\"" + peer + "\"}").getBytes(Charsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        servers.add(server);
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Builds a fresh injector with a "secure" client for url, using the given trust store, full
     * chain flag and client authentication flag. Key store, passwords and key alias are the same
     * for every call.
     */
    private PeerApi api(final String url, final boolean apache, final String trustStore, final boolean fullChain,
                        final boolean clientAuth) {
        Module client = new FeignClientBuilderModule("secure") {
            @Override
            protected void configureBaseUrl(LinkedBindingBuilder<String> bindBaseUrl) {
                bindBaseUrl.toInstance(url);
            }

            @Override
            protected Module buildClientImplModule(Key<Client> clientKey) {
                return apache ? new ApacheClientModule(clientKey) : super.buildClientImplModule(clientKey);
            }

            @Override
            protected Module buildSslModule(Key<Optional<javax.net.ssl.HostnameVerifier>> hostnameVerifierKey,
                                            Key<Optional<SSLContext>> sslContextKey) {
                return new FeignSslClientModule(hostnameVerifierKey, sslContextKey) {
                    @Override
                    protected void configureTrustStorePath(LinkedBindingBuilder<Optional<String>> bind) {
                        // Resolved inside the temporary folder, so trustStore must be one of the
                        // store names made in makeStores.
                        bind.toInstance(Optional.of(store(trustStore)));
                    }

                    @Override
                    protected void configureTrustStorePassword(LinkedBindingBuilder<Optional<String>> bind) {
                        bind.toInstance(Optional.of(PASSWORD));
                    }

                    @Override
                    protected void configureFullChainValidationEnabled(LinkedBindingBuilder<Boolean> bind) {
                        bind.toInstance(fullChain);
                    }

                    @Override
                    protected void configureClientAuthenticationEnabled(LinkedBindingBuilder<Boolean> bind) {
                        bind.toInstance(clientAuth);
                    }

                    @Override
                    protected void configureKeyStorePath(LinkedBindingBuilder<Optional<String>> bind) {
                        bind.toInstance(Optional.of(store("client")));
                    }

                    @Override
                    protected void configureKeyStorePassword(LinkedBindingBuilder<Optional<String>> bind) {
                        bind.toInstance(Optional.of(PASSWORD));
                    }

                    @Override
                    protected void configureKeyStorePrivateKeyPassword(LinkedBindingBuilder<Optional<String>> bind) {
                        bind.toInstance(Optional.of(PASSWORD));
                    }

                    @Override
                    protected void configureKeyStoreAlias(LinkedBindingBuilder<Optional<String>> bind) {
                        // The stored alias is myorg.client; the client authentication test expects
                        // this key to be presented even so.
                        bind.toInstance(Optional.of("client"));
                    }
                };
            }
        };
        return Guice.createInjector(lifecycle, client)
                .getInstance(Key.get(FeignServiceFactory.class, Names.named("secure"))).create(PeerApi.class);
    }

    /**
     * Any RetryableException counts as refused; Feign raises one for I/O failures such as a failed
     * handshake.
     */
    private static void assertRefused(PeerApi api) {
        try {
            api.peer();
            fail();
        } catch (RetryableException expected) {
        }
    }

    @Test
    public void trustStoreAndValidationRules() throws Exception {
        // Neither server asks for a client certificate, so a working call reports peer none.
        String server = serve("server", false);
        String expired = serve("expired", false);
        for (boolean apache : new boolean[]{false, true}) {
            assertEquals("none", api(server, apache, "trust", true, false).peer().get("peer"));
            // With full chain validation off, the trusted server is still accepted.
            assertEquals("none", api(server, apache, "trust", false, false).peer().get("peer"));
            // The server is not in this trust store: both full validation and expiry checks refuse it.
            assertRefused(api(server, apache, "clienttrust", true, false));
            assertRefused(api(server, apache, "clienttrust", false, false));
            // The expired certificate is in the trust store, yet it is refused even with full
            // chain validation off, so expiry is checked either way.
            assertRefused(api(expired, apache, "trust", false, false));
        }
    }

    @Test
    public void clientKeyIsChosenByItsAliasSuffix() throws Exception {
        String server = serve("server", true);
        for (boolean apache : new boolean[]{false, true}) {
            // The server requires a client certificate; with client authentication on, it sees the
            // CN that makeStores gave the client key.
            assertEquals("CN=test-client", api(server, apache, "trust", true, true).peer().get("peer"));
            // Without client authentication no certificate is sent, and the server's required
            // check fails the handshake.
            assertRefused(api(server, apache, "trust", true, false));
        }
    }
}
