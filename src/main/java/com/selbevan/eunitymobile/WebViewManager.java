/*
 * Cordova plugin that hides the app window from autofill and handles two actions. On "create", it
 * builds or refreshes one shared LaunchWebViewRunnable from four string arguments and runs it on
 * the UI thread. On "setSelectedValue", it injects JavaScript into that runnable's web view to set
 * a select element's selectedIndex. initialize must run first so the parent layout is captured.
 */
package com.selbevan.eunitymobile;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager extends CordovaPlugin {

    final String ACTION_CREATE = "create";
    final String SET_SELECTED_VALUE = "setSelectedValue";

    FrameLayout _parentLayout = null;

    /**
     * Static, so the first create builds it and every later create reuses it through
     * updateParameters.
     */
    private static LaunchWebViewRunnable launchWebViewRunnable;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The cast requires the Cordova view's parent to be a FrameLayout; any other parent throws
        // ClassCastException here.
        _parentLayout = (FrameLayout) webView.getView().getParent();
        // disable autofill on Oreo or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Activity activity = cordova.getActivity();
            activity.getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // create webview
        if (action.equals(ACTION_CREATE)) {
            if (launchWebViewRunnable == null) {
                launchWebViewRunnable = new LaunchWebViewRunnable(this.webView, cordova.getActivity(), cordova.getActivity().getApplicationContext(),
                        _parentLayout, args.getString(0), args.getString(1), args.getString(2), args.getString(3));
            } else {
                launchWebViewRunnable.updateParameters(this.webView, cordova.getActivity(), cordova.getActivity().getApplicationContext(),
                        _parentLayout, args.getString(0), args.getString(1), args.getString(2), args.getString(3));
            }
            cordova.getActivity().runOnUiThread(launchWebViewRunnable);
        }
        // set selected value on webview
        else if (action.equals(SET_SELECTED_VALUE)) {
            // Before any create call this branch does nothing, yet the action still reports
            // success below.
            if (launchWebViewRunnable != null) {
                // create Javascript to inject; arguments are passed as quoted JS string literals
                final String js = String.format("javascript:(function(){var selectElem = document.getElementById(%s); if(selectElem) selectElem.selectedIndex = %s;})();",
                        JSONObject.quote(args.getString(0)), JSONObject.quote(args.getString(1)));
                Runnable setSelectedIndex = new Runnable() {
                    public void run() {
                        // Loading a javascript: URL runs the script in the page currently shown.
                        launchWebViewRunnable._webView.loadUrl(js);
                    }
                };
                cordova.getActivity().runOnUiThread(setSelectedIndex);
            }
        } else {
            return super.execute(action, args, callbackContext);
        }
        // Both handled actions report success right away, so the posted UI work may not have run
        // yet.
        callbackContext.success();
        return true;
    }
}
