/*
 * Overlays a banner and a WebView on the Cordova view, loads the eUnity server in it, and decides
 * from the loaded page whether to keep it or fall back to the Cordova page. updateParameters
 * stores the inputs, and run (which builds views, so it must execute on the UI thread) creates the
 * container hidden, fetches redirect exceptions in the background, and then starts the first load.
 * When a page finishes, injected script calls launchOrClose through the "android" interface; it
 * either removes the overlay and calls onConnectionFailure, or shows it, calls onConnectionSuccess
 * and installs the browsing clients. A 15 second timer and load errors also remove the overlay.
 * _container, _banner and _webView stay null until run, so the bridge methods rely on run having
 * executed first.
 */
package com.selbevan.eunitymobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaWebView;

//Responsible for hosting the webview
//The webview is where eunity is launched
class LaunchWebViewRunnable implements Runnable {

    /**
     * Fields are written by updateParameters and run and are read later from posted runnables and
     * from JavaScript bridge calls.
     */
    Context _context = null;
    Activity _activity = null;
    FrameLayout _parentLayout = null;
    LinearLayout _container = null;
    WebView _webView = null;
    String _url = null;
    String _baseAddress = null;
    String _changeServerString = null;
    TextView _tvChangeServer = null;
    TextView _tvServerAddress = null;
    RelativeLayout _banner = null;
    CordovaWebView _cordovaWebView = null;

    /**
     * Banner height in dp; updateParameters converts it to pixels in _bannerHeight.
     */
    final int STATUS_BAR_HEIGHT = 24;
    int _bannerHeight = 0;
    /**
     * Banner side padding in dp; updateParameters converts it to pixels in _bannerSidePadding.
     */
    final int BANNER_SIDE_PADDING = 5;
    int _bannerSidePadding = 0;

    /**
     * Per-server redirect exceptions, replaced on each updateParameters call and extended by the
     * background fetch started in run.
     */
    URLException _urlException;

    //Constructor
    public LaunchWebViewRunnable(CordovaWebView cordovaWebView, Activity activity, Context context, FrameLayout parentLayout, String baseAddress, String url, String changeServerString, String ehrExceptions) {
        updateParameters(cordovaWebView, activity, context, parentLayout, baseAddress, url, changeServerString, ehrExceptions);
    }

