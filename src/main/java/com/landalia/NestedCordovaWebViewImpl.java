/*
 * Wraps a Cordova engine's view in a full-size FrameLayout. The layout passes touches it doesn't
 * capture on to the views below and paints a translucent black mask outside the nested view's
 * rect. The constructor builds that container. init then writes CordovaWebViewImpl's private
 * fields by reflection, so the plugin manager the caller passes is used as is. init also installs
 * clients that post title and progress messages to the parent's plugin manager and send downloads
 * to DownloadManager. setRect must run before the container is touched or drawn, since both read
 * rect. The download waiting for permission and the basic-auth map are static, so all instances
 * share them.
 */
package com.landalia;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cordova webview that lies over its parent's, inside a container that spans the root layout.
 */
public class NestedCordovaWebViewImpl extends CordovaWebViewImpl {

    // credentials for HTTP auth requests, by host
    public static HashMap<String, BasicAuthenticationEntry> basicAuthentication = new HashMap<>();

    // a download that waits for the storage permission
    private static Runnable pendingDownload;

    public int zIndex;

    /**
     * Receives the title and progress messages and the 'willnavigate' script.
     */
    private final CordovaWebView parentWebView;
    private final String name;
    private final FrameLayout container;
    /**
     * Kept as a field so handleDestroy can clear the load-timeout timer of the same client that
     * engine.init was given.
     */
    private final NestedEngineClient engineClient = new NestedEngineClient();

    /**
     * Read on every touch and draw of the container; null until setRect is called.
     */
    private NestedWebView.ViewRect rect;
    private boolean opaque;
    private boolean captureTouches;
    private boolean captureTouchesOutsideOfView;
    /**
     * Taken as a fraction from 0 to 1 of full black opacity; see dispatchDraw for the scaling.
     */
    private double maskOpacity;
    /**
     * A regex searched anywhere in the URL; null lets every URL through.
     */
    private String navigationFilter;
    /**
     * Applied only to the first URL the view loads, in loadUrlIntoView.
     */
    private String initialCookie;
    private boolean interceptHardwareBackButton;

