/*
 * Tests the SDK's authentication as the Unity side drives it. Each test launches the game,
 * initialises the plugin, calls UnityManager entry points and then waits in GameHost.await for the
 * callback line that Unity records. SnwCore is a singleton, so tests read back what authentication
 * stored from it directly. The static helpers startGame, authenticate, openedPage, navigate and
 * destroy are also used by other test classes to reach a signed-in state or to drive a web page
 * without loading it. A page is destroyed by closePages after each test only if openedPage put it
 * in the pages map.
 */
package jp.renlarix.platform.android.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.renlarix.platform.android.R;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.ui.SnwWebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameHost;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * The awaited text for this prefix parses as a JSON object whose "response" field holds the
     * authenticated player, which is how authenticate reads pfId and grade.
     */
    public static final String AUTH_OK = "SnwCallbackReceiver.OnSuccessWithString {\"listenerKey\":\"auth\"";
    /**
     * The prefix of a failure callback for the same "auth" listener key; tests check the error
     * code contained in the text it returns.
     */
    static final String AUTH_NG = "SnwCallbackReceiver.OnFailure {\"listenerKey\":\"auth\"";

    @Before
    public void launch() throws Exception {
        // Every test in this class starts from a launched game with the plugin initialised against
        // the StubServers URLs.
        startGame();
    }

    /** Launches the game and initialises the SDK, as the game's scripts do first. */
    public static void startGame() throws Exception {
        // A null intent launches the game without portal extras.
        GameHost.launch(null);
        // With 3 as the first argument, the first test shows that the target host becomes
        // api.platform.example.
        UnityManager._initSnwPlugin(3, StubServers.IDENT_CODE_URL, StubServers.UPDATE_IDENT_CODE_URL, StubServers.PAY_TRAN_URL);
    }

    /**
     * Only a success line ends this wait, so a failing authentication does not return here; tests
     * that expect failure await AUTH_NG themselves.
     */
    public static JSONObject authenticate(String options) throws Exception {
        UnityManager._callAuthenticate(options);
        return new JSONObject(GameHost.await(AUTH_OK)).getJSONObject("response");
    }

    @Test
    public void initChoosesTheHostAndRegistersTheUnityObservers() throws Exception {
        // Worked case: 3 gives api.platform.example, 4 gives stg-api.platform.example, and 7 goes
        // back to api.platform.example, so a later init call overrides the earlier host.
        assertEquals("api.platform.example", SnwCore.getInstance().getTargetHost());
        UnityManager._initSnwPlugin(4, "a", "b", "c");
        assertEquals("stg-api.platform.example", SnwCore.getInstance().getTargetHost());
        UnityManager._initSnwPlugin(7, "a", "b", "c");
        assertEquals("api.platform.example", SnwCore.getInstance().getTargetHost());
        // Posting "finishWebView" reaching Unity as OnCloseWebView with the text "WebView
        // Finished." shows that init registered the observer.
        jp.renlarix.platform.android.common.SnwNotificationCenter.getInstance().postNotification("finishWebView");
        assertEquals("WebView Finished.", GameHost.await("SnwCallbackReceiver.OnCloseWebView"));
    }

    @Test
    public void authenticateANewDeviceThenAKnownOne() throws Exception {
        // On a fresh device the first authentication hands out a pfId starting with "pf", grade
        // "1.0", and stores the same pfId in SnwCore.
        JSONObject first = authenticate("");
        assertTrue(first.getString("pfId").startsWith("pf"));
        assertEquals("1.0", first.getString("grade"));
        assertEquals(first.getString("pfId"), SnwCore.getInstance().getPfId());
        // no GCM id on this phone: the id stored before stays and no empty push token is sent
        SnwCore.getInstance().setRegistrationId("stored");
        // A second authentication from the same device gets the same pfId back.
        assertEquals(first.getString("pfId"), authenticate("").getString("pfId"));
        assertEquals("stored", SnwCore.getInstance().getRegistrationId());
    }

    @Test
    public void approvePageGivesTheAuthCode() throws Exception {
        // The login "required" option makes the SDK open a page instead of finishing on its own;
        // the result comes only after that page's callback.
        UnityManager._callAuthenticate("{\"login\":\"required\"}");
        SnwWebViewActivity page = openedPage();
        // The page's "url" extra is requested directly, with redirects turned off so that the 302
        // and its Location header can be read.
        HttpURLConnection approve = (HttpURLConnection) new URL(page.getIntent().getStringExtra("url")).openConnection();
        approve.setInstanceFollowRedirects(false);
        assertEquals(302, approve.getResponseCode());
        // Handing Location to the page's WebViewClient is what completes authentication and sends
        // the success line.
        navigate(page, approve.getHeaderField("Location"));
        assertTrue(new JSONObject(GameHost.await(AUTH_OK)).getJSONObject("response").getString("pfId").startsWith("pf"));
    }

    @Test
    public void approvePageCanceled() throws Exception {
        UnityManager._callAuthenticate("{\"login\":\"required\"}");
        // A callback URL carrying cancel=1 ends authentication with error 0002-000.
        navigate(openedPage(), "app://authcode_callback?cancel=1");
        assertTrue(GameHost.await(AUTH_NG).contains("0002-000"));
    }

    @Test
    public void authenticateAfterLogoutStartsAgain() throws Exception {
        String pfId = authenticate("").getString("pfId");
        // Authenticating again after logout from the same device restores the same pfId.
        UnityManager._callAuthenticateAfterLogout("");
        assertEquals(pfId, new JSONObject(GameHost.await(AUTH_OK)).getJSONObject("response").getString("pfId"));
    }

    @Test
    public void authenticateAfterBackupRestoresTheBackedUpPair() throws Exception {
        String pfId = authenticate("").getString("pfId");
        SnwCore core = SnwCore.getInstance();
        String identCode = core.getIdentCode();
        String secretKey = core.getSecretKey();
        // The backup callback is only handled by a page, so one is opened first.
        UnityManager._callLoadWebView("https://api.platform.example/page/mypage", "");
        // The ident code and secret key read above are handed back through the page as a backup.
        navigate(openedPage(), "app://backup_callback?ident_code=" + identCode + "&secret_key=" + secretKey);
        assertEquals("backup successful", GameHost.await("SnwCallbackReceiver.OnBackupSuccess"));
        // After clearAuthInfo, the authentication below can only succeed through the backed-up
        // pair, and the assertions show that it restores both the pfId and the ident code.
        core.clearAuthInfo();
        UnityManager._callAuthenticateAfterBackup("");
        assertEquals(pfId, new JSONObject(GameHost.await(AUTH_OK)).getJSONObject("response").getString("pfId"));
        assertEquals(identCode, core.getIdentCode());

        // a backed-up pair the game server does not know fails once, asking no auth code with it
        core.setIdentCodeForBackup("unknown");
        UnityManager._callAuthenticateAfterBackup("");
        assertTrue(GameHost.await(AUTH_NG).contains("0001-404"));
        // The message prints every recorded line; the check passes only when no AUTH_NG line is
        // left after the await above took one.
        assertTrue(GameHost.unity.toString(), GameHost.unity.stream().noneMatch(line -> line.startsWith(AUTH_NG)));
    }

    @Test
    public void removeAuthInfoClearsTheCredentials() throws Exception {
        authenticate("");
        // Removing the auth info nulls the ident code, the auth code and the access token, and a
        // later call that needs the player then fails.
        UnityManager._callRemoveAuthInfo();
        SnwCore core = SnwCore.getInstance();
        assertNull(core.getIdentCode());
        assertNull(core.getAuthCode());
        assertNull(core.getSnwAccessToken().getAccessToken());
        UnityManager._callGetSelf("", "self");
        // The failure arrives on the "self" listener key with an errorCode field.
        assertTrue(GameHost.await("SnwCallbackReceiver.OnFailure {\"listenerKey\":\"self\"").contains("errorCode"));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        String pfId = authenticate("").getString("pfId");
        String token = SnwCore.getInstance().getSnwAccessToken().getAccessToken();
        // Once the server refuses the current tokens, GetSelf still succeeds for this pfId with a
        // different access token, so the SDK got a new token and retried the call.
        StubServers.expireAccessTokens();
        UnityManager._callGetSelf("", "self");
        assertTrue(GameHost.await("SnwCallbackReceiver.OnSuccessWithString {\"listenerKey\":\"self\"").contains(pfId));
        assertNotEquals(token, SnwCore.getInstance().getSnwAccessToken().getAccessToken());
    }

    @Test
    public void refusedRefreshTokenFallsBackToTheAuthCodeGrant() throws Exception {
        authenticate("");
        StubServers.expireAccessTokens();
        SnwCore core = SnwCore.getInstance();
        // The access token is kept, with type "Bearer" and 3600 as its lifetime, but the refresh
        // token is replaced by one the server does not know.
        core.setSnwAccessToken(new jp.renlarix.platform.android.common.SnwAccessToken(
                core.getSnwAccessToken().getAccessToken(), "Bearer", 3600, "unknown-refresh-token"));
        UnityManager._callGetSelf("", "self");
        // There is no assertion: the success line arriving for "self" is the check.
        GameHost.await("SnwCallbackReceiver.OnSuccessWithString {\"listenerKey\":\"self\"");
    }

    @Test
    public void authenticationErrorsReachUnity() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, authentication fails with 0099-900; the saved network is put
        // back afterwards so the later steps can reach the servers.
        shadowOf(cm).setActiveNetworkInfo(null);
        UnityManager._callAuthenticate("");
        assertTrue(GameHost.await(AUTH_NG).contains("0099-900"));
        shadowOf(cm).setActiveNetworkInfo(network);

        // An ident code URL that the game server does not serve gives 0001-404.
        UnityManager._initSnwPlugin(3, "https://game.sa0006.example/missing", StubServers.UPDATE_IDENT_CODE_URL, StubServers.PAY_TRAN_URL);
        UnityManager._callAuthenticate("");
        assertTrue(GameHost.await(AUTH_NG).contains("0001-404"));

        // a game server that answers with an unexpected status is reported once, with that status
        UnityManager._initSnwPlugin(3, "https://api.platform.example/oauth/get_access_token", StubServers.UPDATE_IDENT_CODE_URL, StubServers.PAY_TRAN_URL);
        UnityManager._callAuthenticate("");
        assertTrue(GameHost.await(AUTH_NG).contains("\"errorCode\":\"0001-400\",\"errorMsg\":\"get_ident_code error.\""));

        // the UI thread does not wait for a game server that does not answer
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // The server socket takes connections on a free port but never answers, and
            // _callAuthenticate has to return within 5000 ms.
            UnityManager._initSnwPlugin(3, "https://game.sa0006.example:" + silent.getLocalPort() + "/ident_code", StubServers.UPDATE_IDENT_CODE_URL, StubServers.PAY_TRAN_URL);
            long start = System.currentTimeMillis();
            UnityManager._callAuthenticate("");
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        // The failure for the silent server arrives later; it is consumed here so that the next
        // await gets its own line.
        GameHost.await(AUTH_NG);

        PackageInfo su = new PackageInfo();
        su.packageName = "com.noshufou.android.su";
        su.applicationInfo = new android.content.pm.ApplicationInfo();
        su.applicationInfo.packageName = su.packageName;
        // With a package of that name installed, authentication fails with 0000-001.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(su);
        UnityManager._callAuthenticate("");
        assertTrue(GameHost.await(AUTH_NG).contains("0000-001"));
    }

    /**
     * Each page is mapped to its controller, because closing a page needs the controller to run
     * the lifecycle; the map is static so that pages opened through the helpers by other classes
     * are closed too.
     */
    static final java.util.Map<SnwWebViewActivity, org.robolectric.android.controller.ActivityController<?>> pages = new java.util.HashMap<>();

    /** Closes a page that openedPage opened, as Android does once it has finished. */
    public static void destroy(SnwWebViewActivity page) {
        // The page must have come from openedPage and must not be destroyed yet, otherwise remove
        // returns null.
        pages.remove(page).pause().stop().destroy();
    }

    @org.junit.After
    public void closePages() {
        // The keys are copied because destroy removes entries from pages while the loop runs.
        for (SnwWebViewActivity page : new java.util.ArrayList<>(pages.keySet())) {
            destroy(page);
        }
    }

    public static SnwWebViewActivity openedPage() throws Exception {
        // Polls 100 times, idling the main looper and sleeping 20 ms each round (about 2 s in
        // all), until an activity with a component is started.
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // the store's own screen, which is no page of the game
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } else if (next != null) {
                // The named class must be an SnwWebViewActivity, otherwise asSubclass throws
                // ClassCastException.
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // The intent is taken off the queue so that a later call does not open the same
                // page twice.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                org.robolectric.android.controller.ActivityController<? extends SnwWebViewActivity> page =
                        Robolectric.buildActivity(type.asSubclass(SnwWebViewActivity.class), next).setup();
                pages.put(page.get(), page);
                return page.get();
            }
            Thread.sleep(20);
        }
        // The recorded Unity lines show what arrived instead of a page.
        throw new AssertionError("no page opened; Unity got " + GameHost.unity);
    }

    /** Does what the page does: navigates to url, as a WebView hands it to its client. */
    public static boolean navigate(SnwWebViewActivity page, String url) {
        WebView view = page.findViewById(R.id.webview);
        // Calls the page's own WebViewClient the way a WebView would and returns whether the
        // client took the URL.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }
}
