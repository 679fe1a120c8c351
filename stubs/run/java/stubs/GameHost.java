/*
 * Stand-in for the phone the game is installed on: starts the stand-in servers, puts the billing
 * stand-in behind the Play Store's bind intent, grants what the installer grants, gives the phone
 * its ANDROID_ID, launches the game's launcher activity under Robolectric, and records what Unity
 * receives.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dalrivik.sa0006.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class GameHost {
    /** Every UnitySendMessage line, in order. */
    public static final List<String> unity = new CopyOnWriteArrayList<>();
    private static PrintStream console;

    private GameHost() {
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        StubServers.start();
        if (console == null) {
            console = System.out;
            System.setOut(new PrintStream(console, true) {
                @Override
                public void println(String line) {
                    if (line != null && line.startsWith("UnitySendMessage ")) {
                        unity.add(line.substring("UnitySendMessage ".length()));
                    }
                    super.println(line);
                }
            });
        }
        unity.clear();
        Billing.owned.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new java.util.Random().nextLong()));
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", "InAppBillingService"), new Billing(app));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until Unity has received a message starting with prefix. */
    public static String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : unity) {
                if (line.startsWith(prefix)) {
                    unity.remove(line);
                    return line.substring(line.indexOf(" ") + 1);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Unity got no " + prefix + "; it got " + unity);
    }
}
