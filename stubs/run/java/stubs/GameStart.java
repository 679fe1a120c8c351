/*
 * The game's start under Robolectric, the Android host: launches the game with the stand-in
 * servers and billing service, then plays the game's Unity script once: initialise the SDK,
 * authenticate, read the player's own profile. Every UnitySendMessage is printed as it arrives.
 * Run by the README's start command, not by the test command.
 */
package stubs;

import jp.renlarix.platform.android.unity3d.UnityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() throws Exception {
        GameHost.launch(null);
        UnityManager._initSnwPlugin(3, StubServers.IDENT_CODE_URL, StubServers.UPDATE_IDENT_CODE_URL, StubServers.PAY_TRAN_URL);
        UnityManager._callAuthenticate("");
        GameHost.await("SnwCallbackReceiver.OnSuccessWithString {\"listenerKey\":\"auth\"");
        UnityManager._callGetSelf("", "self");
        GameHost.await("SnwCallbackReceiver.OnSuccessWithString {\"listenerKey\":\"self\"");
        StubServers.stop();
    }
}
