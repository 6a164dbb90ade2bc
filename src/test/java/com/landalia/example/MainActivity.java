package com.landalia.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The host example's activity, as cordova create makes it.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
