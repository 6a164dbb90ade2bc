/*
 * Robolectric tests that start the example MainActivity and reach its main CordovaWebView and the
 * NestedWebView plugin through private fields. The tests then act as the pages would: each call
 * goes through a view's CordovaBridge with jsExec, and the encoded replies are read back by
 * polling. Because exec passes the action as the callback id, replies read like "S01 open sOK".
 * Here S or F is success or failure, the next digit is the keep-callback flag, and the remaining
 * digits are the status. The payload starts with s, n, t, f or N for a string, number, true, false
 * or null. Each test gets a fresh activity and closes it again in stopHost.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.landalia.example.MainActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the host example and plays the pages' part, calling the plugin through each view's bridge
 * as cordova.js does.
 */
@RunWith(RobolectricTestRunner.class)
public class NestedWebViewTest {
    /**
     * Loaded into every view opened through open(), replacing any URL in the given params.
     */
    private static final String PAGE = "file:///android_asset/www/nested.html";
    /**
     * Used as a second page, to simulate navigation and page starts.
     */
    private static final String OTHER_PAGE = "file:///android_asset/www/other.html";

    private ActivityController<MainActivity> host;
    private CordovaWebView mainView;
    private NestedWebView plugin;

    @Before
    public void startHost() throws Exception {
        host = Robolectric.buildActivity(MainActivity.class).setup();
        // appView is private in CordovaActivity, so it is read by reflection.
        mainView = (CordovaWebView) field(CordovaActivity.class, "appView").get(host.get());
        plugin = (NestedWebView) mainView.getPluginManager().getPlugin("NestedWebView");
    }

