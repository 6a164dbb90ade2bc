/*
 * Sets up plugin managers for nested Cordova web views that reuse the parent manager's plugin
 * instances instead of creating one set per web view. The four-argument constructor puts the
 * parent's instances into the superclass's private pluginMap by reflection, except for the
 * services listed in the PerWebViewPlugins preference, and installs a NestedCoreAndroid. The
 * three-argument constructor takes over the parent's whole plugin and entry maps. The overridden
 * entry points hold one static lock. Pause, resume, start, stop, destroy and reset go only to
 * plugins bound to this manager's web view, because shared plugins get those calls from the
 * parent's manager.
 */
package com.landalia;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ICordovaClientCertRequest;
import org.apache.cordova.ICordovaHttpAuthHandler;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;

public class NestedPluginManager extends PluginManager {

    /**
     * Static, so every nested manager locks on the same object; plugin instances reachable through
     * several managers are then never entered by two of them at once.
     */
    public static Object ThreadLock = new Object();

    // the web view whose own plugins get this manager's lifecycle calls
    private final CordovaWebView webView;

    public NestedPluginManager(CordovaWebView webView, CordovaInterface cordova, PluginManager pluginManager, CordovaPreferences prefs) {
        // Starting from the parent's entries makes this manager know exactly the same service
        // names as the parent.
        super(webView, cordova, pluginManager.getPluginEntries());
        this.webView = webView;

        LinkedHashMap<String, CordovaPlugin> mapPlugins;

        try {
            Field fieldPlugins = getClass().getSuperclass().getDeclaredField("pluginMap");
            fieldPlugins.setAccessible(true);
            mapPlugins = (LinkedHashMap<String, CordovaPlugin>) fieldPlugins.get(this);
        }
        catch (Exception ex) {
            // If the map can't be reached, no plugin is shared and the CoreAndroid entry below is
            // never added.
            return;
        }

        // The list is split on bare commas with no trimming, so "A, B" yields "A" and " B", and "
        // B" will not match a service named "B". With the default empty string the set holds only
        // "", so every plugin is shared.
        List<String> perWebViewPlugins = Arrays.asList(prefs.getString("PerWebViewPlugins", "").split(","));
        Set<String> setPerWebViewPlugins = new HashSet<>(perWebViewPlugins);

        //default is to initialize every plugin for every webview
        //instead only the plugins listed in 'PerWebViewPlugins' get their own instance
        //all other plugins are shared with the parent plugin manager...
        //they will be returned when asked to... but they have to be present in the nested webviews map...
        for (PluginEntry entry : getPluginEntries()) {
            // Example: with PerWebViewPlugins "A" and entries A and B, B is mapped to the parent's
            // instance and A is left for this manager to create.
            if (!setPerWebViewPlugins.contains(entry.service))
                mapPlugins.put(entry.service, pluginManager.getPlugin(entry.service));
        }

        //default for CoreAndroid is to initialize its stuff... and override onPause, onDestroy etc...
        //but our implementation is good enough to let the top level webview Plugins handle that...
        addService(new PluginEntry("CoreAndroid", new NestedCoreAndroid(cordova, webView)));
    }

    // take plugins initialized from pluginManager to share them amongst webviews
    public NestedPluginManager (CordovaWebView webView, CordovaInterface cordova, PluginManager pluginManager) {
        super(webView, cordova, pluginManager.getPluginEntries());
        this.webView = webView;

        try {
            Field fieldPlugins = PluginManager.class.getDeclaredField("pluginMap");
            fieldPlugins.setAccessible(true);
            // The parent's map object itself is stored, not a copy, so a plugin added through
            // either manager is visible to both.
            fieldPlugins.set(this, fieldPlugins.get(pluginManager));

            Field fieldEntryMap = PluginManager.class.getDeclaredField("entryMap");
            fieldEntryMap.setAccessible(true);
            fieldEntryMap.set(this, fieldEntryMap.get(pluginManager));

            Field fieldInitialized = PluginManager.class.getDeclaredField("isInitialized");
            fieldInitialized.setAccessible(true);
            // Marks this manager as initialized, like the parent whose plugins it now holds.
            fieldInitialized.set(this, true);

        }
        catch (Exception ex) {
        }
    }