    /**
     * Only fields change here; the banner text and views built by run keep the values that were
     * current when run executed. The exceptions object is recreated, so anything fetched for an
     * earlier server is dropped.
     */
    public void updateParameters(CordovaWebView cordovaWebView, Activity activity, Context context, FrameLayout parentLayout, String baseAddress, String url, String changeServerString, String ehrExceptions) {
        _cordovaWebView = cordovaWebView;
        _context = context;
        _activity = activity;
        _parentLayout = parentLayout;
        // The dp values are converted to pixels for this screen, e.g. 24 dp at density 2.0 gives
        // 48 px and 5 dp gives 10 px.
        _bannerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STATUS_BAR_HEIGHT, _context.getResources().getDisplayMetrics());
        _bannerSidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_SIDE_PADDING, _context.getResources().getDisplayMetrics());
        _url = url;
        _baseAddress = baseAddress;
        _changeServerString = changeServerString;
        // If ehrExceptions is not a valid JSON object, URLException keeps a null map and
        // isException returns false until a fetch adds entries.
        _urlException = new URLException(ehrExceptions);
    }

    //Used by webview to cause page to launch or close depending on whether eunity is loaded or not
    @JavascriptInterface
    public void launchOrClose(String inFrame, String viewer, String globalExists) {
        //If this page is not loaded from within an iframe
        if(inFrame.equals("false")) {
            //Check if eunity is loaded
            if(!viewer.equals("true") && !globalExists.equals("true")) {
                // Bridge calls arrive off the UI thread, so every view change is posted. The
                // arguments are compared with the text "true" and "false", and nothing happens for
                // a page inside a frame. When neither viewer nor globalExists is "true", the page
                // is not eUnity: the overlay is removed and the Cordova page is told the
                // connection failed.
                _container.post(new Runnable() {
                    @Override
                    public void run() {
                        //If eunity is not loaded, get rid of this container and revert back to phone gap
                        _parentLayout.removeView(_container);
                    }
                });
                // loadUrlIntoView is posted to the Cordova view's own queue so that it runs on
                // that view's thread.
                _cordovaWebView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        _cordovaWebView.loadUrlIntoView("javascript:onConnectionFailure()", false);
                    }
                });
            }
            else {
                //If eunity is loaded, determine which banner visibility javascript to use based on which viewer is loaded
                String showBannerJs = viewer.equals("true") ? "javascript:android.showBanner( (function(){try { return (typeof VIEWER.getPage !== 'undefined' && VIEWER.getPage() !== 'VIEWER' && VIEWER.getPage() !== 'SEARCHVIEW' && VIEWER.getPage() !== 'CHANGEPASSWORD') || (typeof ServerGlobals === 'undefined' && typeof VIEWER.isViewerClosed !== 'undefined' && VIEWER.isViewerClosed() == null);} catch { return true; }})() )" : "javascript:android.showBanner( typeof EUNITY_viewer === 'undefined' && typeof ServerGlobals === 'undefined' )";
                // The container has been INVISIBLE since run, so the page appears only once it is
                // known to be eUnity.
                _container.post(new Runnable() {
                    @Override
                    public void run() {
                        //Allow eunity to be viewed
                        _container.setVisibility(View.VISIBLE);
                    }
                });
                _cordovaWebView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        _cordovaWebView.loadUrlIntoView("javascript:onConnectionSuccess('" + _baseAddress + "')", false);
                    }
                });
                // These clients replace the loading clients set in run, so later page finishes no
                // longer call launchOrClose. Instead they drive the banner and reinject the helper
                // scripts. The watchdog timer was already cancelled by the first onPageFinished.
                _webView.post(new Runnable() {
                    @Override
                    public void run() {
                        _webView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onReceivedTitle(WebView view, String title) {
                                //Lets eunity know that it is being loaded from phone gap
                                view.loadUrl("javascript:window.isPhonegap = true;");
                            }
                        });
                        _webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                //Open link in default browser
                                String domain = request.getUrl().getScheme() + "://" + request.getUrl().getHost() + (request.getUrl().getPort() == -1 ? "" : ":" + request.getUrl().getPort());
                                // isDomainException needs the base host to have an entry; it then
                                // accepts a target host equal to a listed value or ending in "."
                                // plus that value.
                                if(!domain.equals(_baseAddress) && !_urlException.isDomainException(_baseAddress, domain)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                                    _activity.startActivity(intent);
                                    return true;
                                }

                                // Returning false lets the WebView load the link itself.
                                return false;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // For hosts in the exception map the banner is decided here: it is
                                // hidden when the URL starts with one of the listed prefixes and
                                // shown otherwise. For other hosts the page script decides and
                                // calls back showBanner.
                                if(_urlException.isException(url)) {

                                    if(!_urlException.isSearchListViewerException(url))
                                        showBanner("true");
                                    else
                                        showBanner("false");
                                } else
                                    //View the banner
                                    view.loadUrl(showBannerJs);

                                // The scripts are injected again on each page finish because a new
                                // document loses what was injected into the previous one.
                                view.loadUrl(WINDOW_OPEN_JS);
                                // The select-to-wheel script is skipped only while
                                // VIEWER.getPage() reports 'VIEWER'.
                                view.loadUrl("javascript:if(!('VIEWER' in window) || !('getPage' in VIEWER) || VIEWER.getPage() !== 'VIEWER')" + SELECT_TO_WHEEL_SELECTOR_JS);
                            }
                        });
                        // The current page finished before these clients were installed, so the
                        // same banner and script steps are applied to it once here.
                        if(_urlException.isException(_url)) {
                            if(!_urlException.isSearchListViewerException(_url))
                                showBanner("true");
                            else
                                showBanner("false");
                        } else
                            //Show banner if eunity is begin viewed (not in an iframe) and eunity has been successfully loaded (check if EUNITY_viewer is not equal to undefined)
                            _webView.loadUrl(showBannerJs);

                        //Open window function
                        _webView.loadUrl(WINDOW_OPEN_JS);
                        _webView.loadUrl("javascript:if(!('VIEWER' in window) || !('getPage' in VIEWER) || VIEWER.getPage() !== 'VIEWER')" + SELECT_TO_WHEEL_SELECTOR_JS);

                    }
                });
            }
        }
    }

    static final String WINDOW_OPEN_JS =
                "javascript:(function(){" +
                "   var baseWindowOpen = window.open;" +
                "   window.open = function(url, windowName) {" +
                "      if(windowName === '_self') {" +
                "          baseWindowOpen(url, windowName);" +
                "      } else {" +
                "         var urlPrefix = url.startsWith('http') ? '' : location.href;" +
                "         android.windowOpen(urlPrefix + url);" +
                "      }" +
                "   };" +
                "})();" +
                "//# sourceURL=eUnityWindowOpen.js";

    /**
     * The URL is passed to the Cordova page, which opens it through InAppBrowser with the
     * '_system' target once deviceready fires. Escaping keeps quotes in the URL from ending the
     * JavaScript string.
     */
    @JavascriptInterface
    public void windowOpen(String url) {
        _cordovaWebView.getView().post(new Runnable() {
            @Override
            public void run() {
                String fnc = String.format("javascript:document.addEventListener('deviceready', ()=>cordova.InAppBrowser.open('%s', '_system'), false);", escapeJsString(url));
                _cordovaWebView.loadUrlIntoView(fnc, false);
            }
        });
    }

    /**
     * A capture-phase click listener on the body attaches selectClick to any select that is
     * tapped; addEventListener ignores a repeat of the same function. selectClick blocks the
     * native dropdown, gives the select an id if it lacks one, and sends JSON with the label, the
     * id, a theme read from the worklist-theme cookie, every option's text and index, and the
     * selected text to android.showWheelSelector. getLabel uses label[for=id] or a parent label
     * and returns its first non-empty trimmed text child.
     */
    static final String SELECT_TO_WHEEL_SELECTOR_JS =
                "javascript:(function(){" +
                "   var selectIdSuffix = 0;" +
                "   var selectClick = function(event) {" +
                "      event.preventDefault();" +
                "      event.stopPropagation();" +
                "      var select = event.currentTarget;" +
                "      var options = select.querySelectorAll('option');" +
                "      if(options && options.length) {" +
                "          if(!select.id) select.id = 'EUNITY_WHEEL_SELECTOR_' + selectIdSuffix++;" +
                "         var selectInfo = {};" +
                "         selectInfo.label = getLabel(select);" +
                "         selectInfo.id = select.id;" +
                " " +
                "         selectInfo.theme = document.cookie.includes('worklist-theme=light') ? 'light' : 'dark';" +
                "         selectInfo.optionsList = [];" +
                "         var optionCallback = (option) => selectInfo.optionsList.push( {text: option.textContent, index: option.index} );" +
                "         options.forEach(optionCallback);" +
                " " +
                "         selectInfo.selectedText = select.selectedOptions && select.selectedOptions.length ? select.selectedOptions[0].textContent : '';" +
                "         var selectInfoJson = JSON.stringify(selectInfo);" +
                "         android.showWheelSelector(selectInfoJson);" +
                "      };" +
                "   };" +
                "   var selectClickCaptureOnBody = function(event) {" +
                "      if(event.target.nodeName.toLowerCase() === 'select') {" +
                "         event.target.addEventListener('click', selectClick, false);" +
                "      };" +
                "   };" +
                "   document.body.addEventListener('click', selectClickCaptureOnBody, true);" +
                "   var getLabel = function(elem) {" +
                "      var label = '';" +
                "      var labelElem = null;" +
                "      if(elem && elem.id) labelElem = document.querySelector('label[for=\"' + elem.id + '\"]');" +
                "      if(!labelElem && elem.parentNode && elem.parentNode.nodeName.toLowerCase() === 'label') labelElem = elem.parentNode;" +
                "      if(labelElem) {" +
                "         var childCallback = (accumulator, child)=>accumulator ? accumulator : child.nodeName.toLowerCase() === '#text' && child.textContent.trim().length ? child.textContent.trim() : '';" +
                "         label = Array.from(labelElem.childNodes).reduce(childCallback, '');" +
                "      }" +
                "      return label;" +
                "   }" +
                "})();" +
                "//# sourceURL=eUnitySelectToWheelSelector.js";

    /**
     * The JSON is handed to window.showWheelSelector in the Cordova page. Escaping lets option
     * text such as It's survive, giving 'It\'s' inside the quoted argument.
     */
    @JavascriptInterface
    public void showWheelSelector(final String selectInfoJson) {
        _cordovaWebView.getView().post(new Runnable() {
            @Override
            public void run() {
                String fnc = String.format("javascript:window.showWheelSelector('%s');", escapeJsString(selectInfoJson));
                _cordovaWebView.loadUrlIntoView(fnc, false);
            }
        });
    }

    //Escapes a value so it can be placed inside a single-quoted javascript string
    private static String escapeJsString(String value) {
        // A null value is returned unchanged, and String.format then prints it as "null".
        if (value == null)
            return null;
        // Backslashes are doubled first; otherwise the backslashes added for quotes and newlines
        // would be doubled again. For example a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    //used to show banner
    @JavascriptInterface
    public void showBanner(final String showBanner) {
        // This is called both from Java on the UI thread and from page script, so the change is
        // posted either way. Any value other than "true" hides the banner.
        _banner.post(new Runnable() {
            @Override
            public void run() {
                _banner.setVisibility(showBanner.equals("true") ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void run() {

        //Set up the overall container for all controls
        _container = new LinearLayout(_context);
        _container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        _container.setLayoutParams(param);

        //Set up banner
        _banner = new RelativeLayout(_context);
        // The weight of 0 gives the banner a fixed height of _bannerHeight pixels, leaving the
        // WebView to take the rest of the space.
        LinearLayout.LayoutParams bannerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _bannerHeight, 0);
        _banner.setPadding(_bannerSidePadding, 0, _bannerSidePadding, 0);
        _banner.setLayoutParams(bannerParam);
        _banner.setBackgroundColor(Color.parseColor("#5d87c8"));

        //Server address
        _tvServerAddress = new TextView(_context);
        RelativeLayout.LayoutParams serverAddressParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The server address is pinned to the right of the banner and the change-server link to
        // the left.
        serverAddressParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        _tvServerAddress.setLayoutParams(serverAddressParam);
        _tvServerAddress.setId(View.generateViewId());
        _tvServerAddress.setTextColor(Color.parseColor("#FFFFFF"));
        _tvServerAddress.setText(_baseAddress);
        _tvServerAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        //Change Server
        _tvChangeServer = new TextView(_context);
        RelativeLayout.LayoutParams changeServerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        changeServerParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        _tvChangeServer.setLayoutParams(changeServerParam);
        _tvChangeServer.setId(View.generateViewId());
        _tvChangeServer.setTextColor(Color.parseColor("#FFFFFF"));
        // The underline flag is added to the existing paint flags so that the change-server text
        // looks like a link.
        _tvChangeServer.setPaintFlags(_tvChangeServer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        _tvChangeServer.setText(_changeServerString);
        _tvChangeServer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        _banner.addView(_tvChangeServer);
        _banner.addView(_tvServerAddress);
        // The banner stays hidden until showBanner is called.
        _banner.setVisibility(View.GONE);

        //Set up webview
        _webView = new WebView(_context);
        _webView.setId(View.generateViewId());
        // The back key steps back in the WebView's history, and returning true keeps the key from
        // reaching the activity.
        _webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    _webView.goBack();
                    return true;
                }
                return false;
            }
        });
        _container.addView(_banner);
        _container.addView(_webView);
        // INVISIBLE keeps the layout in place while hiding the page until launchOrClose confirms
        // that eUnity loaded.
        _container.setVisibility(View.INVISIBLE);
        // Tapping change-server removes the overlay and calls onConnectionEnd in the Cordova page.
        _tvChangeServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _container.post(new Runnable() {
                    @Override
                    public void run() {
                        _parentLayout.removeView(_container);
                    }
                });
                _cordovaWebView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        _cordovaWebView.loadUrlIntoView("javascript:onConnectionEnd()", false);
                    }
                });
            }
        });
        _parentLayout.addView(_container);

        //Ensure webview appears starting below the toolbar
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        // A height of 0 with weight 1 makes the WebView fill whatever space is left below the
        // banner.
        _webView.setLayoutParams(webViewParams);
        _webView.setBackgroundColor(Color.parseColor("#000000"));

        _webView.getSettings().setDomStorageEnabled(true);
        // JavaScript must be enabled for the injected scripts and for the "android" bridge to run.
        _webView.getSettings().setJavaScriptEnabled(true);

        // Watchdog: if no page finishes and no error arrives within 15000 ms, the overlay is
        // removed and failure is reported. The task runs on the Timer's own thread, so its work is
        // posted. The clock starts before the exceptions fetch, so time spent fetching counts
        // toward the 15 seconds.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                _container.post(new Runnable() {
                    @Override
                    public void run() {
                        //If eunity is not loaded, get rid of this container and revert back to phone gap
                        _parentLayout.removeView(_container);
                    }
                });
                _cordovaWebView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        _cordovaWebView.loadUrlIntoView("javascript:onConnectionFailure()", false);
                    }
                });
            }
        }, 15000);

        // On each title received, the page is marked as loaded from PhoneGap.
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                //Lets eunity know that it is being loaded from phone gap
                view.loadUrl("javascript:window.isPhonegap = true;");
            }
        });
        // This loading client only decides whether to launch, and launchOrClose replaces it once
        // launch succeeds.
        _webView.setWebViewClient(new WebViewClient() {
            // Set by a load error, so the error page that finishes next reports nothing more.
            boolean _failed = false;

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The timer is cancelled so that the watchdog cannot report failure a second time.
                _failed = true;
                timer.cancel();
                _container.post(new Runnable() {
                    @Override
                    public void run() {
                        //If eunity is not loaded, get rid of this container and revert back to phone gap
                        _parentLayout.removeView(_container);
                    }
                });
                _cordovaWebView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        _cordovaWebView.loadUrlIntoView("javascript:onConnectionFailure()", false);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page, even an error page, stops the watchdog; cancelling an already
                // cancelled Timer has no effect.
                timer.cancel();
                if (_failed)
                    return;
                //The last argument checks in the page whether eunity is loaded
                if(_urlException.isException(url)) {
                    //Check if eunity is loaded
                    String launchOrCloseJs = String.format("javascript:android.launchOrClose(window.parent != self, true, %s);", "(function(){ try { return typeof EUNITY_BROWSER_CHECKER !== 'undefined' || typeof ServerGlobals !== 'undefined' || typeof EUNITY_viewer !== 'undefined' || (Array.from(document.styleSheets).find((s) => s.href.indexOf('eunity') != -1) != null); } catch { return false; }})()");
                    // For exception hosts viewer is passed as true, so a top-level page always
                    // takes the success branch of launchOrClose.
                    view.loadUrl(launchOrCloseJs);
                } else {
                    //Check if eunity is loaded
                    String launchOrCloseJs = String.format("javascript:android.launchOrClose(window.parent != self, typeof VIEWER !== 'undefined', %s);", "(function(){ try { return typeof EUNITY_BROWSER_CHECKER !== 'undefined' || typeof ServerGlobals !== 'undefined' || typeof EUNITY_viewer !== 'undefined' || (Array.from(document.styleSheets).find((s) => s.href.indexOf('eunity') != -1) != null); } catch { return false; }})()");
                    // Here viewer is true only when VIEWER exists. globalExists checks for eUnity
                    // globals or a stylesheet whose href contains 'eunity', and if both are false
                    // the overlay is dropped.
                    view.loadUrl(launchOrCloseJs);
                }
            }
        });

        //Add interface to webview in order to allow communication between page and application
        _webView.addJavascriptInterface(this, "android");

        // The fetch runs on another thread because network calls are not allowed on the UI thread,
        // and the UI thread does not wait for it: the first load is posted back once the request
        // ends, so the exceptions are there for the URL check.
        updateUrlExceptions(new Runnable() {
            @Override
            public void run() {
                _webView.loadUrl(_url.equals(_baseAddress) && !_urlException.isException(_url) ? _url + "/e/" : _url);
            }
        });
    }

    /**
     * Runs an ExceptionsUpdater that merges the fetched exceptions into _urlException and then
     * posts then to the WebView's queue. then also runs when the fetch fails, because the updater
     * turns errors into no change. If start throws, then never runs and the watchdog timer removes
     * the overlay.
     */
    private void updateUrlExceptions(final Runnable then) {
        ExceptionsUpdater eu = new ExceptionsUpdater(_baseAddress, _urlException) {
            @Override
            public void run() {
                // The merge has finished before then is posted, so then sees the updated
                // exceptions.
                super.run();
                _webView.post(then);
            }
        };
        try {
            eu.start();
        } catch (Exception e){}
    }
}