    @After
    public void stopHost() {
        host.pause().stop().destroy();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static CordovaBridge bridge(CordovaWebView view) throws Exception {
        // The bridge is private in SystemWebViewEngine; it is the same object the page's prompt
        // calls reach.
        return (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(view.getEngine());
    }

    /** What the view's page gets back: Cordova's encoded messages, such as "S01 get {...}". */
    private static String poll(CordovaWebView view) throws Exception {
        // Idles the main looper first, so posted work has queued its replies before the poll.
        shadowOf(Looper.getMainLooper()).idle();
        CordovaBridge bridge = bridge(view);
        // Asks for a fresh bridge secret and then polls with it. "gap_init:0" also selects bridge
        // mode 0, where replies stay queued until polled.
        return bridge.promptOnJsPrompt(view.getUrl(), "", "gap_poll:" + bridge.promptOnJsPrompt(view.getUrl(), "", "gap_init:0"));
    }

    private static String exec(CordovaWebView view, String service, String action, Object... args) throws Exception {
        CordovaBridge bridge = bridge(view);
        String secret = bridge.promptOnJsPrompt(view.getUrl(), "", "gap_init:0");
        // The action doubles as the callback id, which is why each reply carries the action's
        // name.
        bridge.jsExec(Integer.parseInt(secret), service, action, action, new JSONArray(args).toString());
        return poll(view);
    }

    private static String call(CordovaWebView view, String action, Object... args) throws Exception {
        return exec(view, "NestedWebView", action, args);
    }

    private static JSONObject rect(int left, int top, int width, int height) throws Exception {
        return new JSONObject().put("left", left).put("top", top).put("width", width).put("height", height);
    }

    private NestedCordovaWebViewImpl open(String name, JSONObject params) throws Exception {
        // Always sets PAGE and rect (10, 20, 100, 50) over the given params and expects an OK
        // reply before returning the view.
        assertTrue(call(mainView, "open", name, params.put("url", PAGE).put("rect", rect(10, 20, 100, 50))).contains("S01 open sOK"));
        return nested(name);
    }

    private NestedCordovaWebViewImpl nested(String name) throws Exception {
        // The plugin keeps its views in a private map of entries, each holding the view in a
        // webView field. A closed name yields null.
        Object data = ((Map<?, ?>) field(NestedWebView.class, "webViews").get(plugin)).get(name);
        return data == null ? null : (NestedCordovaWebViewImpl) field(data.getClass(), "webView").get(data);
    }

    private static ShadowWebView shadow(CordovaWebView view) {
        return shadowOf((WebView) view.getView());
    }

    @Test
    public void hostStartsWithPluginLoaded() {
        assertTrue(mainView.getPluginManager() instanceof NestedPluginManager);
        ViewGroup content = host.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof RelativeLayout);
        // The main web view lives in a RelativeLayout, the content view's first child, which also
        // holds the nested containers.
        assertSame(content.getChildAt(0), mainView.getView().getParent());
    }

    @Test
    public void openUpdateGetAndClose() throws Exception {
        JSONObject params = new JSONObject().put("url", "https://example.com/nested").put("rect", rect(10, 20, 100, 50))
                .put("hidden", true).put("navigationFilter", "example").put("initialCookie", "session=42")
                .put("focusable", false).put("overscroll", false).put("opaque", false).put("captureTouches", false)
                .put("captureTouchesOutsideView", true).put("zIndex", 3).put("maskOpacity", 0.5)
                .put("interceptHardwareBackButton", true);
        assertTrue(call(mainView, "open", "a", params).contains("S01 open sOK"));
        // The cookie is set because the view had no URL yet when it loaded its first page.
        assertEquals("session=42", CookieManager.getInstance().getCookie("https://example.com/nested"));

        String got = call(mainView, "get", "a");
        // The reply is "S01 get {...}", so the JSON starts at the first brace.
        JSONObject view = new JSONObject(got.substring(got.indexOf('{')));
        for (String key : Arrays.asList("url", "rect", "hidden", "navigationFilter", "initialCookie", "focusable", "overscroll", "opaque",
                "captureTouches", "captureTouchesOutsideView", "zIndex", "maskOpacity", "interceptHardwareBackButton"))
            assertEquals(key, params.get(key).toString(), view.get(key).toString());
        // hidden maps to INVISIBLE on the container, not to GONE.
        assertEquals(View.INVISIBLE, nested("a").getContainer().getVisibility());

        // a new URL leaves the shared plugins alone, so the view stays known
        assertTrue(call(mainView, "update", "a", new JSONObject().put("url", PAGE).put("hidden", false)
                .put("navigationFilter", JSONObject.NULL).put("opaque", true).put("rect", rect(0, 0, 30, 40))).contains("S01 update sOK"));
        got = call(mainView, "get", "a");
        view = new JSONObject(got.substring(got.indexOf('{')));
        assertEquals(PAGE, view.getString("url"));
        assertEquals(rect(0, 0, 30, 40).toString(), view.getJSONObject("rect").toString());
        assertFalse(view.getBoolean("hidden"));
        assertTrue(view.getBoolean("opaque"));
        // Sending JSON null clears the filter, and get reports it as null again.
        assertTrue(view.isNull("navigationFilter"));

        assertTrue(call(mainView, "close", "a").contains("S01 close sOK"));
        assertTrue(call(mainView, "get", "a").contains("F09 get sERR_VIEW_MISSING"));
        assertNull(nested("a"));
        // Opening the same name again must work once the view is closed.
        open("a", new JSONObject());
    }

    @Test
    public void errorsComeBackAsWorded() throws Exception {
        open("a", new JSONObject());
        assertTrue(call(mainView, "open", "a", new JSONObject().put("url", PAGE).put("rect", rect(0, 0, 1, 1))).contains("F09 open sERR_VIEW_EXISTS"));
        // zIndex is fixed once a view is open; an update that names it fails.
        assertTrue(call(mainView, "update", "a", new JSONObject().put("zIndex", 1)).contains("sERR_ZINDEX_CHANGE_NOT_SUPPORTED"));
        for (String action : Arrays.asList("update", "close", "get", "dispatchEvent", "evaluateJavascript", "reload", "goBack", "goForward",
                "canGoBack", "canGoForward", "requestFocus", "onTitleChanged", "onLoadProgressChanged"))
            assertTrue(action, call(mainView, action, "missing", new JSONObject()).contains("F09 " + action + " sERR_VIEW_MISSING"));
        // The main view has no parent, so dispatching upward from it fails with status 9.
        assertTrue(call(mainView, "dispatchEventOnParent", "ping", null).contains("F09 dispatchEventOnParent sERR_NO_PARENT"));
    }

    @Test
    public void zIndexOrdersTheNestedViews() throws Exception {
        View top = open("top", new JSONObject().put("zIndex", 2)).getContainer();
        View low = open("low", new JSONObject().put("zIndex", 1)).getContainer();
        View base = open("base", new JSONObject()).getContainer();
        View middle = open("middle", new JSONObject().put("zIndex", 1)).getContainer();

        ViewGroup rootLayout = (ViewGroup) top.getParent();
        View[] children = new View[rootLayout.getChildCount()];
        for (int i = 0; i < children.length; i++)
            children[i] = rootLayout.getChildAt(i);
        // The order runs main view first, then ascending zIndex. base has no zIndex and goes below
        // 1. Of the two with zIndex 1, low was opened first and stays below middle.
        assertEquals(Arrays.asList(mainView.getView(), base, low, middle, top), Arrays.asList(children));
    }

    private static boolean touch(View container, NestedWebView.ViewRect rect, boolean inside) {
        // With rect (10, 20, 100, 50), the inside touch is at (11, 21) and the outside one at
        // (111, 21), just past the exclusive right edge at 110.
        float x = inside ? rect.left + 1 : rect.left + rect.width + 1;
        return container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, rect.top + 1, 0));
    }

    @Test
    public void touchesGoThroughUnlessCaptured() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject().put("captureTouches", false).put("captureTouchesOutsideView", true));
        // false means the container refused the gesture, so it goes on to the views below.
        assertFalse(touch(view.getContainer(), view.getRect(), true));
        assertTrue(touch(view.getContainer(), view.getRect(), false));

        call(mainView, "update", "a", new JSONObject().put("captureTouches", true).put("captureTouchesOutsideView", false));
        assertTrue(touch(view.getContainer(), view.getRect(), true));
        assertFalse(touch(view.getContainer(), view.getRect(), false));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void maskCoversWhatLiesOutsideTheView() throws Exception {
        View container = open("a", new JSONObject().put("maskOpacity", 0.5).put("opaque", false)).getContainer();
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 300, 300);
        container.draw(new Canvas(bitmap));
        // Pixel (5, 5) lies outside the rect, so it gets the mask: 0.5 gives alpha 128 over black.
        assertEquals(Color.argb(128, 0, 0, 0), bitmap.getPixel(5, 5));
        // Pixel (50, 40) lies inside the rect, where the mask is clipped out and the non-opaque
        // view's background is transparent.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 40));
    }

    @Test
    public void hardwareBackButtonFiresBackbuttonWhileIntercepted() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject().put("interceptHardwareBackButton", true));
        WebView webView = (WebView) view.getView();

        // on every page that the view shows
        shadowOf(webView).getWebViewClient().onPageStarted(webView, OTHER_PAGE, null);
        // Subscribes the nested page to CoreAndroid's channel, the one that carries the backbutton
        // event.
        exec(view, "CoreAndroid", "messageChannel");
        // true means the key was consumed rather than passed on to the activity.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // S11 keeps the callback alive, so the channel can deliver more events.
        assertTrue(poll(view).contains("S11 messageChannel {\"action\":\"backbutton\"}"));

        call(mainView, "update", "a", new JSONObject().put("interceptHardwareBackButton", false));
        // After the update the key is no longer bound, so the view doesn't consume it.
        assertFalse(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void eventsPassBetweenViews() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject().put("navigationFilter", "^https:"));

        call(mainView, "dispatchEvent", "a", "hello", new JSONObject().put("x", 1));
        // The source is null because the main view sent the event.
        assertTrue(shadow(view).getLastEvaluatedJavascript().endsWith("createSourcedEvent('hello', {\"x\":1}, null));"));
        // The OK reply waits for the script's completion callback.
        shadow(view).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(poll(mainView).contains("S01 dispatchEvent sOK"));

        call(view, "dispatchEventOnParent", "up", null);
        assertTrue(shadow(mainView).getLastEvaluatedJavascript().endsWith("createSourcedEvent('up', {}, 'a'));"));
        call(view, "dispatchEvent", null, "main", null);
        // With a null target name, dispatchEvent from a nested view goes to its parent, with the
        // sender's name 'a' as the source.
        assertTrue(shadow(mainView).getLastEvaluatedJavascript().endsWith("createSourcedEvent('main', {}, 'a'));"));

        // 'willnavigate' tells the parent of the page left, when the filter lets it through
        WebView webView = (WebView) view.getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, PAGE);
        client.onPageFinished(webView, OTHER_PAGE);
        // The filter "^https:" doesn't match the file URLs, so no 'willnavigate' is sent and the
        // last script is still the 'main' event.
        assertTrue(shadow(mainView).getLastEvaluatedJavascript().contains("'main'"));
        call(mainView, "update", "a", new JSONObject().put("navigationFilter", "other"));
        client.onPageFinished(webView, PAGE);
        String js = shadow(mainView).getLastEvaluatedJavascript();
        // With filter "other", finishing PAGE reports the page left behind, other.html, and
        // history false because this is not a back or forward step.
        assertTrue(js, js.contains("createSourcedEvent('willnavigate', {\"url\":\"") && js.contains("other.html\",\"history\":false}, 'a'));"));
    }

    @Test
    public void evaluateJavascriptHandsBackTypedResults() throws Exception {
        // Each pair maps a raw JavaScript result to its reply payload. Numbers come back as Java
        // doubles, so 10000000000 reads n1.0E10. Objects and arrays come back as JSON text.
        String[][] results = {{"\"text\"", "stext"}, {"42", "n42"}, {"1.5", "n1.5"}, {"true", "t"},
                {"{\"a\":1}", "{\"a\":1}"}, {"[1,2]", "[1,2]"}, {"null", "N"}, {"10000000000", "n1.0E10"}, {"1e+21", "n1.0E21"}};
        for (String[] result : results) {
            call(mainView, "evaluateJavascript", null, "compute()");
            assertEquals("compute()", shadow(mainView).getLastEvaluatedJavascript());
            shadow(mainView).getLastEvaluatedJavascriptCallback().onReceiveValue(result[0]);
            assertTrue(result[0], poll(mainView).endsWith("S01 evaluateJavascript " + result[1]));
        }
    }

    @Test
    public void historySkipsRemovedEntries() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject());
        ShadowWebView history = shadow(view);
        history.pushEntryToHistory("file:///one.html");
        // The fragment marks this entry as removed, the same mark removeCurrentLocationFromHistory
        // writes.
        history.pushEntryToHistory("file:///two.html#nestedwebview-historyremoved");
        history.pushEntryToHistory("file:///three.html");

        call(mainView, "removeCurrentLocationFromHistory", "a");
        // The current entry is marked in place by replaceState, not deleted.
        assertEquals("window.history.replaceState({}, '', '#nestedwebview-historyremoved');", history.getLastEvaluatedJavascript());

        assertTrue(call(mainView, "canGoBack", "a").contains("S01 canGoBack t"));
        call(mainView, "goBack", "a");
        // From three.html, the marked two.html is stepped over, which takes two goBack calls to
        // land on one.html.
        assertEquals(2, history.getGoBackInvocations());
        // The navigation is reported with history true, because it came from a back step.
        assertTrue(shadow(mainView).getLastEvaluatedJavascript().contains("one.html\",\"history\":true}, 'a'"));
        // one.html is the first entry, so no way back is left.
        assertTrue(call(mainView, "canGoBack", "a").contains("S01 canGoBack f"));
        assertTrue(call(mainView, "canGoForward", "a").contains("S01 canGoForward t"));
        call(mainView, "goForward", "a");
        // Going forward from one.html also steps over the marked entry, again taking two calls.
        assertEquals(2, history.getGoForwardInvocations());
        assertTrue(call(mainView, "canGoForward", "a").contains("S01 canGoForward f"));

        call(mainView, "reload", "a");
        assertEquals(1, history.getReloadInvocations());
    }

    @Test
    public void requestFocusAnswersWithTheWebViewsResult() throws Exception {
        open("a", new JSONObject());
        // Robolectric's WebView leaves focus to a provider that always refuses it
        assertTrue(call(mainView, "requestFocus", "a").contains("S01 requestFocus f"));
    }

    @Test
    public void titleAndProgressAreToldNowAndOnChange() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject());
        WebView webView = (WebView) view.getView();
        // On subscribing, the current title is told at once, with the callback kept. The reply
        // carries the page URL.
        assertTrue(call(mainView, "onTitleChanged", "a").contains("S11 onTitleChanged s" + PAGE));
        // Progress is reported as a number, and it is 0.0 at this point.
        assertTrue(call(mainView, "onLoadProgressChanged", "a").contains("S11 onLoadProgressChanged n0.0"));

        view.loadUrl(OTHER_PAGE);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Other");
        assertTrue(poll(mainView).contains("S11 onTitleChanged s" + OTHER_PAGE));
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        // onProgressChanged posts only the view, not newProgress, so the reply doesn't carry the
        // 50 passed here.
        assertTrue(poll(mainView).contains("S11 onLoadProgressChanged n0.0"));
    }

    @Test
    public void addToNavigationWhiteListAllowsNavigation() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject());
        // The nested view shares the main view's plugins, so a whitelist change made through the
        // main view also applies to it.
        assertFalse(view.getPluginManager().shouldAllowNavigation("https://example.com/page"));
        assertTrue(call(mainView, "addToNavigationWhiteList", "https://example.com/*").contains("S01 addToNavigationWhiteList sOK"));
        assertTrue(mainView.getPluginManager().shouldAllowNavigation("https://example.com/page"));
        assertTrue(view.getPluginManager().shouldAllowNavigation("https://example.com/page"));
    }

    private static class RecordingAuthHandler extends HttpAuthHandler {
        String credentials;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // Returning false means the client can't reuse stored credentials, so it must call
            // proceed with the entry from the map.
            return false;
        }

        @Override
        public void proceed(String username, String password) {
            credentials = username + ":" + password;
        }
    }

    @Test
    public void basicAuthenticationAnswersNestedAndMainViews() throws Exception {
        call(mainView, "addToBasicAuthenticationList", "auth.example.com", "user", "secret");
        // The static map is consulted by both the nested view's client and the main view's client.
        for (CordovaWebView view : Arrays.asList(open("a", new JSONObject()), mainView)) {
            RecordingAuthHandler handler = new RecordingAuthHandler();
            WebView webView = (WebView) view.getView();
            shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "auth.example.com", "realm");
            assertEquals("user:secret", handler.credentials);
        }
    }

    @Test
    public void downloadWaitsForStoragePermission() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject());
        shadow(view).getDownloadListener().onDownloadStart("https://example.com/get?id=1", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) host.get().getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing is queued while the storage permission hasn't been granted.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        ShadowActivity.PermissionsRequest request = shadowOf(host.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Granting the permission through the activity runs the waiting download.
        host.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://example.com/get?id=1", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // The file name comes from Content-Disposition, not from the URL's path.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().toString().endsWith("/Download/report.pdf"));
    }

    @Test
    public void lifecycleReachesNestedViewsAndMainPageClosesThem() throws Exception {
        NestedCordovaWebViewImpl view = open("a", new JSONObject());
        exec(view, "CoreAndroid", "messageChannel");
        host.pause();
        // Pausing the activity reaches the nested page over the messageChannel callback.
        assertTrue(poll(view).contains("{\"action\":\"pause\"}"));
        host.resume();
        assertTrue(poll(view).contains("{\"action\":\"resume\"}"));

        // a page of its own starts, and closing another view leaves it open and the activity running
        WebView webView = (WebView) view.getView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, OTHER_PAGE, null);
        WebView other = (WebView) open("b", new JSONObject()).getView();
        // The page load finishes on this view, so a later about:blank finish in it could end the
        // activity.
        shadowOf(other).performSuccessfulPageLoadClientCallbacks();
        call(mainView, "close", "b");
        // Closing destroys the web view, while the other view and the activity stay as they were.
        assertTrue(shadowOf(other).wasDestroyCalled());
        assertTrue(call(mainView, "get", "a").contains("S01 get {"));
        assertFalse(host.get().isFinishing());

        WebView main = (WebView) mainView.getView();
        // A new page in the main view closes all nested views and destroys their web views.
        shadowOf(main).getWebViewClient().onPageStarted(main, "file:///android_asset/www/index.html", null);
        assertNull(nested("a"));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void nestedViewsShareThePluginsButPerWebViewOnes() throws Exception {
        // Plugins named in this preference get their own instance in each view; all others are
        // shared.
        mainView.getPreferences().set("PerWebViewPlugins", "Whitelist");
        NestedCordovaWebViewImpl view = open("a", new JSONObject());
        PluginManager plugins = view.getPluginManager();

        assertSame(plugin, plugins.getPlugin("NestedWebView"));
        CordovaPlugin whitelist = plugins.getPlugin("Whitelist");
        assertNotSame(mainView.getPluginManager().getPlugin("Whitelist"), whitelist);
        // The per-view instance is bound to the nested view, not to the main one.
        assertSame(view, whitelist.webView);
        // CoreAndroid is replaced by NestedCoreAndroid in nested views.
        assertTrue(plugins.getPlugin("CoreAndroid") instanceof NestedCoreAndroid);
    }
}
