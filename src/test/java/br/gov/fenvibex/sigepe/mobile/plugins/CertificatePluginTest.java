/*
 * Runs the certificate plugin inside a Cordova web view that is rebuilt from plugin.xml under
 * Robolectric before every test. The tests check that the plugin installs its web view client and
 * JavaScript listener, and which SSL errors it accepts or refuses. They also cover how it learns a
 * chain from a local TLS server, which it reads once and then closes, its answer to
 * "validate-cert" messages, and how page-load signals from worker threads reach plugins on the UI
 * thread. Small helpers turn certificate resources and PKCS12 stores into SslError objects and
 * local HTTPS servers that count their connections.
 */
package br.gov.fenvibex.sigepe.mobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Xml;
import android.webkit.SslErrorHandler;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileReader;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs the plugin in Cordova's own classes, started from plugin.xml as an app would start it.
 * "AC Prodemge BR" is a real CA certificate issued by the bundled root v5; the test class path puts
 * a test root of its own under the name of the bundled root v2 for the server tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificatePluginTest {

    /**
     * Opens every PKCS12 test store and also initialises the server key manager, so the stores and
     * the key manager must share it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Holds one "id=data" entry for each message Cordova delivers, in arrival order; the page-load
     * test searches it.
     */
    private final List<String> messages = new ArrayList<String>();
    /**
     * Rebuilt by startCordova before each test, so no test sees another's web view.
     */
    private CordovaWebViewImpl webView;
    private SystemWebView view;

    @Before
    public void startCordova() throws Exception {
        // Robolectric puts its own provider first before each test; restore the order the app sets.
        Security.removeProvider("SC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        // setup() drives the activity through create, start and resume, so Cordova gets a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records each message and then delegates, so normal Cordova handling still runs.
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity) {
            @Override
            public Object onMessage(String id, Object data) {
                messages.add(id + "=" + data);
                return super.onMessage(id, data);
            }
        };
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the tests must run from the project
        // root or FileReader throws.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        // init loads the plugin entries from plugin.xml, which is when the plugin gets the chance
        // to replace the client that startInstallsClientAndListener looks for.
        webView.init(cordova, config.getPluginEntries(), config.getPreferences());
        // The cast assumes the preferences select the system WebView engine.
        view = (SystemWebView) webView.getView();
    }

    @Test
    public void startInstallsClientAndListener() {
        assertTrue(view.getWebViewClient() instanceof CertificateCordovaWebViewClient);
        assertTrue(shadowOf(view).getJavascriptInterface("SigepeListener")
                instanceof CertificateCordovaWebViewClient.JsInterface);
    }

    @Test
    public void sslErrorProceedsOnlyForBundledChain() throws Exception {
        final List<String> answers = new ArrayList<String>();
        // Records each call in order, so the assertion below needs exactly one answer per error:
        // proceed for the first, cancel for the second.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        view.getWebViewClient().onReceivedSslError(view, handler, error(cert("prodemge.der"), null));
        view.getWebViewClient().onReceivedSslError(view, handler, error(cert("otherroot.der"), null));
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }

    @Test
    public void hostAndDateErrorsAreRefused() throws Exception {
        assertFalse(CertificateCordovaWebViewClient.validateCertificate(null));
        // Each host or date kind is added to an error whose certificate is otherwise accepted,
        // showing that a trusted chain does not override these kinds.
        for (int kind : new int[]{SslError.SSL_IDMISMATCH, SslError.SSL_EXPIRED,
                SslError.SSL_NOTYETVALID, SslError.SSL_DATE_INVALID}) {
            SslError error = error(cert("prodemge.der"), null);
            error.addError(kind);
            assertFalse("kind " + kind, CertificateCordovaWebViewClient.validateCertificate(error));
        }
    }

    @Test
    public void learnsChainFromServerWhoseIntermediateIsTrusted() throws Exception {
        X509Certificate secondLeaf = cert("leaf2.der");
        // No url is given, so there is no server to fetch from and the unknown leaf fails at
        // first.
        assertFalse(CertificateCordovaWebViewClient.validateCertificate(error(secondLeaf, null)));

        // The server presents the leaf.p12 chain, whose intermediate leads to the test root on the
        // class path.
        KeyStore keys = keyStore("leaf.p12");
        AtomicInteger reads = new AtomicInteger();
        HttpsServer server = serve(keys, reads);
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/page";
            // Passing a url lets the client connect to the server and read the chain it presents.
            assertTrue(CertificateCordovaWebViewClient.validateCertificate(
                    error((X509Certificate) keys.getCertificate("leaf"), url)));
        } finally {
            server.stop(0);
        }
        // Exactly one connection shows the chain was fetched once.
        assertEquals(1, reads.get());
        // The same leaf that failed at the start now passes with no url, so the intermediate read
        // from the server stays available to later calls.
        assertTrue(CertificateCordovaWebViewClient.validateCertificate(error(secondLeaf, null)));
    }

    @Test
    public void serverChainToNoTrustedRootIsReadOnceAndRefused() throws Exception {
        KeyStore keys = keyStore("otherleaf.p12");
        AtomicInteger reads = new AtomicInteger();
        HttpsServer server = serve(keys, reads);
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort();
            // Both calls target the same host and port with different paths; a read count of one
            // means the second refusal made no new connection.
            SslError error = error((X509Certificate) keys.getCertificate("otherleaf"), url + "/a");
            assertFalse(CertificateCordovaWebViewClient.validateCertificate(error));
            error = error((X509Certificate) keys.getCertificate("otherleaf"), url + "/b");
            assertFalse(CertificateCordovaWebViewClient.validateCertificate(error));
        } finally {
            server.stop(0);
        }
        assertEquals(1, reads.get());
    }

    @Test
    public void serverChainReadClosesItsConnection() throws Exception {
        KeyStore keys = keyStore("otherleaf.p12");
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client. A plain
        // SSL server socket lets the test see the raw connection.
        SSLServerSocket server = (SSLServerSocket) serverContext(keys).getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final SslError error = error((X509Certificate) keys.getCertificate("otherleaf"),
                "https://127.0.0.1:" + server.getLocalPort());
        // Validation runs on its own thread because accept blocks until the client connects.
        Thread check = new Thread(new Runnable() {
            public void run() {
                CertificateCordovaWebViewClient.validateCertificate(error);
            }
        });
        check.start();
        try (Socket connection = server.accept()) {
            // A 2000 ms timeout makes a client that never closes fail the test with
            // SocketTimeoutException instead of hanging it.
            connection.setSoTimeout(2000);
            // Reading -1 means the client closed the connection after it had read the chain.
            assertEquals(-1, connection.getInputStream().read());
        } finally {
            server.close();
            // Joining after close makes sure the validation thread has finished before the next
            // test.
            check.join();
        }
    }

    @Test
    public void validateCertMessageAnswersFromPlugin() throws Exception {
        // Asserts TRUE for a bundled chain, FALSE for an untrusted one, and null for any other
        // message id.
        assertEquals(Boolean.TRUE, webView.getPluginManager().postMessage("validate-cert", error(cert("prodemge.der"), null)));
        assertEquals(Boolean.FALSE, webView.getPluginManager().postMessage("validate-cert", error(cert("otherroot.der"), null)));
        assertNull(webView.getPluginManager().postMessage("other", error(cert("prodemge.der"), null)));
    }

    @Test
    public void pageLoadSignalReachesPluginsOnUiThread() throws Exception {
        final CertificateCordovaWebViewClient.JsInterface listener =
                (CertificateCordovaWebViewClient.JsInterface) shadowOf(view).getJavascriptInterface("SigepeListener");
        // onLoad runs on a worker thread; the message is still missing until the main looper
        // idles, so it must be posted to the UI thread.
        onLoadOffUiThread(listener, "about:page");
        assertFalse(messages.contains("onPageFinished=about:page"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.contains("onPageFinished=about:page"));
        view.getWebViewClient().onPageStarted(view, "https://example.invalid/", null);
        // After a page start, a null url still yields an onPageFinished message, and its data must
        // print as empty rather than as "null".
        onLoadOffUiThread(listener, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.contains("onPageFinished="));
    }

    @Test
    public void verifierNeedsSelfSignedAnchor() throws Exception {
        X509Certificate root = CertificateCordovaWebViewClient.readCertificate("/assets/AutoridadeCertificadoraRaizBrasileirav2");
        // Index 1 of the stored chain is the intermediate that sits between the leaf and the test
        // root.
        X509Certificate intermediate = (X509Certificate) keyStore("leaf.p12").getCertificateChain("leaf")[1];
        X509Certificate leaf = cert("leaf2.der");
        assertNotNull(CertificateVerifier.verifyCertificate(leaf, Arrays.asList(root, intermediate)));
        // Without a self-signed anchor the path is refused even though the intermediate is
        // present.
        assertNull(CertificateVerifier.verifyCertificate(leaf, Arrays.asList(intermediate)));
        // An unrelated root does not anchor the intermediate, so verification fails.
        assertNull(CertificateVerifier.verifyCertificate(leaf, Arrays.asList(cert("otherroot.der"), intermediate)));
        assertTrue(CertificateVerifier.isSelfSigned(root));
        assertFalse(CertificateVerifier.isSelfSigned(intermediate));
    }

    @Test
    public void bundledCertificatesAreTheNamedCas() throws Exception {
        // The bundled root v2 is shadowed by the test root on the test class path.
        String[][] bundled = {
                {"AutoridadeCertificadoraSERPROv3", "Autoridade Certificadora SERPRO v3"},
                {"AutoridadeCertificadoradoSERPROFinalv4", "Autoridade Certificadora do SERPRO Final v4"},
                {"AutoridadeCertificadoraRaizBrasileirav5", "Autoridade Certificadora Raiz Brasileira v5"},
                {"AutoridadeCertificadoraSERPRORFBSSL", "Autoridade Certificadora do SERPRORFB SSL"},
                {"AutoridadeCertificadoraReceitaV3", "AC Secretaria da Receita Federal do Brasil v3"},
                {"AutoridadeCertificadoraSERPROFinalSSL-ICP", "Autoridade Certificadora do SERPRO Final SSL"},
                {"AutoridadeCertificadoraSERPROv4", "Autoridade Certificadora SERPRO v4"},
                {"AutoridadeCertificadoraSERPROFinalv5", "Autoridade Certificadora do SERPRO Final v5"},
        };
        // The comma after the expected CN stops a name that is only a prefix of a longer CN from
        // passing.
        for (String[] ca : bundled) {
            X509Certificate cert = CertificateCordovaWebViewClient.readCertificate("/assets/" + ca[0]);
            assertTrue(ca[0], cert.getSubjectX500Principal().getName().startsWith("CN=" + ca[1] + ","));
        }
    }

    /**
     * Calls onLoad on a new thread and joins it, so the call has returned before the caller checks
     * the messages.
     */
    private void onLoadOffUiThread(final CertificateCordovaWebViewClient.JsInterface listener, final String url)
            throws InterruptedException {
        Thread page = new Thread(new Runnable() {
            public void run() {
                listener.onLoad(url);
            }
        });
        page.start();
        page.join();
    }

    /**
     * Every error starts as SSL_UNTRUSTED; without a url the validator has no server to read a
     * chain from.
     */
    private static SslError error(X509Certificate cert, String url) {
        SslCertificate certificate = new SslCertificate(cert);
        return url == null ? new SslError(SslError.SSL_UNTRUSTED, certificate)
                : new SslError(SslError.SSL_UNTRUSTED, certificate, url);
    }

    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = CertificatePluginTest.class.getResourceAsStream("/certs/" + name)) {
            // Naming the "SUN" provider keeps parsing in the JDK implementation instead of the
            // provider placed first in setUp.
            return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
        }
    }

    private static KeyStore keyStore(String name) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = CertificatePluginTest.class.getResourceAsStream("/certs/" + name)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /**
     * A TLS server on 127.0.0.1 that sends the key store's chain and counts the connections. The test
     * keys are EC: with SpongyCastle first, the JDK server's RSA-PSS signature fails.
     */
    private static HttpsServer serve(KeyStore keys, final AtomicInteger connections) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext(keys)) {
            @Override
            public void configure(HttpsParameters params) {
                // configure is called once for each incoming HTTPS connection, so the counter
                // counts TLS connections.
                connections.incrementAndGet();
                super.configure(params);
            }
        });
        server.start();
        return server;
    }

    private static SSLContext serverContext(KeyStore keys) throws Exception {
        // The JDK key manager and JSSE provider are named explicitly so the server does not use
        // the provider placed first.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        // Null trust managers and a null SecureRandom select the defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }
}
