/*
 * Cordova plugin that, on initialization, moves to the UI thread to clear the WebView cache and
 * install the certificate-checking client, and lets other plugins validate an SslError through the
 * validate-cert message.
 */
package br.gov.fenvibex.sigepe.mobile.plugins;

import android.net.http.SslError;
import android.util.Log;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CertificatePlugin extends CordovaPlugin {

    private static final String LOG_TAG = "CertificatePlugin";

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        try {
            // Failures inside the posted task are logged there, since they happen after this
            // method has returned.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        SystemWebView webView = (SystemWebView) CertificatePlugin.this.webView.getView();
                        CertificateCordovaWebViewClient client = new CertificateCordovaWebViewClient((SystemWebViewEngine) CertificatePlugin.this.webView.getEngine(), CertificatePlugin.this.cordova);
                        CertificatePlugin.this.webView.clearCache();
                        webView.setWebViewClient(client);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Got unkown error during setting webview in activity", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Got unkown error during passing to UI Thread", e);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Any other id returns null; data that is not an SslError throws ClassCastException.
        if ("validate-cert".equals(id)) {
            return CertificateCordovaWebViewClient.validateCertificate((SslError)data);
        }
        return null;
    }
}
