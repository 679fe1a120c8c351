/*
 * Robolectric tests that send a GCM receive broadcast into the app, check that the receiver hands
 * it to GcmIntentService, run that service by hand, and then look at what reached Unity through
 * GameHost and what the notification manager holds. A plain message must reach both; messages
 * typed send_error or deleted_messages must reach neither.
 */
package jp.renlarix.platform.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import jp.renlarix.platform.android.unity3d.AuthenticationTest;

import net.dalrivik.sa0006.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launch() throws Exception {
        AuthenticationTest.startGame();
    }

    /**
     * Builds the receive intent with message "hello"; a null type leaves message_type out, which
     * is the plain-message case.
     */
    private Intent push(String type) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello").putExtra("ul", "5");
        return type == null ? gcm : gcm.putExtra("message_type", type);
    }

    private void deliver(Intent gcm) {
        // setPackage keeps the broadcast inside the app so its own receiver gets it, and idling
        // the main looper lets onReceive run before the started service is read.
        app.sendOrderedBroadcast(gcm.setPackage(app.getPackageName()), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records the service start but does not run it, so onHandleIntent is called
        // directly on a service built with that intent.
        Robolectric.buildIntentService(GcmIntentService.class, service).get().onHandleIntent(service);
    }

    @Test
    public void pushMessageReachesUnityAndTheStatusBar() throws Exception {
        deliver(push(null));
        assertEquals("hello", GameHost.await("SnwCallbackReceiver.OnReceivePushNotification"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("sa0006", shadowOf(n).getContentTitle());
        assertEquals("hello", shadowOf(n).getContentText());
        // Tapping the notification must open the game's MainActivity.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void sendErrorAndDeletedMessagesPostNothing() throws Exception {
        deliver(push("send_error"));
        deliver(push("deleted_messages"));
        // Both typed messages go through the same service path, yet no notification is posted and
        // nothing is queued for Unity.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(GameHost.unity.isEmpty());
    }
}
