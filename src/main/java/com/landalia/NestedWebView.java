/*
 * A Cordova plugin that lets page script open, place, update and close extra WebViews stacked over
 * the main one inside one shared RelativeLayout. Calls arrive through execute, which wraps each
 * action in a Runnable posted to the main looper, so every view change runs on the UI thread. Each
 * per-view action looks up its view by name in the webViews map. History actions skip entries that
 * removeCurrentLocationFromHistory has marked with a fragment. Title and progress callbacks are
 * stored per view and fed later through onMessage, and lifecycle callbacks are passed on to every
 * nested view, with onReset and onDestroy tearing them all down.
 */
package com.landalia;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ICordovaHttpAuthHandler;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.whitelist.WhitelistPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the nested views created by open in webViews. The root layout is static, so it is shared
 * across plugin instances, and the content-view swap in initialize runs only while it is null.
 */
public class NestedWebView extends CordovaPlugin {
    private static final String TAG = "NestedWebView";
    private static final String PARAM_URL = "url";
    private static final String PARAM_RECT = "rect";
    private static final String PARAM_HIDDEN = "hidden";
    private static final String PARAM_NAVIGATION_FILTER = "navigationFilter";
    private static final String PARAM_INITIAL_COOKIE = "initialCookie";
    private static final String PARAM_FOCUSABLE = "focusable";
    private static final String PARAM_OVERSCROLL = "overscroll";
    private static final String PARAM_OPAQUE = "opaque";
    private static final String PARAM_CAPTURE_TOUCHES = "captureTouches";
    private static final String PARAM_Z_INDEX = "zIndex";
    private static final String PARAM_MASK_OPACITY = "maskOpacity";
    private static final String PARAM_CAPTURE_TOUCHES_OUTSIDE = "captureTouchesOutsideView";
    private static final String PARAM_INTERCEPT_HARDWARE_BACK_BUTTON = "interceptHardwareBackButton";
    private static final float SHADOW_ELEVATION = 20;

    /**
     * Keyed by the name passed as the first argument of each per-view action. open refuses a name
     * already present, while close, onReset and onDestroy remove entries. It stays null until
     * initialize runs.
     */
    private HashMap<String, NestedWebViewData> webViews = null;
    /**
     * Static, so every instance of this plugin adds its views to the same layout. initialize
     * creates it once and puts the existing content view in as child 0. onDestroy sets it back to
     * null so that a later initialize builds it again.
     */
    private static RelativeLayout rootLayout;

