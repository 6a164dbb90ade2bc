package com.landalia;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CoreAndroid;

public class NestedCoreAndroid extends CoreAndroid {

    public NestedCoreAndroid(CordovaInterface cordova, CordovaWebView webView) {
        this.webView = webView;
        initialize(cordova, webView);
    }

    @Override
    public void pluginInitialize() {
        //we don't want to setup hardwareBackbutton etc in nested webviews just on their parents
    }

    @Override
    public void onDestroy() {
        //stays with top webview
    }
}
