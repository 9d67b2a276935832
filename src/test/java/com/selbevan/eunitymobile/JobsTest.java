/*
 * Each test starts a fresh MainActivity, usually starts a stub server through open(), then plays
 * the engine's callbacks or the page's interface calls and idles the main looper so that posted
 * work runs. It then reads the result from the view tree and from the last URL that each WebView
 * was asked to load. The fields hold the current test's activity, its content frame, the Cordova
 * view and the server with its address; @After closes the server. Helpers such as viewer() and
 * banner() assume the plugin's container is the last child of content, so they only work after a
 * create has added it.
 */
package com.selbevan.eunitymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import air.com.selbevan.eunitymobile.MainActivity;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job as the app runs it: MainActivity starts, Cordova creates WebViewManager from
 * res/xml/config.xml, the page's cordova.exec calls reach it through Cordova's PluginManager, and
 * the stub ViewerServer stands in for the viewer server. The tests do the engine's and the pages'
 * part: WebViewClient callbacks and calls on the "android" JavaScript interface.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    MainActivity activity;
    FrameLayout content;
    SystemWebView cordovaView;
    ViewerServer server;
    /**
     * The server's address; expected URLs in the assertions are built from it.
     */
    String base;

    @Before
    public void startApp() throws Exception {
        // A Robolectric sandbox keeps the plugin's static runnable from one test to the next.
        Field shared = WebViewManager.class.getDeclaredField("launchWebViewRunnable");
        // setAccessible lets reflection write the field whatever its declared access.
        shared.setAccessible(true);
        // For a static field the instance argument is ignored, so null is passed both as the
        // target and as the new value.
        shared.set(null, null);
        // setup() drives the activity through create, start and resume, so Cordova has built its
        // view and plugins before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // The Cordova view is the content frame's first child; anything the plugin adds comes
        // after it.
        cordovaView = (SystemWebView) content.getChildAt(0);
    }

    @After
    public void stopServer() {
        // Tests such as setSelectedValueBeforeCreateDoesNothing never start a server.
        if (server != null)
            server.close();
    }

    //Runs an action as the page's cordova.exec does, lets the UI thread run what was posted, and
    //returns the answer that Cordova's bridge would hand to the page's callbacks
    String exec(String action, JSONArray args) {
        // The queue is read by reflection because it is held inside the Cordova web view with no
        // public getter.
        NativeToJsMessageQueue answers = ReflectionHelpers.getField(cordovaView.getCordovaWebView(), "nativeToJsMessageQueue");
        answers.setBridgeMode(0);   // NoOpBridgeMode: answers wait until the page takes them
        // The service name, action, callback id and the arguments as a JSON string are what the
        // bridge passes for a page call; tests compare the tail of the answer with the success
        // message for this callback id.
        cordovaView.getCordovaWebView().getPluginManager().exec("WebViewManager", action, "WebViewManager1", args.toString());
        idle();
        // PluginManager logs an error for any exception but a JSONException
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginManager"))
            assertNotEquals(item.msg, Log.ERROR, item.type);
        // popAndEncode returns the queued answers as one encoded string, or null when nothing was
        // queued.
        return answers.popAndEncode(false);
    }

    //Starts the stub server with its exception list, then has the page open the viewer on it
    LaunchWebViewRunnable open(String serverExceptions, String path, String ehrExceptions) throws Exception {
        // Port 0 lets the system choose a free port, so tests never clash over one.
        server = new ViewerServer(0, serverExceptions);
        base = server.baseAddress();
        // The four arguments are the base address, the URL to load, the banner's link text and the
        // page's own exception map.
        exec("create", new JSONArray().put(base).put(base + path).put("Change server").put(new JSONObject(ehrExceptions)));
        awaitLoad();
        // The object exposed to the viewer as "android" is the plugin's runnable, which the tests
        // then call as the page would.
        return (LaunchWebViewRunnable) shadowOf(viewer()).getJavascriptInterface("android");
    }

    static void idle() {
        // idle() runs every task already posted to the main looper; posted work does not run
        // without it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    //Lets the UI thread run until the viewer is asked to load its first page, after the server's answer
    void awaitLoad() throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; on timeout it returns quietly and the caller's
        // assertions fail instead.
        for (int i = 0; i < 100 && viewerUrl() == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    LinearLayout container() {
        // Before create, the last child is the Cordova view itself and this cast fails.
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    RelativeLayout banner() {
        // The container holds the banner at index 0 and the viewer at index 1.
        return (RelativeLayout) container().getChildAt(0);
    }

    WebView viewer() {
        return (WebView) container().getChildAt(1);
    }

    String viewerUrl() {
        // Injected javascript: URLs count as loads here, so this shows both page loads and scripts
        // run in the viewer.
        return shadowOf(viewer()).getLastLoadedUrl();
    }

    String cordovaUrl() {
        return shadowOf(cordovaView).getLastLoadedUrl();
    }

    void assertClosed() {
        // Closed means the container is gone, leaving only the Cordova view, and the Cordova page
        // was told of the failure.
        assertEquals(1, content.getChildCount());
        assertEquals("javascript:onConnectionFailure()", cordovaUrl());
    }

    /**
     * A main-frame GET with a user gesture, as a tapped link produces, for the request form of
     * shouldOverrideUrlLoading.
     */
    static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // Job 1, and the app's start
    @Test
    public void createOpensTheViewer() throws Exception {
        // The server's array names partner.example.org first, so its remaining entries replace
        // that key's page-given list, while other.example.com keeps its own.
        LaunchWebViewRunnable first = open("[\"partner.example.org\",\"a.example.org\",\"b.example.org\"]", "",
                "{\"partner.example.org\":[\"old.example.org\"],\"other.example.com\":[\"x.example.com\"]}");

        // The container is added at once but stays invisible until the viewer is confirmed, and
        // the banner starts hidden.
        assertEquals(2, content.getChildCount());
        assertEquals(View.INVISIBLE, container().getVisibility());
        assertEquals(View.GONE, banner().getVisibility());
        TextView changeServer = (TextView) banner().getChildAt(0);
        assertEquals("Change server", changeServer.getText().toString());
        assertTrue((changeServer.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(base, ((TextView) banner().getChildAt(1)).getText().toString());
        // With an empty path the URL given is the bare base, yet the viewer is asked for base +
        // "/e/".
        assertEquals(base + "/e/", viewerUrl());
        JSONObject exceptions = first._urlException._urlExceptions;
        assertEquals("[\"a.example.org\",\"b.example.org\"]", exceptions.getJSONArray("partner.example.org").toString());
        assertEquals("[\"x.example.com\"]", exceptions.getJSONArray("other.example.com").toString());

        // A second create while the viewer is open answers success, reuses the same runnable and
        // loads the new URL.
        assertTrue(exec("create", new JSONArray().put(base).put(base + "/e/study").put("Other server").put(new JSONObject())).endsWith("S01 WebViewManager1 sOK"));
        awaitLoad();
        assertSame(first, shadowOf(viewer()).getJavascriptInterface("android"));
        assertEquals(base + "/e/study", viewerUrl());
    }

    @Test
    public void createWithFewerThanFourArgumentsQueuesNothing() {
        // With only three arguments nothing is added, and exec's log check shows no exception was
        // raised.
        exec("create", new JSONArray().put("http://127.0.0.1:1").put("http://127.0.0.1:1").put("Change server"));
        assertEquals(1, content.getChildCount());
    }

    // Job 2: the server's list arrives before the first load, which makes the base an exception,
    // and the UI thread does not wait for it
    @Test
    public void serverExceptionsComeBeforeTheFirstLoad() throws Exception {
        server = new ViewerServer(0, "[\"127.0.0.1\",\"docs.example.org\"]");
        // Holding the answer lets the test watch the state before the list arrives.
        server.hold = new CountDownLatch(1);
        base = server.baseAddress();
        exec("create", new JSONArray().put(base).put(base).put("Change server").put(new JSONObject("{\"127.0.0.1\":[\"old.example.org\"]}")));
        assertEquals(2, content.getChildCount());
        // The container is added while the first load still waits for the list.
        assertNull(viewerUrl());
        server.hold.countDown();
        awaitLoad();
        LaunchWebViewRunnable r = (LaunchWebViewRunnable) shadowOf(viewer()).getJavascriptInterface("android");
        assertEquals(base, viewerUrl());
        // The server's entry replaced the page-given old.example.org.
        assertEquals("[\"docs.example.org\"]", r._urlException._urlExceptions.getJSONArray("127.0.0.1").toString());
    }

    // Job 3
    @Test
    public void pageFinishedAsksTheViewerToCheck() throws Exception {
        open("[\"unused.example.org\"]", "", "{\"pacs.example.org\":[]}");
        WebViewClient client = shadowOf(viewer()).getWebViewClient();
        client.onPageFinished(viewer(), base + "/e/");
        // For the viewer's own page, the injected check tests for a VIEWER global in the page.
        assertTrue(viewerUrl().startsWith("javascript:android.launchOrClose(window.parent != self, typeof VIEWER !== 'undefined', "));
        client.onPageFinished(viewer(), "https://pacs.example.org/viewer");
        // For a host in the exception map, the second argument is the literal true instead of the
        // VIEWER test.
        assertTrue(viewerUrl().startsWith("javascript:android.launchOrClose(window.parent != self, true, "));
    }

    @Test
    public void viewerConfirmedShowsTheContainer() throws Exception {
        LaunchWebViewRunnable r = open("[\"unused.example.org\"]", "", "{}");
        WebViewClient loading = shadowOf(viewer()).getWebViewClient();

        // A page running inside a frame changes nothing: the container stays hidden.
        r.launchOrClose("true", "false", "false");
        idle();
        assertEquals(2, content.getChildCount());
        assertEquals(View.INVISIBLE, container().getVisibility());

        // Not in a frame with a viewer found: the container shows, the Cordova page hears of
        // success with the base address, and the loading WebViewClient is replaced.
        r.launchOrClose("false", "true", "false");
        idle();
        assertEquals(View.VISIBLE, container().getVisibility());
        assertEquals("javascript:onConnectionSuccess('" + base + "')", cordovaUrl());
        assertNotSame(loading, shadowOf(viewer()).getWebViewClient());
    }

    @Test
    public void noViewerCloses() throws Exception {
        LaunchWebViewRunnable r = open("[\"unused.example.org\"]", "", "{}");
        r.launchOrClose("false", "false", "false");
        idle();
        assertClosed();
    }

    @Test
    public void loadErrorCloses() throws Exception {
        open("[\"unused.example.org\"]", "", "{}");
        // A load error on the viewer's page ends the connection like a missing viewer.
        shadowOf(viewer()).getWebViewClient().onReceivedError(viewer(), WebViewClient.ERROR_CONNECT, "refused", base + "/e/");
        idle();
        assertClosed();
    }

    @Test
    public void noPageWithin15sCloses() throws Exception {
        open("[\"unused.example.org\"]", "", "{}");
        long start = System.currentTimeMillis();
        // Waits up to 18 s; the check after the loop requires at least 14 s to have passed, so an
        // early close fails the test.
        while (content.getChildCount() > 1 && System.currentTimeMillis() - start < 18000) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(System.currentTimeMillis() - start >= 14000);
        assertClosed();
    }

    // Job 4
    @Test
    public void bannerFollowsThePageAndTheExceptionUrls() throws Exception {
        LaunchWebViewRunnable r = open("[\"unused.example.org\"]", "", "{\"pacs.example.org\":[\"https://pacs.example.org/search\"]}");
        r.showBanner("true");
        idle();
        assertEquals(View.VISIBLE, banner().getVisibility());
        // Any string but "true", here "yes", hides the banner.
        r.showBanner("yes");
        idle();
        assertEquals(View.GONE, banner().getVisibility());

        r.launchOrClose("false", "true", "false");
        idle();
        WebViewClient client = shadowOf(viewer()).getWebViewClient();
        // After launch, a finished page on an excepted host shows the banner.
        client.onPageFinished(viewer(), "https://pacs.example.org/study/1");
        idle();
        assertEquals(View.VISIBLE, banner().getVisibility());
        // A URL starting with an excepted search-list entry hides it again.
        client.onPageFinished(viewer(), "https://pacs.example.org/search?list=1");
        idle();
        assertEquals(View.GONE, banner().getVisibility());
    }

    // Job 5
    @Test
    public void changeServerEndsTheConnection() throws Exception {
        open("[\"unused.example.org\"]", "", "{}");
        // The banner's first child is the change-server link.
        banner().getChildAt(0).performClick();
        idle();
        assertEquals(1, content.getChildCount());
        assertEquals("javascript:onConnectionEnd()", cordovaUrl());
    }

    // Job 6
    @Test
    public void linksLeaveForTheBrowserUnlessExcepted() throws Exception {
        LaunchWebViewRunnable r = open("[\"127.0.0.1\",\"example.org\",\"docs.example.net\"]", "", "{}");
        r.launchOrClose("false", "true", "false");
        idle();
        WebViewClient client = shadowOf(viewer()).getWebViewClient();

        // A host in no list is handed to the system as an ACTION_VIEW intent and kept out of the
        // viewer.
        assertTrue(client.shouldOverrideUrlLoading(viewer(), link("https://elsewhere.com/page")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://elsewhere.com/page", intent.getData().toString());
        // help.example.org matches the entry example.org as a subdomain, so it stays in the
        // viewer, as do docs.example.net and the base itself.
        assertFalse(client.shouldOverrideUrlLoading(viewer(), link("https://help.example.org/a")));
        assertFalse(client.shouldOverrideUrlLoading(viewer(), link("https://docs.example.net/b")));
        assertFalse(client.shouldOverrideUrlLoading(viewer(), link(base + "/e/study")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The Java literal holds a quote, a backslash, CR and LF; the expected script escapes each
        // as \', \\, \r and \n inside the single-quoted JavaScript string.
        r.windowOpen("https://example.org/it's\\a\r\nb");
        idle();
        assertEquals("javascript:document.addEventListener('deviceready', ()=>cordova.InAppBrowser.open('https://example.org/it\\'s\\\\a\\r\\nb', '_system'), false);", cordovaUrl());
    }

    // Job 7
    @Test
    public void selectWheelGoesToTheCordovaPageAndBack() throws Exception {
        LaunchWebViewRunnable r = open("[\"unused.example.org\"]", "", "{}");
        r.showWheelSelector("{\"id\":\"modality\",\"label\":\"Patient's\"}");
        idle();
        // The JSON is passed as a single-quoted string, so only its apostrophe gets escaped.
        assertEquals("javascript:window.showWheelSelector('{\"id\":\"modality\",\"label\":\"Patient\\'s\"}');", cordovaUrl());

        assertTrue(exec("setSelectedValue", new JSONArray().put("modality").put(2)).endsWith("S01 WebViewManager1 sOK"));
        // The index 2 is written into the script as the string "2".
        assertEquals("javascript:(function(){var selectElem = document.getElementById(\"modality\"); if(selectElem) selectElem.selectedIndex = \"2\";})();", viewerUrl());
    }

    @Test
    public void setSelectedValueBeforeCreateDoesNothing() {
        // Without a viewer, setSelectedValue must leave the Cordova page's last URL unchanged too.
        String before = cordovaUrl();
        exec("setSelectedValue", new JSONArray().put("modality").put(2));
        assertEquals(1, content.getChildCount());
        assertEquals(before, cordovaUrl());
    }

    // Job 8
    @Test
    public void backKeyGoesBackInTheViewer() throws Exception {
        open("[\"unused.example.org\"]", "", "{}");
        // The engine hands keys to the view's OnKeyListener, which Robolectric's WebView skips.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer(), "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed even with no history to go back to.
        assertTrue(keys.onKey(viewer(), KeyEvent.KEYCODE_BACK, back));
        shadowOf(viewer()).setCanGoBack(true);
        // With history, one back key makes exactly one goBack call.
        assertTrue(keys.onKey(viewer(), KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(viewer()).getGoBackInvocations());
    }

    // Job 9
    @Test
    public void pluginExcludesAutofill() throws Exception {
        open("[\"unused.example.org\"]", "", "{}");
        // The window's decor view, not only the viewer, is excluded from autofill along with its
        // descendants.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, activity.getWindow().getDecorView().getImportantForAutofill());
    }
}