    /**
     * Escapes a value for use between single quotes in generated script. Backslashes are doubled
     * first so that the backslashes added for quotes and line breaks are not doubled again: it's
     * becomes it\'s and a\b becomes a\\b. Double quotes are left as they are, so the result
     * belongs only inside single-quoted literals.
     */
    public static String escapeJavascriptString(String data) {
        return data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Wraps the main WebView's plugin manager in a NestedPluginManager and writes the wrapper into
     * the private pluginManager field by reflection, so later lookups through the main view pass
     * through the wrapper. Any exception during the reflection leaves the original manager in
     * place without reporting anything.
     */
    private void replaceMainWebViewPluginManager(CordovaInterface cordova, CordovaWebView webView) {
        //
        // Replace the existing plugin manager of the main WebView with
        // a NestedPluginManager that wraps the original one.
        //

        // Create new plugin manager which wraps original one
        PluginManager orgManager = webView.getPluginManager();
        NestedPluginManager nestedManager = new NestedPluginManager(webView, cordova, orgManager);

        // Replace the original with the new using reflection
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // the field must be declared directly on the concrete WebView class.
            Field field = webView.getClass().getDeclaredField("pluginManager");
            field.setAccessible(true);
            field.set(webView, nestedManager);
        } catch (Exception e)
        {
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Runs first so that the inherited cordova, webView and preferences fields are set before
        // the steps below read them.
        super.initialize(cordova, webView);

        replaceMainWebViewPluginManager(cordova, webView);

        // Each plugin instance starts with an empty map, even though the root layout may already
        // exist from an earlier instance.
        this.webViews = new HashMap<>();

        // Move the current content view inside a RelativeLayout so we can add sub-webviews to it
        if (this.rootLayout == null) {
            this.rootLayout = new RelativeLayout(cordova.getActivity());
            this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // The existing view is looked up before setContentView replaces the content, because
            // after that call it would no longer be attached. It is then added as the first child,
            // and open relies on that index 0 when it computes where nested views go.
            View webview = cordova.getActivity().findViewById(100);
            cordova.getActivity().setContentView(this.rootLayout);
            // MATCH_PARENT on both axes makes the original view fill the new root, so the screen
            // looks the same before any nested view is added.
            this.rootLayout.addView(webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Turns the dp values sent from script into pixels using the display density, rounded to the
     * nearest pixel. For example, 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
     */
    public int dpToPx(int dp) {
        float density = cordova.getActivity().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    /**
     * The inverse of dpToPx, used when reporting sizes back to script. Because both directions
     * round, a value need not come back unchanged: 1 dp at density 1.5 gives 2 px, which reads
     * back as 1.33 and rounds to 1 dp.
     */
    public int pxToDp(int px) {
        float density = cordova.getActivity().getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }
    /**
     * All four keys are read with getInt, so a missing or non-numeric key throws JSONException.
     * That aborts open or update, and execute's catch reports it as ERR_EXCEPTION. The resulting
     * rect holds pixels.
     */
    private ViewRect getRectFromJSONObject(JSONObject obj) throws JSONException {
        ViewRect result = new ViewRect();
        result.left = dpToPx(obj.getInt("left"));
        result.top = dpToPx(obj.getInt("top"));
        result.width = dpToPx(obj.getInt("width"));
        result.height = dpToPx(obj.getInt("height"));
        return result;
    }

    /**
     * Used by get so that script receives the rect in the same dp units it passed to open or
     * update.
     */
    private JSONObject getJSONObjectFromRect(ViewRect rect) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("left", pxToDp(rect.left));
        result.put("top", pxToDp(rect.top));
        result.put("width", pxToDp(rect.width));
        result.put("height", pxToDp(rect.height));
        return result;
    }

    /**
     * Reads the private webView field of the CallbackContext to find which WebView made the call,
     * and returns null on any reflection failure. open uses the result as the new view's parent.
     * dispatchEventOnParent needs it to be a nested view, and createEventScript uses it to name
     * the event's source.
     */
    private CordovaWebView getWebViewFromCallbackContext(CallbackContext callbackContext)
    {
        try
        {
            // Like the plugin-manager lookup, this searches only the runtime class of the callback
            // context for the field.
            Field field = callbackContext.getClass().getDeclaredField("webView");
            field.setAccessible(true);
            return (CordovaWebView)field.get(callbackContext);
        }  catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the existing view with the highest zIndex that is still at or below the requested
     * one, or null if every view is higher or none exist. With views at 0, 5 and 10, a request for
     * 5 returns the 5 view, so a new view with an equal zIndex goes above it. A request for 3
     * returns the 0 view, and a request for -1 returns null.
     */
    private NestedCordovaWebViewImpl getWebViewToInsertAfter(int zIndex) {

        // Sorts a copy, since the map's values view cannot be sorted and the map itself must stay
        // unchanged.
        List<NestedWebViewData> webViewZOrderData = new LinkedList<>(this.webViews.values());
        Collections.sort(webViewZOrderData, new Comparator<NestedWebViewData>() {
            @Override
            public int compare(NestedWebViewData o1, NestedWebViewData o2) {
                if (o1.webView.zIndex < o2.webView.zIndex)
                    return -1;
                else if (o1.webView.zIndex == o2.webView.zIndex)
                    return 0;
                else
                    return 1;
            }
        });

        NestedCordovaWebViewImpl webViewToInsertAfter = null;
        for (int i=0; i < webViewZOrderData.size(); i++) {
            NestedWebViewData data = webViewZOrderData.get(i);
            // The list is sorted ascending, so once one zIndex exceeds the request, all the rest
            // do too.
            if (data.webView.zIndex > zIndex)
                break;

            webViewToInsertAfter = data.webView;
        }

        return webViewToInsertAfter;
    }

    /**
     * Expects data[0] to be the view name and data[1] an object of parameters, of which url and
     * rect are required. Options are read first, then the view is created and placed in the layout
     * by zIndex, its properties are applied, its URL is loaded, and only then is it registered
     * under its name.
     */
    private void open(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);
        final JSONObject params = data.getJSONObject(1);

        // Duplicate names are refused before any view or engine is created, so the existing view
        // is left untouched.
        if (this.webViews.containsKey(name))
        {
            callbackContext.error("ERR_VIEW_EXISTS");
            return;
        }

        String url = params.getString(PARAM_URL);
        // getString and getJSONObject throw if url or rect is absent, which ends open before any
        // view is built.
        ViewRect rect = getRectFromJSONObject(params.getJSONObject(PARAM_RECT));

        // The engine comes from the app's preferences. The parent is whichever WebView made the
        // call, which may be the main view, another nested view, or null if the reflection lookup
        // failed.
        NestedCordovaWebViewImpl nestedCordovaWebViewImpl = new NestedCordovaWebViewImpl(CordovaWebViewImpl.createEngine(cordova.getActivity(), preferences), getWebViewFromCallbackContext(callbackContext), name);

        // Defaults when a key is absent: visible, focusable, overscroll on and opaque.
        boolean hidden = params.has(PARAM_HIDDEN) ? params.getBoolean(PARAM_HIDDEN) : false;
        boolean focusable = params.has(PARAM_FOCUSABLE) ? params.getBoolean(PARAM_FOCUSABLE) : true;
        boolean overscroll = params.has(PARAM_OVERSCROLL) ? params.getBoolean(PARAM_OVERSCROLL) : true;
        boolean opaque = params.has(PARAM_OPAQUE) ? params.getBoolean(PARAM_OPAQUE) : true;

        // The navigation filter and initial cookie are applied only when present and not JSON
        // null; otherwise the view keeps its own initial values.
        if (params.has(PARAM_NAVIGATION_FILTER) && !params.isNull(PARAM_NAVIGATION_FILTER))
            nestedCordovaWebViewImpl.setNavigationFilter(params.getString(PARAM_NAVIGATION_FILTER));

        if (params.has(PARAM_INITIAL_COOKIE) && !params.isNull(PARAM_INITIAL_COOKIE))
            nestedCordovaWebViewImpl.setInitialCookie(params.getString(PARAM_INITIAL_COOKIE));

        // Further defaults: touches are captured inside the view but not outside it, the back
        // button is not intercepted, the mask is fully transparent (0.0) and zIndex is 0.
        boolean captureTouches = params.has(PARAM_CAPTURE_TOUCHES) ? params.getBoolean(PARAM_CAPTURE_TOUCHES) : true;
        boolean captureTouchesOutsideView = params.has(PARAM_CAPTURE_TOUCHES_OUTSIDE) ? params.getBoolean(PARAM_CAPTURE_TOUCHES_OUTSIDE) : false;
        boolean interceptHardwareBackButton = params.has(PARAM_INTERCEPT_HARDWARE_BACK_BUTTON) ? params.getBoolean(PARAM_INTERCEPT_HARDWARE_BACK_BUTTON) : false;
        double maskOpacity = params.has(PARAM_MASK_OPACITY) ? params.getDouble(PARAM_MASK_OPACITY) : 0.0;
        int zIndex = params.has(PARAM_Z_INDEX) ? params.getInt(PARAM_Z_INDEX) : 0;

        // The nested view gets its own manager wrapping the main view's current manager, which is
        // the wrapper installed by initialize if the reflection there succeeded.
        NestedPluginManager nestedPluginManager = new NestedPluginManager(nestedCordovaWebViewImpl, cordova, webView.getPluginManager(), preferences);
        // The view is initialized before it is added to the layout, because getContainer and the
        // setters below are used only after init.
        nestedCordovaWebViewImpl.init(cordova, nestedPluginManager, preferences);

        NestedCordovaWebViewImpl webViewToInsertAfter = getWebViewToInsertAfter(zIndex);
        // Worked example: main view at index 0, view A (zIndex 0) at 1 and view B (zIndex 10) at
        // 2. Opening zIndex 5 returns A, so the new view goes to index 2 and B moves to 3, staying
        // on top. With no view at or below the requested zIndex, index 1 puts the new view just
        // above the main view and below all other nested views.
        int defaultTopIndex = 1; // the original WebView is at index 0
        int indexToAddTo = webViewToInsertAfter != null ? (this.rootLayout.indexOfChild(webViewToInsertAfter.getContainer()) + 1) : defaultTopIndex;

        // Later children of the RelativeLayout draw over earlier ones, so the insertion index
        // alone decides the stacking order.
        this.rootLayout.addView(nestedCordovaWebViewImpl.getContainer(), indexToAddTo);

        nestedCordovaWebViewImpl.setRect(rect);
        nestedCordovaWebViewImpl.setOpaque(opaque);
        nestedCordovaWebViewImpl.getContainer().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        nestedCordovaWebViewImpl.setFocusable(focusable);
        nestedCordovaWebViewImpl.setOverscroll(overscroll);
        nestedCordovaWebViewImpl.setCaptureTouches(captureTouches);
        nestedCordovaWebViewImpl.setCaptureTouchesOutsideOfView(captureTouchesOutsideView);
        nestedCordovaWebViewImpl.setMaskOpacity(maskOpacity);
        nestedCordovaWebViewImpl.setInterceptHardwareBackButton(interceptHardwareBackButton);
        // Kept on the view so that getWebViewToInsertAfter can order later opens against it and
        // get can report it. update refuses to change it.
        nestedCordovaWebViewImpl.zIndex = zIndex;

        nestedCordovaWebViewImpl.loadUrlIntoView(url, false);

        // Registration happens last, so success is reported only after the view is loading and can
        // be found by name.
        this.webViews.put(name, new NestedWebViewData(nestedCordovaWebViewImpl));
        callbackContext.success();
    }

    /**
     * Applies only the keys present in data[1], in the fixed order below. If a later value has the
     * wrong type, getBoolean or getDouble throws and the changes already made stay in effect.
     */
    private void update(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);
        JSONObject params = data.getJSONObject(1);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null)
        {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        // Checked before any other key, so an update that includes zIndex changes nothing at all.
        if (params.has(PARAM_Z_INDEX)) {
            // NOTE: Z index change not supported since changing
            // the z-order in the view hierarchy isn't supported
            callbackContext.error("ERR_ZINDEX_CHANGE_NOT_SUPPORTED");
            return;
        }

        // An explicit JSON null clears the filter, whereas a missing key leaves it as it is.
        if (params.has(PARAM_NAVIGATION_FILTER)) {
            String navigationFilter = null;

            if (!params.isNull(PARAM_NAVIGATION_FILTER))
                navigationFilter = params.getString(PARAM_NAVIGATION_FILTER);

            webViewData.webView.setNavigationFilter(navigationFilter);
        }

        // Here the URL goes through loadUrl, whereas open uses loadUrlIntoView.
        if (params.has(PARAM_URL))
            webViewData.webView.loadUrl(params.getString(PARAM_URL));

        if (params.has(PARAM_RECT))
            webViewData.webView.setRect(getRectFromJSONObject(params.getJSONObject(PARAM_RECT)));

        if (params.has(PARAM_HIDDEN)) {
            boolean hidden = params.getBoolean(PARAM_HIDDEN);
            // INVISIBLE hides the view but keeps its place in the layout, so unhiding needs no new
            // rect.
            webViewData.webView.getContainer().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        if (params.has(PARAM_FOCUSABLE)) {
            boolean focusable = params.getBoolean(PARAM_FOCUSABLE);

            webViewData.webView.setFocusable(focusable);
        }
        if (params.has(PARAM_OVERSCROLL)) {
            boolean overscroll = params.getBoolean(PARAM_OVERSCROLL);

            webViewData.webView.setOverscroll(overscroll);
        }
        if (params.has(PARAM_OPAQUE)) {
            boolean opaque = params.getBoolean(PARAM_OPAQUE);

            webViewData.webView.setOpaque(opaque);
        }
        if (params.has(PARAM_CAPTURE_TOUCHES)) {
            boolean captureTouches = params.getBoolean(PARAM_CAPTURE_TOUCHES);

            webViewData.webView.setCaptureTouches(captureTouches);
        }
        if (params.has(PARAM_MASK_OPACITY)) {
            double maskOpacity = params.getDouble(PARAM_MASK_OPACITY);

            webViewData.webView.setMaskOpacity(maskOpacity);
        }
        if (params.has(PARAM_CAPTURE_TOUCHES_OUTSIDE)) {
            boolean captureTouchesOutside = params.getBoolean(PARAM_CAPTURE_TOUCHES_OUTSIDE);

            webViewData.webView.setCaptureTouchesOutsideOfView(captureTouchesOutside);
        }
        if (params.has(PARAM_INTERCEPT_HARDWARE_BACK_BUTTON)) {
            boolean interceptHardwareBackButton = params.getBoolean(PARAM_INTERCEPT_HARDWARE_BACK_BUTTON);

            webViewData.webView.setInterceptHardwareBackButton(interceptHardwareBackButton);
        }

        callbackContext.success();
    }

    /**
     * Shared by the close action and onReset. The view is taken out of the layout and the map
     * under its own name before it is destroyed, so no later lookup can reach a destroyed view.
     */
    private void close(NestedWebViewData nestedWebViewData) {
        this.rootLayout.removeView(nestedWebViewData.webView.getContainer());
        this.webViews.remove(nestedWebViewData.webView.getName());
        nestedWebViewData.webView.handleDestroy();
    }

    private void close(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        close(webViewData);
        callbackContext.success();
    }

    /**
     * Reports the view's current state under the same keys open accepts. The url comes from the
     * native WebView, the rect is converted back to dp, and hidden is true for any visibility
     * other than VISIBLE.
     */
    private void get(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        JSONObject obj = new JSONObject();
        obj.put("url", ((WebView)webViewData.webView.getView()).getUrl());
        obj.put("rect", getJSONObjectFromRect(webViewData.webView.getRect()));
        obj.put("hidden", webViewData.webView.getContainer().getVisibility() != View.VISIBLE);
        obj.put("navigationFilter", webViewData.webView.getNavigationFilter());
        obj.put("initialCookie", webViewData.webView.getInitialCookie());
        obj.put("focusable", webViewData.webView.getFocusable());
        obj.put("overscroll", webViewData.webView.getOverscroll());
        obj.put("opaque", webViewData.webView.getOpaque());
        obj.put("captureTouches", webViewData.webView.getCaptureTouches());
        obj.put("captureTouchesOutsideView", webViewData.webView.getCaptureTouchesOutsideOfView());
        obj.put("zIndex", webViewData.webView.zIndex);
        obj.put("maskOpacity", webViewData.webView.getMaskOpacity());
        obj.put("interceptHardwareBackButton", webViewData.webView.getInterceptHardwareBackButton());

        callbackContext.success(obj);
    }

    /**
     * Only a nested view has a parent, so a call from the main view, or one where the reflection
     * lookup returned null, fails with ERR_NO_PARENT. data[0] is the event type and data[1] the
     * detail object or null.
     */
    private void dispatchEventOnParent(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        CordovaWebView currentWebView = getWebViewFromCallbackContext(callbackContext);

        if (!(currentWebView instanceof NestedCordovaWebViewImpl)) {
            callbackContext.error("ERR_NO_PARENT");
            return;
        }

        CordovaWebView parentCordovaWebView = ((NestedCordovaWebViewImpl)currentWebView).getParentWebView();
        WebView parentWebView = (WebView)parentCordovaWebView.getView();

        // The event is run in the parent's page, while createEventScript names the calling view as
        // its source.
        dispatchEvent(data.getString(0), data.isNull(1) ? null : data.getJSONObject(1), parentWebView, callbackContext);
    }

    /**
     * A null name selects the main WebView. An unknown name gives null, which callers turn into
     * ERR_VIEW_MISSING.
     */
    private CordovaWebView getViewByName(String viewName) {
        if (viewName == null)
            return this.webView;
        else {
            NestedWebViewData webViewData = this.webViews.get(viewName);
            return webViewData != null ? webViewData.webView : null;
        }
    }

    /**
     * data[0] names the target view (null for the main view), data[1] is the event type and
     * data[2] the detail object or null.
     */
    private void dispatchEvent(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.isNull(0) ? null : data.getString(0);
        CordovaWebView webView = getViewByName(name);

        if (webView == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        WebView webViewToEvaluate = (WebView)webView.getView();
        dispatchEvent(data.getString(1), data.isNull(2) ? null : data.getJSONObject(2), webViewToEvaluate, callbackContext);
    }

    /**
     * data[0] picks the view as in getViewByName and data[1] is the script. The callback completes
     * later, when the WebView returns its result, which getPluginResult converts. Below KitKat the
     * call fails with ERR_NOT_SUPPORTED.
     */
    private void evaluateJavascript(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.isNull(0) ? null : data.getString(0);
        CordovaWebView webView = getViewByName(name);

        if (webView == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        WebView webViewToEvaluate = (WebView)webView.getView();
        String script = data.getString(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webViewToEvaluate.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    callbackContext.sendPluginResult(getPluginResult(s));
                }
            });
        else
            callbackContext.error("ERR_NOT_SUPPORTED");
    }

    private void reload(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        WebView nativeWebView = (WebView)(webViewData.webView.getView());
        nativeWebView.reload();
        callbackContext.success();
    }

    /**
     * Overwrites data[1] with a replaceState script and reuses evaluateJavascript, so data[0]
     * follows the same naming rules, with null meaning the main view. The fragment it sets is the
     * one isHistoryItemRemoved looks for, so the current entry is skipped by the back, forward and
     * can-go checks below.
     */
    private void removeCurrentLocationFromHistory(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        //
        // NOTE: There is no direct support on Android to do this directly, so we
        // use a little trick to mark "broken" history items (which will be skipped
        // then in goBack()/goForward()).
        //
        data.put(1, "window.history.replaceState({}, '', '#nestedwebview-historyremoved');");
        evaluateJavascript(data, callbackContext);
    }

    /**
     * Walks backward from the entry before the current one, counting one step per entry and
     * skipping marked entries. With history A, B#nestedwebview-historyremoved, C and current at C:
     * index 1 is marked (steps -1), index 0 is A (steps -2), so goBackOrForward(-2) lands on A. If
     * every earlier entry is marked, index ends at -1 and nothing moves, but success is still
     * sent.
     */
    private void goBack(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        WebView webView = (WebView)(webViewData.webView.getView());
        WebBackForwardList history = webView.copyBackForwardList();
        int index = history.getCurrentIndex() - 1;
        int steps = 0;

        while (index >= 0) {
            steps--;
            WebHistoryItem item = history.getItemAtIndex(index);

            if (isHistoryItemRemoved(item)) {
                index--;
                continue;
            }

            // The nested view is told about the destination URL before the WebView actually moves
            // there.
            webViewData.webView.sendWillNavigate(item.getUrl(), true);
            break;
        }

        if (index >= 0)
            webView.goBackOrForward(steps);

        callbackContext.success();
    }

    /**
     * The mirror of goBack: walks forward from the entry after the current one, counting positive
     * steps and skipping marked entries. If no unmarked entry lies ahead, nothing moves and
     * success is still sent.
     */
    private void goForward(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        WebView webView = (WebView)(webViewData.webView.getView());
        WebBackForwardList history = webView.copyBackForwardList();
        int index = history.getCurrentIndex() + 1;
        int steps = 0;

        while (index < history.getSize()) {
            steps++;
            WebHistoryItem item = history.getItemAtIndex(index);

            if (isHistoryItemRemoved(item)) {
                index++;
                continue;
            }

            webViewData.webView.sendWillNavigate(item.getUrl(), true);
            break;
        }

        if (index < history.getSize())
            webView.goBackOrForward(steps);

        callbackContext.success();
    }

    /**
     * Uses the same backward scan as goBack without navigating, so it answers true exactly when
     * goBack would move.
     */
    private void canGoBack(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        WebView webView = (WebView)(webViewData.webView.getView());

        boolean canGoBack = false;
        WebBackForwardList history = webView.copyBackForwardList();
        int index = history.getCurrentIndex() - 1;

        while (index >= 0) {
            WebHistoryItem item = history.getItemAtIndex(index);

            if (isHistoryItemRemoved(item)) {
                index--;
                continue;
            }
            canGoBack = true;
            break;
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, canGoBack);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Uses the same forward scan as goForward and answers true exactly when goForward would move.
     */
    private void canGoForward(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        WebView webView = (WebView)(webViewData.webView.getView());

        boolean canGoForward = false;
        WebBackForwardList history = webView.copyBackForwardList();

        int index = history.getCurrentIndex() + 1;

        while (index < history.getSize()) {
            WebHistoryItem item = history.getItemAtIndex(index);

            if (isHistoryItemRemoved(item)) {
                index++;
                continue;
            }

            canGoForward = true;
            break;
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, canGoForward);
        callbackContext.sendPluginResult(result);
    }

    private void requestFocus(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        // Sends the boolean from View.requestFocus, so script can tell whether focus was actually
        // taken.
        boolean result = webViewData.webView.getView().requestFocus();
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Stores the callback, replacing any earlier one for this view, and sends the current title at
     * once when there is one. Later titles arrive through onMessage and sendTitleChanged on the
     * same kept callback.
     */
    private void onTitleChanged(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        webViewData.titleChangedCallback = callbackContext;

        if ((((WebView)(webViewData.webView.getView())).getTitle()) != null)
            sendTitleChanged(webViewData.webView);
    }

    /**
     * Like onTitleChanged, but the current progress is always sent at once, even before the page
     * has started loading.
     */
    private void onLoadProgressChanged(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String name = data.getString(0);

        NestedWebViewData webViewData = this.webViews.get(name);

        if (webViewData == null) {
            callbackContext.error("ERR_VIEW_MISSING");
            return;
        }

        webViewData.progressChangedCallback = callbackContext;
        sendProgressChanged(webViewData.webView);
    }

    /**
     * Looks up the plugin named Whitelist through the main view's plugin manager. If it is
     * missing, the pattern is dropped and success is still reported.
     */
    private void addToNavigationWhiteList(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String pattern = data.getString(0);

        // Add entry to the navigation whitelist of the Whitelist plugin
        WhitelistPlugin whiteListPlugin = (WhitelistPlugin)webView.getPluginManager().getPlugin("Whitelist");

        // Note: The Whitelist plugin may not be available.
        if (whiteListPlugin != null)
            synchronized (NestedPluginManager.ThreadLock) {
                whiteListPlugin.getAllowedNavigations().addWhiteListEntry(pattern, true);
            }

        callbackContext.success();
    }

    /**
     * Stores the credentials in a static table on NestedCordovaWebViewImpl keyed by hostname.
     * onReceivedHttpAuthRequest reads them back by host.
     */
    private void addToBasicAuthenticationList(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String hostname = data.getString(0);
        String username = data.getString(1);
        String password = data.getString(2);

        NestedCordovaWebViewImpl.addBasicAuthenticationEntry(hostname, username, password);
        callbackContext.success();
    }

    /**
     * Turns the JSON-encoded value returned by evaluateJavascript into a typed result by peeking
     * at its first token. For example, "abc" in quotes becomes the string abc, 42 becomes int 42,
     * 4.5 becomes float 4.5, true becomes a boolean, and braces or brackets become a JSONObject or
     * JSONArray. A null message gives OK with no payload.
     */
    private PluginResult getPluginResult(String message) {

        if (message != null) {
            // Determine the JSON type of the message
            StringReader sr = new StringReader(message);
            JsonReader jsonReader = new JsonReader(sr);
            // Accept lenient JSON, e.g. top-level primitives
            jsonReader.setLenient(true);

            JsonToken jsonToken = JsonToken.NULL;
            try {
                jsonToken = jsonReader.peek();
            } catch (IOException e) {
                return new PluginResult(PluginResult.Status.ERROR, "ERR_EXCEPTION: " + e.getMessage());
            }

            PluginResult result;
            try {
                switch (jsonToken) {
                    case STRING:
                        result = new PluginResult(PluginResult.Status.OK, jsonReader.nextString());
                        break;
                    case NUMBER:
                        // Numbers become floats if the text contains a dot or the value is not a
                        // whole int. 3 gives int 3, while 3.0 gives float 3.0 because of the dot.
                        // 1e3 gives int 1000. 3000000000 becomes a float, because the int cast
                        // saturates to 2147483647 and no longer equals the value.
                        double number = jsonReader.nextDouble();
                        if (message.contains(".") || number != (int) number)
                            result = new PluginResult(PluginResult.Status.OK, Float.parseFloat(message));
                        else
                            result = new PluginResult(PluginResult.Status.OK, (int) number);
                        break;
                    case BOOLEAN:
                        // Only the literals true and false reach this branch, and the whole
                        // message is parsed.
                        result = new PluginResult(PluginResult.Status.OK, Boolean.parseBoolean(message));
                        break;
                    case BEGIN_OBJECT:
                        result = new PluginResult(PluginResult.Status.OK, new JSONObject(message));
                        break;
                    case NULL:
                        // The String cast selects the constructor that sends an explicit null
                        // payload, rather than the status-only one used when the message itself is
                        // null.
                        result = new PluginResult(PluginResult.Status.OK, (String)null);
                        break;
                    case BEGIN_ARRAY:
                        result = new PluginResult(PluginResult.Status.OK, new JSONArray(message));
                        break;
                    default:
                        result = new PluginResult(PluginResult.Status.ERROR, "ERR_JSON");
                }
            } catch (JSONException e) {
                return new PluginResult(PluginResult.Status.ERROR, "ERR_JSON");
            } catch(IOException e) {
                return new PluginResult(PluginResult.Status.ERROR, "ERR_EXCEPTION: " + e.getMessage());
            }
            return result;
        }
        else
            return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Builds a script that defines a helper and dispatches a non-bubbling, non-cancelable event on
     * window. The event carries detail and srcWebView, the sender's quoted name or null.
     * detailString is inserted as is, so it must already be valid script, such as JSON text.
     * Package visibility lets other classes in com.landalia build the same script.
     */
    static String createEventScript(String type, String detailString, CordovaWebView currentWebView) {
        // A nested view's name is escaped and wrapped in single quotes, so a name like a'b becomes
        // 'a\'b'. The main view or an unknown caller gives the bare literal null.
        String currentWebViewName = currentWebView instanceof NestedCordovaWebViewImpl ? "'" + NestedWebView.escapeJavascriptString(((NestedCordovaWebViewImpl)currentWebView).getName()) + "'" : "null";

        return "function createSourcedEvent(type, data, srcWebView) {" +
                "var event = document.createEvent('Events');" +
                "event.initEvent(type, false, false);" +
                "event.detail=data;" +
                "event.srcWebView=srcWebView;" +
                "return event;" +
        "}\n" +
        "window.dispatchEvent( createSourcedEvent('" + NestedWebView.escapeJavascriptString(type) + "', " + detailString + ", " + currentWebViewName + "));";
    }

    /**
     * Shared by dispatchEvent and dispatchEventOnParent. A null detail becomes an empty object
     * literal, and success is sent once the target WebView has run the script, whatever value the
     * script returned.
     */
    private void dispatchEvent(final String type, final JSONObject eventDetail, final WebView targetView, final CallbackContext callbackContext) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Create a custom event carrying the detail data and the name of the
            // webview the event was sent from.
            String detailString = "{}";
            if (eventDetail != null)
                detailString = eventDetail.toString();

            // The source name comes from the calling context, not from targetView, so listeners
            // learn who sent the event rather than where it was dispatched.
            String js = createEventScript(type, detailString, getWebViewFromCallbackContext(callbackContext));

            targetView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    callbackContext.success();
                }
            });
        } else
            callbackContext.error("ERR_NOT_SUPPORTED");
    }

    /**
     * Maps each action name to a Runnable that calls the matching method and turns any thrown
     * exception into ERR_EXCEPTION plus its message. For an unknown action no Runnable is posted
     * and no result is sent, but true is still returned.
     */
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        Runnable r = null;
        if (action.equals("open")) {
            r = new Runnable() {
                public void run() {
                    try {
                        open(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("update")) {
            r = new Runnable() {
                public void run() {
                    try {
                        update(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("close")) {
            r = new Runnable() {
                public void run() {
                    try {
                        close(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("get")) {
            r = new Runnable() {
                public void run() {
                    try {
                        get(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("dispatchEventOnParent")) {
            r = new Runnable() {
                public void run() {
                    try {
                        dispatchEventOnParent(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("dispatchEvent")) {
            r = new Runnable() {
                public void run() {
                    try {
                        dispatchEvent(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("evaluateJavascript")) {
            r = new Runnable() {
                public void run() {
                    try {
                        evaluateJavascript(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("reload")) {
            r = new Runnable() {
                public void run() {
                    try {
                        reload(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("removeCurrentLocationFromHistory")) {
            r = new Runnable() {
                public void run() {
                    try {
                        removeCurrentLocationFromHistory(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("goBack")) {
            r = new Runnable() {
                public void run() {
                    try {
                        goBack(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("goForward")) {
            r = new Runnable() {
                public void run() {
                    try {
                        goForward(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("canGoBack")) {
            r = new Runnable() {
                public void run() {
                    try {
                        canGoBack(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("canGoForward")) {
            r = new Runnable() {
                public void run() {
                    try {
                        canGoForward(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("requestFocus")) {
            r = new Runnable() {
                public void run() {
                    try {
                        requestFocus(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("onTitleChanged")) {
            r = new Runnable() {
                public void run() {
                    try {
                        onTitleChanged(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("onLoadProgressChanged")) {
            r = new Runnable() {
                public void run() {
                    try {
                        onLoadProgressChanged(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("addToNavigationWhiteList")) {
            r = new Runnable() {
                public void run() {
                    try {
                        addToNavigationWhiteList(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }
        else if (action.equals("addToBasicAuthenticationList")) {
            r = new Runnable() {
                public void run() {
                    try {
                        addToBasicAuthenticationList(data, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("ERR_EXCEPTION: " + e.getMessage());
                    }
                }
            };
        }

        if (r != null) {
            // Each accepted action is posted to the activity's main looper, so view changes and
            // reads of webViews happen on the UI thread after execute has returned.
            Handler handler = new Handler(cordova.getActivity().getMainLooper());
            handler.post(r);
        }

        return true;
    }

    /**
     * Looks the view up by name and does nothing if it has been closed or never registered a
     * callback. keepCallback lets the same script callback receive every later title.
     */
    private void sendTitleChanged(NestedCordovaWebViewImpl webView) {
        NestedWebViewData webViewData = this.webViews.get(webView.getName());

        if ((webViewData != null) && (webViewData.titleChangedCallback != null)) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, ((WebView) (webViewData.webView.getView())).getTitle());
            result.setKeepCallback(true);
            webViewData.titleChangedCallback.sendPluginResult(result);
        }
    }

    private void sendProgressChanged(NestedCordovaWebViewImpl webView) {
        NestedWebViewData webViewData = this.webViews.get(webView.getName());

        if ((webViewData != null) && (webViewData.progressChangedCallback != null)) {
            // getProgress ranges from 0 to 100 and is scaled to a fraction, so 45 is sent as 0.45.
            float progress = ((WebView) (webViewData.webView.getView())).getProgress() / 100f;
            PluginResult result = new PluginResult(PluginResult.Status.OK, progress);
            result.setKeepCallback(true);
            webViewData.progressChangedCallback.sendPluginResult(result);
        }
    }

    /**
     * An entry counts as removed only when its fragment is exactly the marker that
     * removeCurrentLocationFromHistory sets. URLs that java.net.URL cannot parse count as not
     * removed, so history scans stop on them.
     */
    private boolean isHistoryItemRemoved(WebHistoryItem item) {
        try {
            URL url = new URL(item.getUrl());
            String ref = url.getRef();
            return ref != null && ref.equals("nestedwebview-historyremoved");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Handles the two message ids this plugin reacts to, casting the payload to the sending nested
     * view. It returns null for every id.
     */
    public Object onMessage(String id, Object data) {
        if (id.equals("NestedWebViewTitleChanged"))
            sendTitleChanged((NestedCordovaWebViewImpl)data);
        else if (id.equals("NestedWebViewProgressChanged"))
            sendProgressChanged((NestedCordovaWebViewImpl)data);

        return null;
    }

    /**
     * Each lifecycle callback below passes the event on to every nested view, because those views
     * are not otherwise told about activity lifecycle changes.
     */
    public void onStart() {
        for (NestedWebViewData data : this.webViews.values()) {
            data.webView.handleStart();
        }
    }

    public void onStop() {
        for (NestedWebViewData data : this.webViews.values()) {
            data.webView.handleStop();
        }
    }

    /**
     * Removes and destroys every view and only then clears the map, since removing entries while
     * iterating values() would break the loop. Nulling the static layout makes the next initialize
     * build a fresh one and reparent the content again.
     */
    public void onDestroy() {
        for (NestedWebViewData data : this.webViews.values()) {
            this.rootLayout.removeView(data.webView.getContainer());
            data.webView.handleDestroy();
        }
        this.webViews.clear();
        this.rootLayout = null;
    }

    public void onPause(boolean multitasking) {
        for (NestedWebViewData data : this.webViews.values()) {
            data.webView.handlePause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        for (NestedWebViewData data : this.webViews.values()) {
            data.webView.handleResume(multitasking);
        }
    }

    /**
     * Only the first grant result is checked, and an empty array, as happens when the request is
     * cancelled, does nothing.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        switch(requestCode)
        {
            // download permission request
            case 10111:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    NestedCordovaWebViewImpl.permissionGrantedDownloadFile();
                break;
        }
    }

    /**
     * Supplies stored credentials when the host matches an entry added by
     * addToBasicAuthenticationList. Returning false leaves the request to other handlers.
     */
    public boolean onReceivedHttpAuthRequest(CordovaWebView webView, ICordovaHttpAuthHandler handler, String host, String realm) {
        NestedCordovaWebViewImpl.BasicAuthenticationEntry basicAuthenticationEntry = NestedCordovaWebViewImpl.basicAuthentication.get(host);
        if (basicAuthenticationEntry != null) {
            handler.proceed(basicAuthenticationEntry.username, basicAuthenticationEntry.password);
            return true;
        }
        else
            return false;
    }

    public void onReset() {
        // Copies the key set first, because close removes entries from the map while the loop
        // runs.
        for(String name : new LinkedList<String>(this.webViews.keySet()))
            this.close(this.webViews.get(name));
    }

    /**
     * Holds the view plus at most one title callback and one progress callback. A later
     * registration replaces the earlier one.
     */
    private class NestedWebViewData {
        public NestedCordovaWebViewImpl webView;
        public CallbackContext titleChangedCallback;
        public CallbackContext progressChangedCallback;

        public NestedWebViewData(NestedCordovaWebViewImpl nestedCordovaWebViewImpl) {
            this.webView = nestedCordovaWebViewImpl;
        }
    }

    /**
     * Values are in pixels, converted from dp by getRectFromJSONObject and back by
     * getJSONObjectFromRect.
     */
    public class ViewRect {
        public int left;
        public int top;
        public int width;
        public int height;
    }
}
