package jp.renlarix.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Collections;
import java.util.Map;

import jp.renlarix.platform.android.R;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.unity3d.AuthenticationTest;
import jp.renlarix.platform.android.unity3d.UnityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameHost;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    static final String MYPAGE = "https://api.platform.example/page/mypage";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void authenticate() throws Exception {
        AuthenticationTest.startGame();
        AuthenticationTest.authenticate("");
        // Clearing the activity starts recorded so far means openedPage and getNextStartedActivity
        // see only what the test itself starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @org.junit.After
    public void closePages() {
        new AuthenticationTest().closePages();
    }

    /** Opens url as Unity does and waits until the page's WebView was asked to load it. */
    static SnwWebViewActivity open(String url, String options) throws Exception {
        // The page's WebView is awaited through loaded before it is returned, so callers can read
        // its headers and clients at once.
        UnityManager._callLoadWebView(url, options);
        SnwWebViewActivity page = AuthenticationTest.openedPage();
        loaded(page);
        return page;
    }

    static WebView webView(SnwWebViewActivity page) {
        return page.findViewById(R.id.webview);
    }

    static String loaded(SnwWebViewActivity page) throws Exception {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, both idling the main looper
        // and letting other threads run; the result can still be null if no load was ever
        // requested.
        for (int i = 0; i < 500 && shadowOf(webView(page)).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    @Test
    public void getUrlGivesTheCommonSetting() throws Exception {
        assertEquals(MYPAGE, UnityManager._callGetUrl("mypage_url"));
        // An unknown setting name gives null.
        assertNull(UnityManager._callGetUrl("no_such_url"));
        // a reload runs without the UI thread and replaces what was loaded before
        SnwCore core = SnwCore.getInstance();
        core.addCommonSetting("mypage_url", "https://stale.example/");
        new jp.renlarix.platform.android.api.SnwCommonSetting().getCommonSettingApi();
        // getCommonSetting yields a list, so waiting for exactly [MYPAGE] shows the stale value
        // was dropped and not kept beside the new one; the wait is at most 250 times 20 ms.
        for (int i = 0; i < 250 && !Collections.singletonList(MYPAGE).equals(core.getCommonSetting("mypage_url")); i++) {
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList(MYPAGE), core.getCommonSetting("mypage_url"));
    }

    @Test
    public void trustedPageIsLoadedWithTheSdkHeaders() throws Exception {
        // Options JSON becomes the query string, so {"tab":"news"} loads MYPAGE?tab=news.
        SnwWebViewActivity page = open(MYPAGE, "{\"tab\":\"news\"}");
        assertEquals(MYPAGE + "?tab=news", loaded(page));
        Map<String, String> headers = shadowOf(webView(page)).getLastAdditionalHttpHeaders();
        assertTrue(headers.get("Authorization").startsWith("bearer "));
        assertEquals("sa0006", headers.get("ApplicationId"));
        assertEquals("snwsa0006", headers.get("ApplicationScheme"));
        assertEquals("android", headers.get("platform"));
        assertTrue(headers.containsKey("DeviceInformation"));
    }

    @Test
    public void untrustedPageHasACloseButton() throws Exception {
        SnwWebViewActivity page = open("https://elsewhere.example/news", "");
        // A page outside the platform's address gets no extra headers at all, so no bearer token
        // is sent there.
        assertEquals(Collections.emptyMap(), shadowOf(webView(page)).getLastAdditionalHttpHeaders());
        // The close button has no ID to look up, so it is found by searching the window's view
        // tree.
        Button close = find(page.getWindow().getDecorView(), Button.class);
        close.performClick();
        assertTrue(page.isFinishing());
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null when no view in the tree has that type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loginLogoutAndBackupCallbacks() throws Exception {
        SnwCore core = SnwCore.getInstance();
        SnwWebViewActivity page = open(MYPAGE, "");
        // A login callback carrying the current ident code and secret key succeeds; cancel=1 fails
        // with 0100-000, and a callback with no parameters fails with 0100-999.
        AuthenticationTest.navigate(page, "app://login_callback?ident_code=" + core.getIdentCode() + "&secret_key=" + core.getSecretKey());
        assertEquals("login successful", GameHost.await("SnwCallbackReceiver.OnLoginSuccess"));
        AuthenticationTest.navigate(page, "app://login_callback?cancel=1");
        assertTrue(GameHost.await("SnwCallbackReceiver.OnLoginFailure").contains("0100-000"));
        AuthenticationTest.navigate(page, "app://login_callback");
        assertTrue(GameHost.await("SnwCallbackReceiver.OnLoginFailure").contains("0100-999"));
        AuthenticationTest.navigate(page, "app://logout_callback");
        assertEquals("logout successful", GameHost.await("SnwCallbackReceiver.OnLogoutSuccess"));
        AuthenticationTest.navigate(page, "app://backup_callback?ident_code=I&secret_key=S");
        assertEquals("backup successful", GameHost.await("SnwCallbackReceiver.OnBackupSuccess"));
        // The backup callback stores its ident code, here I, as the one kept for backup.
        assertEquals("I", core.getIdentCodeForBackup());
    }

    @Test
    public void resignClearsTheAuthenticationAndReportsOnClose() throws Exception {
        SnwWebViewActivity page = open(MYPAGE, "");
        // navigate returns true here, and the parameters after redirect_url are added to the
        // redirect as its own query, so redirect_url=MYPAGE/bye&x=1 loads MYPAGE/bye?x=1.
        assertTrue(AuthenticationTest.navigate(page, "app://resign_callback?redirect_url=" + MYPAGE + "/bye&x=1"));
        assertEquals(MYPAGE + "/bye?x=1", shadowOf(webView(page)).getLastLoadedUrl());
        // The ident code is cleared as soon as the resign callback is handled, while the success
        // reaches Unity only after the page is closed and destroyed.
        assertNull(SnwCore.getInstance().getIdentCode());
        AuthenticationTest.navigate(page, "app://webview_close");
        AuthenticationTest.destroy(page);
        assertEquals("resign successful", GameHost.await("SnwCallbackReceiver.OnResignSuccess"));
    }

    @Test
    public void pushInviteRetryCloseAndLinkCallbacks() throws Exception {
        SnwWebViewActivity page = open(MYPAGE, "");
        WebView view = webView(page);
        AuthenticationTest.navigate(page, "app://pushnotify_callback?action=on");
        // Turning push on shows a dialog.
        assertTrue(shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null);
        SnwCore.getInstance().setRegistrationId("old");
        AuthenticationTest.navigate(page, "app://pushnotify_callback?action=off");
        assertNull(SnwCore.getInstance().getRegistrationId());
        // Turning push off clears the registration ID and tells the page through a javascript: URL
        // that calls pushSwitch with the app ID and false.
        assertEquals("javascript:javascript:pushSwitch(\"sa0006\", false);", shadowOf(view).getLastLoadedUrl());

        AuthenticationTest.navigate(page, "app://sns_login_callback?url=https://sns.example/login&state=1");
        // Like the redirect, the url parameter is loaded with the remaining parameters as its
        // query.
        assertEquals("https://sns.example/login?state=1", shadowOf(view).getLastLoadedUrl());
        AuthenticationTest.navigate(page, "app://retry_callback?url=" + MYPAGE + "&n=2");
        // The retry load does not appear right away, so this polls up to 200 times with 20 ms
        // sleeps, idling the main looper each time.
        for (int i = 0; i < 200 && !(MYPAGE + "?n=2").equals(shadowOf(view).getLastLoadedUrl()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(MYPAGE + "?n=2", shadowOf(view).getLastLoadedUrl());
        // A callback this test does not name elsewhere is still handled through its redirect_url.
        AuthenticationTest.navigate(page, "app://other?redirect_url=" + MYPAGE + "/next");
        assertEquals(MYPAGE + "/next", shadowOf(view).getLastLoadedUrl());

        AuthenticationTest.navigate(page, "market://details?id=x");
        // A market: link is handed to the system with ACTION_VIEW, and an outside https link opens
        // an activity that gets the address as its url extra.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        AuthenticationTest.navigate(page, "https://elsewhere.example/");
        assertEquals("https://elsewhere.example/", shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        AuthenticationTest.navigate(page, "app://invite_callback?inviteId=42");
        assertEquals("42", GameHost.await("SnwCallbackReceiver.OnInviteSuccess"));
        AuthenticationTest.navigate(page, "app://invite_callback?code=E1&detail=x");
        // Invite failure parameters reach Unity as a JSON object of code and detail.
        assertEquals("{\"code\":\"E1\",\"detail\":\"x\"}", GameHost.await("SnwCallbackReceiver.OnInviteFailure"));
        SnwWebViewActivity other = open(MYPAGE, "");
        AuthenticationTest.navigate(other, "app://webview_close");
        // webview_close finishes only the page it was sent to; OnCloseWebView is awaited once both
        // pages are destroyed.
        assertTrue(other.isFinishing());
        AuthenticationTest.destroy(other);
        AuthenticationTest.destroy(page);
        assertEquals("WebView Finished.", GameHost.await("SnwCallbackReceiver.OnCloseWebView"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        SnwWebViewActivity page = open(MYPAGE, "");
        android.webkit.WebChromeClient chrome = shadowOf(webView(page)).getWebChromeClient();
        // openFileChooser is not declared on the public WebChromeClient type, so it is looked up
        // by reflection on the client's own class.
        java.lang.reflect.Method chooser = chrome.getClass().getMethod("openFileChooser", android.webkit.ValueCallback.class, String.class, String.class);
        final android.net.Uri[] given = new android.net.Uri[1];
        // The one-element array lets the lambda record the Uri the page hands back.
        android.webkit.ValueCallback<android.net.Uri> upload = uri -> given[0] = uri;

        chooser.invoke(chrome, upload, "video/*", "");
        Intent choose = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, choose.getAction());
        assertEquals("video/*", ((Intent) choose.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = ((Intent[]) choose.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(page).receiveResult(choose, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/1")));
        assertEquals("content://media/1", given[0].toString());

        chooser.invoke(chrome, upload, "video/*", "");
        choose = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(choose, android.app.Activity.RESULT_CANCELED, null);
        assertNull(given[0]);

        // a recorded video whose result carries no data
        given[0] = android.net.Uri.EMPTY;
        // Uri.EMPTY is set first, so the null read below shows the callback was called with null
        // rather than left alone.
        chooser.invoke(chrome, upload, "video/*", "");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
        assertNull(given[0]);
    }

    @Test
    public void headerWebViewPostsTappedLinks() throws Exception {
        final String[] tapped = new String[1];
        // Registers for gotoUrl with a main-looper handler that stores the message's URL, which
        // the header view should post when a link is tapped.
        jp.renlarix.platform.android.common.SnwNotificationCenter.getInstance().addObserver(this, "gotoUrl",
                new android.os.Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(android.os.Message message) {
                        tapped[0] = (String) message.obj;
                    }
                });
        SnwHeaderWebView header = new SnwHeaderWebView(app);
        header.load(Collections.singletonMap("page", "top"));
        assertEquals("https://api.platform.example/page/header?page=top", shadowOf(header).getLastLoadedUrl());
        // shouldOverrideUrlLoading returns true, so the header view itself never navigates, and
        // the URL arrives through the notification only after the main looper is idled.
        assertTrue(shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, MYPAGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MYPAGE, tapped[0]);
    }

    @Test
    public void noNetworkAndPageErrorsReachUnity() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        UnityManager._callLoadWebView(MYPAGE, "");
        // With no active network the page is never opened and Unity gets error 9999-900 instead.
        assertEquals("{\"errorCode\":\"9999-900\",\"errorMsg\":\"Network is unavailable.\"}", GameHost.await("SnwCallbackReceiver.OnErrorWebView"));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(network);

        SnwWebViewActivity page = open(MYPAGE, "");
        // A load error finishes the page and reports 9999-999 with the error's description as
        // errorMsg.
        shadowOf(webView(page)).getWebViewClient().onReceivedError(webView(page), -2, "host lookup failed", MYPAGE);
        assertTrue(page.isFinishing());
        assertEquals("{\"errorCode\":\"9999-999\",\"errorMsg\":\"host lookup failed\"}", GameHost.await("SnwCallbackReceiver.OnErrorWebView"));
    }
}
