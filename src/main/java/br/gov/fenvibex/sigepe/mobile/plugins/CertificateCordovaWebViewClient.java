/*
 * Accepts pages whose TLS certificate the WebView rejected, but only for error kinds other than
 * host-name or date problems, and only when the certificate chains to CA certificates loaded from
 * app assets when the class loads. When that stored set does not validate the certificate, a
 * worker thread connects to the page's scheme-and-authority origin with a trust manager that
 * checks nothing, reads the chain the server sends, and, if that chain plus the stored set
 * validates the server's leaf, adds the chain's other non-self-signed certificates to the shared
 * set. The trusted set and the record of origins already fetched are static, shared by every
 * instance and thread. A JavaScript bridge lets page script trigger the page-finished callback on
 * the UI thread.
 */
package br.gov.fenvibex.sigepe.mobile.plugins;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CertificateCordovaWebViewClient extends SystemWebViewClient {

    /**
     * Milliseconds the SSL callback waits for the chain fetch; after that it answers with what it
     * has, while the fetch may still finish and add certificates that help a later error.
     */
    private static final long JOIN_TIMEOUT = 3000L;
    private final static String TAG = "CertificateClient";

    // Usado apenas para obter a cadeia do servidor; a cadeia é validada depois contra TRUSTED_CERTS.
    private final static TrustManager[] OPEN_TRUST_MANAGER = new TrustManager[]{
            new X509TrustManager() {

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                // Accepts every chain without checking, so the handshake completes even for a
                // certificate the platform would reject.
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
            }
    };

    //Certificados confiáveis, incluindo os obtidos em tempo de execução
    private static volatile Set<X509Certificate> TRUSTED_CERTS = Collections.synchronizedSet(new HashSet<X509Certificate>());

    //Conjunto de URLs já verificados: para evitar acessar o servidor múltiplas vezes durante a mesma sessão.
    private static Set<String> VERIFIED_URLS = Collections.synchronizedSet(new HashSet<String>());

    //Referência ao Cordova para mexermos na thread principal em alguns casos
    private CordovaInterface cordova;

    /**
     * Registers the bridge on the engine's view so page script can call onLoad to report that
     * loading finished.
     */
    public CertificateCordovaWebViewClient(SystemWebViewEngine parentEngine, CordovaInterface cordova) {
        super(parentEngine);
        this.cordova = cordova;
        ((SystemWebView) parentEngine.getView()).addJavascriptInterface(new JsInterface(), "SigepeListener");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (validateCertificate(error)) {
            handler.proceed();
        } else {
            // Falls back to the superclass handling when the certificate cannot be validated here.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Null or any host-name or date error returns false, so an expired certificate from a trusted
     * CA is still rejected; other error kinds, such as an untrusted issuer, go on to chain
     * checking.
     */
    public static boolean validateCertificate(SslError error) {
        if (error == null
                || error.hasError(SslError.SSL_IDMISMATCH)
                || error.hasError(SslError.SSL_EXPIRED)
                || error.hasError(SslError.SSL_NOTYETVALID)
                || error.hasError(SslError.SSL_DATE_INVALID)) {
            return false;
        }
        return isValidCertificate(getX509CertificateFromError(error), error.getUrl());
    }

    /**
     * Checks the stored set first; on a miss, fetches the origin's chain unless VERIFIED_URLS
     * already holds that origin, then checks again. The caller blocks for up to JOIN_TIMEOUT.
     */
    public static boolean isValidCertificate(X509Certificate certificate, String connURL) {
        if (certificate == null) {
            return false;
        } else if (isValidCertificate(certificate, TRUSTED_CERTS)) {
            return true;
        }
        String baseUrl = getBaseUrl(connURL);
        if (baseUrl != null && !VERIFIED_URLS.contains(baseUrl)) {
            final UpdateCertChainThread updateCertChainThread = new UpdateCertChainThread(baseUrl);
            updateCertChainThread.start();
            try {
                // join returns after the timeout even if the thread is still running; if the flag
                // has not been set by then, this call returns false.
                updateCertChainThread.join(JOIN_TIMEOUT);
                if(updateCertChainThread.trustedCertsUpdated) {
                    if (isValidCertificate(certificate, TRUSTED_CERTS)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(CertificateCordovaWebViewClient.class.getName(), "", e);
            }
        }
        return false;
    }

    private static String getBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            URL tempURL = new URL(url);
            if (tempURL.getAuthority() != null && !tempURL.getAuthority().isEmpty()) {
                // The extra 3 characters of capacity hold the "://" separator.
                StringBuilder strBuilder = new StringBuilder(tempURL.getProtocol().length() + tempURL.getAuthority().length() + 3);
                strBuilder.append(tempURL.getProtocol()).append("://").append(tempURL.getAuthority());
                return strBuilder.toString();
            }
        } catch (MalformedURLException e) {
        }
        return url;
    }

    /**
     * A null result from the verifier, or any exception while building the path, counts as not
     * valid. Also called with a per-connection HashSet, where the lock is just that set's own
     * monitor.
     */
    private static boolean isValidCertificate(X509Certificate cert, Collection<X509Certificate> trustedCerts) {
        try {
            // TRUSTED_CERTS is a synchronized set: it is walked only while holding its lock.
            synchronized (trustedCerts) {
                return CertificateVerifier.verifyCertificate(cert, trustedCerts) != null;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Recovers a full X509Certificate from the platform SslCertificate by reading the encoded
     * bytes its saved-state Bundle holds under x509-certificate; returns null when the bytes are
     * absent or do not parse.
     */
    public static X509Certificate getX509CertificateFromError(SslError sslError) {
        Bundle bundle = SslCertificate.saveState(sslError.getCertificate());
        byte[] xCertBytes = bundle.getByteArray("x509-certificate");
        X509Certificate x509Cert = null;
        if (xCertBytes != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(xCertBytes));
            } catch (CertificateException e) {
            }
        }
        return x509Cert;
    }

    /**
     * Loads one certificate from a classpath resource path and throws if it cannot be read or
     * parsed.
     */
    public static X509Certificate readCertificate(String certPath) throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException {
        InputStream in = null;
        try {
            in = CertificateCordovaWebViewClient.class.getResourceAsStream(certPath);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(in);
        } finally {
            try{in.close();}catch (Exception e){}
        }
    }

    //Certificados embarcados no aplicativo; os demais são obtidos do servidor quando necessário
    static {
        // Runs once when the class initializes. The loads share one try, so the first failure
        // skips every later certificate in the list and leaves only the earlier ones trusted.
        try {
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraRaizBrasileirav2"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraSERPROv3"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoradoSERPROFinalv4"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraRaizBrasileirav5"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraSERPRORFBSSL"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraReceitaV3"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraSERPROFinalSSL-ICP"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraSERPROv4"));
            TRUSTED_CERTS.add(readCertificate("/assets/AutoridadeCertificadoraSERPROFinalv5"));
        } catch (Exception e) {
            Log.e(TAG, "Erro carregando os certificados aceitos.", e);
        }
    }

    /**
     * Runs the chain fetch off the calling thread so the caller can bound its wait with join; the
     * outcome is read from trustedCertsUpdated afterwards.
     */
    private static class UpdateCertChainThread extends Thread {

        private String url;
        private boolean trustedCertsUpdated;

        private UpdateCertChainThread(String url) {
            this.url = url;
        }

        public void run() {
            try {
                // Stays false on any exception, such as a failed connection.
                trustedCertsUpdated = verifyNewChain(url);
            } catch (Exception e) {
                Log.e(getClass().getName(), "", e);
            }
        }

        /**
         * Returns true only when the server's leaf validates against the chain's intermediates
         * plus the stored set, and in that case stores them all in TRUSTED_CERTS.
         */
        private static boolean verifyNewChain(String url) throws IOException, GeneralSecurityException {
            // Pega a cadeia de certificados do servidor
            Certificate[] certChain = getServerCertificates(url);

            // Recorded as soon as a chain was read, whatever the outcome below, so a server whose
            // chain fails is not contacted again for this origin.
            CertificateCordovaWebViewClient.VERIFIED_URLS.add(url);

            X509Certificate serverCert = null;
            Set<X509Certificate> trustedCertsConnection = new HashSet<X509Certificate>(certChain.length + TRUSTED_CERTS.size());

            // Percorre a cadeia e separa o certificado do servidor dos outros certificados usados na cadeia.
            for (Certificate cert : certChain) {
                if (cert instanceof X509Certificate) {
                    X509Certificate x509cert = (X509Certificate) cert;
                    // Self-signed roots sent by the server are dropped, so an anchor can only come
                    // from the stored set. The first non-self-signed certificate is taken as the
                    // leaf, relying on leaf-first order: the chain [leaf, intermediate, root]
                    // gives leaf as serverCert and the intermediate as the only extra.
                    if (!CertificateVerifier.isSelfSigned(x509cert)) {
                        if (serverCert == null) {
                            serverCert = x509cert;
                        } else {
                            trustedCertsConnection.add(x509cert);
                        }
                    }
                }
            }
            // A chain holding only self-signed certificates, or none at all, gives no leaf and
            // fails.
            if (serverCert == null) {
                return false;
            }

            /**
             * Adiciona os certificados confiaveis default
             * Valida o certificado recebido
             * Salva a cadeia de certificados para uso.
             */
            synchronized (TRUSTED_CERTS) {
                trustedCertsConnection.addAll(TRUSTED_CERTS);
            }

            // If the server adds nothing beyond TRUSTED_CERTS, the earlier check against that same
            // set has already failed, so revalidating is skipped. TRUSTED_CERTS.equals holds its lock.
            if(!TRUSTED_CERTS.equals(trustedCertsConnection)) {
                // Validates against the per-connection set, so certificates reach TRUSTED_CERTS
                // only after they complete a path.
                if (isValidCertificate(serverCert, trustedCertsConnection)) {
                    CertificateCordovaWebViewClient.TRUSTED_CERTS.addAll(trustedCertsConnection);
                    return true;
                }
            }
            return false;
        }

        /**
         * Each call opens a new connection with its own TLS context; the socket factory is set on
         * this connection only, leaving the default one untouched. A non-https URL fails the cast
         * and throws ClassCastException.
         */
        private static Certificate[] getServerCertificates(String url) throws IOException, GeneralSecurityException {
            //Abrimos conexão aceitando qualquer cadeia, só para lê-la
            URL urlApp = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) urlApp.openConnection();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, OPEN_TRUST_MANAGER, null);
            con.setSSLSocketFactory(sc.getSocketFactory());
            // The connect timeout is far longer than JOIN_TIMEOUT, so the waiting caller may give
            // up while this still runs and later updates the set.
            con.setConnectTimeout(30000);
            con.setReadTimeout(5000);

            //Connect, without caring too much.
            try {
                con.connect();

                // Reads the peer chain after the handshake; the finally block disconnects whether
                // or not this succeeds.
                return con.getServerCertificates();
            } finally {
                con.disconnect();
            }
        }
    }


    /**
     * Its JavascriptInterface methods are callable from page script through the bridge, and such
     * calls arrive on a background thread rather than the UI thread.
     */
    public class JsInterface {
        @JavascriptInterface
        public void onLoad(String url) {
            // A null from script becomes an empty string before it is passed on.
            if (url == null) {
                url = "";
            }
            onLoadComplete(url);
        }
    }

    /**
     * Posts to the UI thread, where WebView work must happen, and replays onPageFinished with the
     * URL that script supplied.
     */
    private void onLoadComplete(final String url) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemWebView webView = (SystemWebView) parentEngine.getView();

                CertificateCordovaWebViewClient.this.onPageFinished(webView, url);
            }
        });
    }
}