    public NestedCordovaWebViewImpl(CordovaWebViewEngine engine, CordovaWebView parentWebView, String name) {
        super(engine);
        this.parentWebView = parentWebView;
        this.name = name;

        // The container spans the root layout, so it decides for the whole screen area whether a
        // touch stays here or falls through.
        this.container = new FrameLayout(engine.getView().getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // A touch that the view doesn't capture goes on to what lies below it.
                boolean inRect = event.getX() >= rect.left && event.getX() < rect.left + rect.width
                        && event.getY() >= rect.top && event.getY() < rect.top + rect.height;
                // Only ACTION_DOWN is tested, because returning false for it makes the parent drop
                // the rest of the gesture for this view. With rect (10, 20, 100, 50), x = 11 is
                // inside and x = 111 is outside, because the right edge at 110 is exclusive.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !(inRect ? captureTouches : captureTouchesOutsideOfView))
                    return false;

                super.dispatchTouchEvent(event);
                // Returns true whatever the children answered, so a captured gesture keeps coming
                // to this container.
                return true;
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // the mask covers what lies below, outside the view's rect
                canvas.save();
                // DIFFERENCE removes the rect from the clip, so the fill below covers only the
                // area around the view.
                canvas.clipRect(rect.left, rect.top, rect.left + rect.width, rect.top + rect.height, Region.Op.DIFFERENCE);
                // For example, 0.5 gives round(127.5) = 128 as the alpha of black.
                canvas.drawColor(Color.argb((int) Math.round(maskOpacity * 255), 0, 0, 0));
                canvas.restore();
                // The children are drawn after the mask, so the web view sits on top of it.
                super.dispatchDraw(canvas);
            }
        };
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.container.addView(engine.getView());
    }

    /**
     * What CordovaWebViewImpl.init does, but with the given plugin manager, and without its init(),
     * which would pause, destroy and drop the plugins shared with the parent.
     */
    public void init(CordovaInterface cordova, PluginManager pluginManager, CordovaPreferences preferences) {
        // Each nested view gets its own resource API and message queue, but they are built on the
        // shared plugin manager.
        CordovaResourceApi resourceApi = new CordovaResourceApi(getContext(), pluginManager);
        NativeToJsMessageQueue nativeToJsMessageQueue = new NativeToJsMessageQueue();
        // The order gives bridge mode 0 to NoOp, where replies wait in the queue to be polled, and
        // mode 1 to loadUrl.
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.NoOpBridgeMode());
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.LoadUrlBridgeMode(engine, cordova));

        try {
            // The field names must match CordovaWebViewImpl's private fields; any mismatch
            // surfaces as an IllegalStateException here.
            getField(CordovaWebViewImpl.class, "cordova").set(this, cordova);
            getField(CordovaWebViewImpl.class, "preferences").set(this, preferences);
            getField(CordovaWebViewImpl.class, "pluginManager").set(this, pluginManager);
            getField(CordovaWebViewImpl.class, "resourceApi").set(this, resourceApi);
            getField(CordovaWebViewImpl.class, "nativeToJsMessageQueue").set(this, nativeToJsMessageQueue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        // engine.init installs its own clients, so the replacements below must come after it.
        engine.init(this, cordova, engineClient, resourceApi, pluginManager, nativeToJsMessageQueue);

        // Assumes the engine is a SystemWebViewEngine; any other engine fails this cast.
        SystemWebViewEngine systemEngine = (SystemWebViewEngine) engine;
        WebView webView = (WebView) getView();
        webView.setWebViewClient(new NestedWebViewClient(systemEngine, this));
        webView.setWebChromeClient(new SystemWebChromeClient(systemEngine) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Posts this view as the message data, so the parent's handlers can tell which
                // nested view changed. The title itself is not passed.
                parentWebView.getPluginManager().postMessage("NestedWebViewTitleChanged", NestedCordovaWebViewImpl.this);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                parentWebView.getPluginManager().postMessage("NestedWebViewProgressChanged", NestedCordovaWebViewImpl.this);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadFile(cordova, url, contentDisposition, mimetype);
            }
        });
    }

    private static Field getField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public String getName() {
        return name;
    }

    public CordovaWebView getParentWebView() {
        return parentWebView;
    }

    public View getContainer() {
        return container;
    }

    public NestedWebView.ViewRect getRect() {
        return rect;
    }

    /**
     * The margins place the web view at (left, top) inside the container. invalidate redraws the
     * mask around the new hole.
     */
    public void setRect(NestedWebView.ViewRect rect) {
        this.rect = rect;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width, rect.height);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        getView().setLayoutParams(params);
        container.invalidate();
    }

    public boolean getOpaque() {
        return opaque;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
        // The transparent background lets the mask and the views below show through the nested
        // page.
        getView().setBackgroundColor(opaque ? Color.WHITE : Color.TRANSPARENT);
    }

    public boolean getFocusable() {
        return getView().isFocusable();
    }

    /**
     * Both calls are needed, so the view can take focus with and without touch mode.
     */
    public void setFocusable(boolean focusable) {
        getView().setFocusable(focusable);
        getView().setFocusableInTouchMode(focusable);
    }

    public boolean getOverscroll() {
        // Any mode other than NEVER counts as on, including ALWAYS.
        return getView().getOverScrollMode() != View.OVER_SCROLL_NEVER;
    }

    public void setOverscroll(boolean overscroll) {
        getView().setOverScrollMode(overscroll ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
    }

    public boolean getCaptureTouches() {
        return captureTouches;
    }

    public void setCaptureTouches(boolean captureTouches) {
        this.captureTouches = captureTouches;
    }

    public boolean getCaptureTouchesOutsideOfView() {
        return captureTouchesOutsideOfView;
    }

    public void setCaptureTouchesOutsideOfView(boolean captureTouchesOutsideOfView) {
        this.captureTouchesOutsideOfView = captureTouchesOutsideOfView;
    }

    public double getMaskOpacity() {
        return maskOpacity;
    }

    public void setMaskOpacity(double maskOpacity) {
        this.maskOpacity = maskOpacity;
        container.invalidate();
    }

    public String getNavigationFilter() {
        return navigationFilter;
    }

    public void setNavigationFilter(String navigationFilter) {
        this.navigationFilter = navigationFilter;
    }

    public String getInitialCookie() {
        return initialCookie;
    }

    public void setInitialCookie(String initialCookie) {
        this.initialCookie = initialCookie;
    }

    public boolean getInterceptHardwareBackButton() {
        return interceptHardwareBackButton;
    }

    public void setInterceptHardwareBackButton(boolean interceptHardwareBackButton) {
        this.interceptHardwareBackButton = interceptHardwareBackButton;
        // This takes effect for the current page. NestedEngineClient applies it again on each page
        // start.
        setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, interceptHardwareBackButton);
    }

    /**
     * Fires 'willnavigate' in the parent's page, unless the URL doesn't match the navigation filter.
     */
    public void sendWillNavigate(String url, boolean history) throws JSONException {
        // The pattern is compiled on each call, and find() matches any substring; for example,
        // "other" lets ".../other.html" through.
        if (navigationFilter != null && !Pattern.compile(navigationFilter).matcher(url).find())
            return;

        JSONObject detail = new JSONObject();
        detail.put("url", url);
        detail.put("history", history);
        ((WebView) parentWebView.getView()).evaluateJavascript(NestedWebView.createEventScript("willnavigate", detail.toString(), this), null);
    }

    @Override
    public void loadUrlIntoView(String url, boolean recreatePlugins) {
        // getUrl() is null only before the first load, so the cookie is set once, for the first
        // URL.
        if (initialCookie != null && getUrl() == null)
            CookieManager.getInstance().setCookie(url, initialCookie);

        // never re-creates the plugins: the map holds the parent's shared plugins
        super.loadUrlIntoView(url, false);
    }

    /**
     * Destroys the engine, without the about:blank load whose finish would end the activity.
     */
    @Override
    public void handleDestroy() {
        // Skips the about:blank load that the superclass would start, because its page finish
        // would end the activity.
        engineClient.clearLoadTimeoutTimer();
        getPluginManager().onDestroy();
        engine.destroy();
    }

    private class NestedEngineClient extends EngineClient {
        @Override
        public void onPageStarted(String newUrl) {
            super.onPageStarted(newUrl);
            // Binds the back key again on every page start, so interception holds on each page the
            // view shows.
            setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, interceptHardwareBackButton);
        }
    }

    //
    // Downloads
    //

    private void downloadFile(CordovaInterface cordova, String url, String contentDisposition, String mimetype) {
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        // Sends the page's cookies with the request, so downloads tied to a session reach the same
        // session.
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
        // The file name comes from the Content-Disposition header when it has one; for example,
        // filename="report.pdf" saves as Download/report.pdf.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
        final DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // Stored in a static field, so a later download that starts before the permission answer
        // replaces this one.
        pendingDownload = () -> downloadManager.enqueue(request);
        if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionGrantedDownloadFile();
        else
            cordova.requestPermission(getPluginManager().getPlugin("NestedWebView"), 10111, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs the waiting download at most once and then clears it; with nothing waiting, it does
     * nothing.
     */
    public static void permissionGrantedDownloadFile() {
        if (pendingDownload != null) {
            pendingDownload.run();
            pendingDownload = null;
        }
    }

    //
    // HTTP basic authentication
    //

    public static class BasicAuthenticationEntry {
        public String username;
        public String password;
    }

    /**
     * Keyed by host; a second entry for the same host replaces the first.
     */
    public static void addBasicAuthenticationEntry(String host, String username, String password) {
        BasicAuthenticationEntry entry = new BasicAuthenticationEntry();
        entry.username = username;
        entry.password = password;
        basicAuthentication.put(host, entry);
    }
}
