/*
 * Handles WebView callbacks for a nested Cordova web view. After each finished page it reports the
 * URL of the page before it through sendWillNavigate. It answers HTTP auth requests from the
 * WebView's stored credentials, then from a static per-host table, and only then falls back to
 * Cordova's default handling.
 */
package com.landalia;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class NestedWebViewClient extends SystemWebViewClient {

    // used to send the onwillnavigate event
    private String previousUrl;

    // back reference to webview obj
    private NestedCordovaWebViewImpl webView;

    public NestedWebViewClient(SystemWebViewEngine parentEngine, NestedCordovaWebViewImpl webView) {
        super(parentEngine);
        this.webView = webView;

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Nothing is sent on the first load; loading X then Y sends X only when Y finishes.
        super.onPageFinished(view, url);

        // send on willnavigate
        if (previousUrl != null) {
            try {
                // Any exception is swallowed so previousUrl is still updated below.
                webView.sendWillNavigate(previousUrl, false);
            }
            catch (Exception ex) {

            }
        }
        previousUrl = url;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host, final String realm) {

        // Get the authentication token from the current cache
        if(handler.useHttpAuthUsernamePassword()) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if(credentials != null) {
                // The first element is used as the username and the second as the password.
                handler.proceed(credentials[0], credentials[1]);
                return;
            }
        }

        if (NestedCordovaWebViewImpl.basicAuthentication.get(host) != null) {
            String username = NestedCordovaWebViewImpl.basicAuthentication.get(host).username;
            String password = NestedCordovaWebViewImpl.basicAuthentication.get(host).password;

            // Storing the pair lets the next request for this host and realm be answered by the
            // branch above.
            view.setHttpAuthUsernamePassword(host, realm, username, password);
            handler.proceed(username, password);
            return;
        }

        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

}