    /**
     * The plugins that belong to this manager's web view. The ones shared with the parent get the
     * lifecycle calls from the parent's manager.
     */
    private List<CordovaPlugin> getOwnPlugins() {
        // A plugin counts as its own when its webView field is this manager's web view; shared
        // instances carry the parent's web view and are left out.
        List<CordovaPlugin> plugins = new ArrayList<>();
        try {
            Field fieldPlugins = PluginManager.class.getDeclaredField("pluginMap");
            fieldPlugins.setAccessible(true);
            for (CordovaPlugin plugin : ((Map<String, CordovaPlugin>) fieldPlugins.get(this)).values()) {
                // Null values are skipped, which covers a service for which the parent's getPlugin
                // returned null.
                if (plugin != null && plugin.webView == webView)
                    plugins.add(plugin);
            }
        }
        catch (ReflectiveOperationException ex) {
            // Reflection failure is rethrown, so lifecycle calls fail loudly instead of silently
            // reaching no plugin.
            throw new IllegalStateException(ex);
        }
        return plugins;
    }

    public Object postMessage(String id, Object data) {
        synchronized (ThreadLock) {
            return super.postMessage(id, data);
        }
    }

    @Override
    public CordovaPlugin getPlugin(String service) {
        synchronized (ThreadLock) {
            return super.getPlugin(service);
        }
    }


    public void addService(PluginEntry entry) {
        synchronized (ThreadLock) {
            super.addService(entry);
        }
    }

    public void onPause(boolean multitasking) {
        synchronized (ThreadLock) {
            // Example: a map of {A: own, B: parent's, CoreAndroid: NestedCoreAndroid} pauses A and
            // the NestedCoreAndroid only.
            for (CordovaPlugin plugin : getOwnPlugins())
                plugin.onPause(multitasking);
        }
    }

    public boolean onReceivedHttpAuthRequest(CordovaWebView webView, ICordovaHttpAuthHandler handler, String host, String realm) {
        synchronized (ThreadLock) {
                // Unlike the lifecycle calls, this is handed to the superclass without filtering
                // by web view.
                return super.onReceivedHttpAuthRequest(webView, handler, host, realm);
        }
    }

    public boolean onReceivedClientCertRequest(CordovaWebView webView, ICordovaClientCertRequest request) {
        synchronized (ThreadLock) {
            return super.onReceivedClientCertRequest(webView, request);
        }
    }

    public void onResume(boolean multitasking) {
        synchronized (ThreadLock) {
            for (CordovaPlugin plugin : getOwnPlugins())
                plugin.onResume(multitasking);
        }
    }

    public void onStart() {
        synchronized (ThreadLock) {
            for (CordovaPlugin plugin : getOwnPlugins())
                plugin.onStart();
        }
    }

    public void onStop() {
        synchronized (ThreadLock) {
            for (CordovaPlugin plugin : getOwnPlugins())
                plugin.onStop();
        }
    }

    public void onDestroy() {
        synchronized (ThreadLock) {
            for (CordovaPlugin plugin : getOwnPlugins())
                plugin.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        synchronized (ThreadLock) {
            // Not filtered to own plugins; the superclass handles the intent with the whole map.
            super.onNewIntent(intent);
        }
    }

    public boolean shouldAllowRequest(String url) {
        synchronized (ThreadLock) {
            return super.shouldAllowRequest(url);
        }
    }

    public boolean shouldAllowNavigation(String url) {
        synchronized (ThreadLock) {
            return super.shouldAllowNavigation(url);
        }
    }

    public boolean shouldAllowBridgeAccess(String url) {
        synchronized (ThreadLock) {
            return super.shouldAllowBridgeAccess(url);
        }
    }

    public Boolean shouldOpenExternalUrl(String url) {
        synchronized (ThreadLock) {
            return super.shouldOpenExternalUrl(url);
        }
    }

    public boolean onOverrideUrlLoading(String url) {
        synchronized (ThreadLock) {
            return super.onOverrideUrlLoading(url);
        }
    }

    public void onReset() {
        synchronized (ThreadLock) {
            // Reset follows the same web view filter as pause and resume.
            for (CordovaPlugin plugin : getOwnPlugins())
                plugin.onReset();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        synchronized (ThreadLock) {
            // Configuration changes go through the superclass unfiltered, under the shared lock.
            super.onConfigurationChanged(newConfig);
        }
    }

    public Bundle onSaveInstanceState() {
        synchronized (ThreadLock) {
            return super.onSaveInstanceState();
        }
    }

}
