/*
 * Tests the game's own activities: MainActivity, which hands launch intents and input to the Unity
 * player and opens the portal app, and SnwCallbackActivity, which turns snwsa0006 links into a
 * page, an invite code or a return to the game. What the code launches is read from Robolectric's
 * started-activity queues and package manager.
 */
package net.dalrivik.sa0006;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.ui.SnwPaymentActivity;
import jp.renlarix.platform.android.unity3d.SnwCallbackActivity;
import jp.renlarix.platform.android.unity3d.AuthenticationTest;
import jp.renlarix.platform.android.unity3d.UnityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GameHost;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent portalIntent() {
        // The extras are spelled as the activity reads them, including "portal_packege_name".
        return new Intent(Intent.ACTION_MAIN).putExtra("app_id", 7)
                .putExtra("portal_packege_name", "jp.portal").putExtra("game_id", "g6");
    }

    private void assertResolvesToMainActivity(Intent started) {
        // resolveActivity has to find an alias whose targetActivity is MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.targetActivity);
    }

    @Test
    public void launchHandsTheIntentAndEventsToUnity() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch(portalIntent());
        MainActivity activity = controller.get();
        // SendIntentUnity joins app_id, portal package and game_id with commas.
        assertEquals("7,jp.portal,g6", MainActivity.SendIntentUnity());
        assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
        assertEquals(activity, UnityPlayer.currentActivity);
        controller.newIntent(new Intent().putExtra("app_id", 8).putExtra("game_id", "g7"));
        // After newIntent the values come from the new intent, and its missing package prints as
        // "null".
        assertEquals("8,null,g7", MainActivity.SendIntentUnity());
        // The key and touch events are both reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        controller.pause().resume().configurationChange(app.getResources().getConfiguration());
        controller.pause().stop().destroy();
        // Destroying the activity clears UnityPlayer.currentActivity.
        assertNull(UnityPlayer.currentActivity);
    }

    @Test
    public void checkAndOpenThePortal() throws Exception {
        MainActivity activity = GameHost.launch(portalIntent()).get();
        // The check is false until an activity with a MAIN/LAUNCHER filter is registered for the
        // package.
        assertFalse(activity.CheckPortalInstall("jp.portal"));
        ComponentName portal = new ComponentName("jp.portal", "jp.portal.Top");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(portal);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(portal, launcher);
        assertTrue(activity.CheckPortalInstall("jp.portal"));

        // ".Top" is joined to the package to give jp.portal.Top, and the extras carry app_id and
        // "packege_name".
        activity.OpenPortal("jp.portal", ".Top", 7, "sa0006", "g6");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.portal.Top", started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("app_id", 0));
        assertEquals("sa0006", started.getStringExtra("packege_name"));

        activity.OpenShopPortal("jp.portal", ".Shop", 7, "sa0006", "g6");
        Intent shop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with purchased_item_flag true sends "true" to ShopTop.OnShopResult, and a
        // cancel with no data sends "false".
        shadowOf(activity).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("purchased_item_flag", true));
        assertEquals("true", GameHost.await("ShopTop.OnShopResult"));
        activity.OpenShopPortal("jp.portal", ".Shop", 7, "sa0006", "g6");
        shop = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(shop, Activity.RESULT_CANCELED, null);
        assertEquals("false", GameHost.await("ShopTop.OnShopResult"));
    }

    @Test
    public void registerLinkOpensTheRegisterPageWhenAuthenticated() throws Exception {
        // The player is authenticated first, and the queue is cleared so that it holds only what
        // the link starts.
        AuthenticationTest.startGame();
        UnityManager._callAuthenticate("");
        GameHost.await("SnwCallbackReceiver.OnSuccessWithString");
        shadowOf(app).clearNextStartedActivities();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("snwsa0006://open/register?key=K1"));
        // The register link opens SnwPaymentActivity on the register page with the key carried
        // over, and then returns to the main activity.
        ActivityController<SnwCallbackActivity> callback = Robolectric.buildActivity(SnwCallbackActivity.class, link).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(SnwPaymentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://api.platform.example/page/register?key=K1", page.getStringExtra("url"));
        assertResolvesToMainActivity(shadowOf(app).getNextStartedActivity());
        callback.pause();
        // After pause the callback activity is finishing.
        assertTrue(callback.get().isFinishing());

        Robolectric.buildActivity(SnwCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("snwsa0006://open/invite?inviteCode=C9"))).setup();
        // An invite link stores its code, which _callGetInviteCode then returns.
        assertEquals("C9", UnityManager._callGetInviteCode());
    }

    @Test
    public void deepLinkOpensNothingElse() throws Exception {
        AuthenticationTest.startGame();
        // Without auth info, the register link only brings back the main activity and opens no
        // page.
        UnityManager._callRemoveAuthInfo();
        Robolectric.buildActivity(SnwCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("snwsa0006://open/register?key=K1"))).setup();
        assertResolvesToMainActivity(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The stored URI is cleared so that an earlier link cannot answer the check below; a path
        // other than invite stores no code.
        SnwCore.getInstance().setTmpOpenUri(null);
        Robolectric.buildActivity(SnwCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("snwsa0006://open/other?inviteCode=C9"))).setup();
        assertNull(UnityManager._callGetInviteCode());
    }
}
