/*
 * Runs the UnityManager data and social calls end to end against a player authenticated before
 * each test through AuthenticationTest's helpers. Each call is tagged with a listener key, and its
 * answer is picked out of GameHost's recorded lines by that key. The helpers ok, response and
 * errorCode extract success payloads and error codes. otherPlayer switches the signed-in player by
 * changing the device id. Capture relays answers from Java listeners into the same recorder, so
 * one await mechanism covers both paths.
 */
package jp.renlarix.platform.android.unity3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Map;

import jp.renlarix.platform.android.api.SnwContribution;
import jp.renlarix.platform.android.api.SnwPeople;
import jp.renlarix.platform.android.api.dto.SnwResponseListDto;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.ui.PaymentTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {
    private String pfId;

    @Before
    public void authenticate() throws Exception {
        AuthenticationTest.startGame();
        pfId = AuthenticationTest.authenticate("").getString("pfId");
    }

    /** The payload of the next OnSuccess* for listenerKey. */
    private static String ok(String key) throws Exception {
        String line;
        // Takes every OnSuccess line in turn and drops the ones for other listener keys, so a
        // success for another key that arrives first is lost.
        do {
            line = GameHost.await("SnwCallbackReceiver.OnSuccess");
        } while (!line.contains("\"listenerKey\":\"" + key + "\""));
        return line;
    }

    private static JSONObject response(String key) throws Exception {
        return new JSONObject(ok(key)).getJSONObject("response");
    }

    private static String errorCode(String key) throws Exception {
        // Reads errorCode from the response object in the failure payload that PaymentTest.failure
        // returns for the key.
        return new JSONObject(PaymentTest.failure(key)).getJSONObject("response").getString("errorCode");
    }

    /** A second player, on another phone, who is then the one signed in. */
    private String otherPlayer() throws Exception {
        // A new ANDROID_ID makes the server see another device, so authenticating after logout
        // hands out a pfId different from the first one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "another-phone");
        UnityManager._callAuthenticateAfterLogout("");
        return new JSONObject(GameHost.await(AuthenticationTest.AUTH_OK)).getJSONObject("response").getString("pfId");
    }

    @Test
    public void putUserThenGetSelfAndAnotherUser() throws Exception {
        // The nickname "hero" is set for the current player.
        UnityManager._callPutUser("hero", "1", "put");
        ok("put");
        UnityManager._callGetSelf("", "self");
        JSONObject self = response("self");
        assertEquals("hero", self.getString("nickname"));
        assertEquals(pfId, self.getString("id"));
        String other = otherPlayer();
        // While signed in as the other player, passing pfId fetches the first player, who still
        // has the nickname "hero".
        UnityManager._callGetSelf(pfId, "other");
        assertEquals("hero", response("other").getString("nickname"));
        assertFalse(other.equals(pfId));
    }

    @Test
    public void getFriendsWithOptionsAndTheJavaFilters() throws Exception {
        String other = otherPlayer();
        // Asking only for "id,nickname" with the filter id equals pfId gives one entry with
        // exactly those two keys.
        UnityManager._callGetFriends("", "id,nickname", "id", "equals", pfId, 10, "ascending", 0, "friends");
        JSONObject list = response("friends");
        assertEquals(1, list.getInt("totalResults"));
        JSONObject entry = list.getJSONArray("entry").getJSONObject(0);
        assertEquals(pfId, entry.getString("id"));
        // The default nickname is "player" followed by the pfId without its "pf" prefix, so
        // "pf123" gives "player123".
        assertEquals("player" + pfId.substring(2), entry.getString("nickname"));
        assertEquals(2, entry.length());
        // With the fields left empty and the other player's id as the first argument, the first
        // entry is still the first player.
        UnityManager._callGetFriends(other, "", "id", "equals", pfId, 10, "", 0, "whole");
        assertEquals(pfId, response("whole").getJSONArray("entry").getJSONObject(0).getString("id"));

        // Slot i is filled by the Capture with index i, and its arrival is awaited as "Capture.i".
        final SnwResponseListDto[] got = new SnwResponseListDto[3];
        SnwPeople people = new SnwPeople();
        people.getFriendFilterById(null, null, pfId, new Capture<>(got, 0));
        // "nobody" in the id list is skipped, and pfId is the first entry.
        people.getFriendFilterByIds(null, null, Arrays.asList("nobody", pfId), null, null, 5, 0, new Capture<>(got, 1));
        people.getFriendFilterByHasApp(null, null, true, null, null, 5, 0, new Capture<>(got, 2));
        for (int i = 0; i < 3; i++) {
            GameHost.await("Capture." + i);
            assertEquals(pfId, got[i].getEntry().get(0).get("id"));
        }
        assertFalse(other.equals(pfId));
    }

    /** Hands a Java listener's result on, and tells Unity's recorder that it came. */
    static class Capture<T> implements jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener<T> {
        /**
         * The array is shared with the test, which reads the slot after awaiting the message.
         */
        private final Object[] into;
        private final int index;

        Capture(Object[] into, int index) {
            this.into = into;
            this.index = index;
        }

        @Override
        public void onResponse(int statusCode, T response) {
            into[index] = response;
            // The object "Capture" and the index as the method name make GameHost record
            // "Capture.<index>", which is the line the test awaits.
            com.unity3d.player.UnityPlayer.UnitySendMessage("Capture", String.valueOf(index), String.valueOf(statusCode));
        }

        @Override
        public void onError(jp.renlarix.platform.android.api.common.listener.SnwError error, int statusCode) {
            // An error sends its text instead and leaves the slot unset, so the test's read of
            // got[i] fails.
            com.unity3d.player.UnityPlayer.UnitySendMessage("Capture", String.valueOf(index), error.toString());
        }
    }

    @Test
    public void putGetAndDeleteData() throws Exception {
        // Two keys are stored; deleting "a" later must leave "b" untouched.
        UnityManager._callPutData("{\"a\":\"1\",\"b\":\"two\"}", "put");
        ok("put");
        UnityManager._callGetData("a,b", "get");
        JSONObject data = response("get");
        assertEquals("1", data.getString("a"));
        assertEquals("two", data.getString("b"));
        UnityManager._callDeleteData("a", "delete");
        ok("delete");
        UnityManager._callGetData("a,b", "again");
        data = response("again");
        assertFalse(data.has("a"));
        assertEquals("two", data.getString("b"));
    }

    @Test
    public void avatarImageIsGivenOnce() throws Exception {
        UnityManager._callGetAvatar("", "1", "0", "avatar");
        ok("avatar");
        // The first read gives a PNG that decodes to a width of 1, and the second read gives an
        // empty array, so the image can be read once.
        byte[] png = UnityManager._getAvatarImage("avatar");
        assertEquals(1, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertArrayEquals(new byte[0], UnityManager._getAvatarImage("avatar"));
    }

    @Test
    public void avatarInfoAndIgnoreListArePaged() throws Exception {
        // The reply has two entries, and the first itemId is pfId followed by "-item1".
        UnityManager._callGetAvatarInfo("", 2, 1, "info");
        JSONObject info = response("info");
        assertEquals(2, info.getJSONArray("entry").length());
        assertEquals(pfId + "-item1", info.getJSONArray("entry").getJSONObject(0).getString("itemId"));
        // The ignore list answers with 3 in all, startIndex 2, and "ignored2" as its first entry.
        UnityManager._callGetIgnoreList("", 1, 2, "ignore");
        JSONObject ignore = response("ignore");
        assertEquals(3, ignore.getInt("totalResults"));
        assertEquals(2, ignore.getInt("startIndex"));
        assertEquals("ignored2", ignore.getJSONArray("entry").getJSONObject(0).getString("id"));
    }

    @Test
    public void moderatePresentBoxSerialCodeAndGrade() throws Exception {
        UnityManager._callIsModerate(0, "hello", "moderate");
        assertEquals("success", response("moderate").getString("result"));
        // After a "gift" data key is stored, the present box count reads "1".
        UnityManager._callPutData("{\"gift\":\"1\"}", "put");
        ok("put");
        UnityManager._callGetPresentBoxCnt("box");
        assertEquals("1", new JSONObject(ok("box")).getString("response"));
        UnityManager._callUseSerialCode("ABCD1234", "winter", "serial");
        assertEquals("Serial code ABCD1234 for winter has been used.", new JSONObject(ok("serial")).getString("response"));
        // Using the same serial code a second time fails with 1300-101.
        UnityManager._callUseSerialCode("ABCD1234", "winter", "again");
        assertEquals("1300-101", errorCode("again"));
        // GetSelf shows the grade as "3" after the update.
        UnityManager._callUpdateUserGrade("3", "grade");
        ok("grade");
        UnityManager._callGetSelf("", "self");
        assertEquals("3", response("self").getString("grade"));
    }

    @Test
    public void inviteCodeFromTheOpenedLinkIsChecked() throws Exception {
        String other = otherPlayer();
        // The stored open URI carries pfId as its inviteCode, and _callGetInviteCode returns that
        // value for the check.
        SnwCore.getInstance().setTmpOpenUri(Uri.parse("snwsa0006://open/invite?inviteCode=" + pfId));
        UnityManager._callInviteCheck(UnityManager._callGetInviteCode(), "invite");
        assertEquals(pfId, response("invite").getString("inviterId"));
        // The other player is signed in, so checking that player's own id fails with 1400-102.
        UnityManager._callInviteCheck(other, "self");
        assertEquals("1400-102", errorCode("self"));
    }

    @Test
    public void contributionAndResultListener() throws Exception {
        // ResultListener reports to Unity's "Poster" object; the success text starts with "201 =>
        // {" and includes kind=1.
        new SnwContribution().contribution("", SnwContribution.SNW_CONTRIBUTION_KIND_TWITTER,
                SnwContribution.SNW_CONTRIBUTION_TYPE_MASK_NGWORD, "posted", new ResultListener<Map<String, String>>("Poster", "Done", "Failed"));
        String done = GameHost.await("Poster.Done");
        assertTrue(done, done.startsWith("201 => {"));
        assertTrue(done, done.contains("kind=1"));
        // An empty kind fails, and the error text begins with "(1699-099)".
        new SnwContribution().contribution("", "", "1", "posted", new ResultListener<Map<String, String>>("Poster", "Done", "Failed"));
        assertTrue(GameHost.await("Poster.Failed").startsWith("(1699-099)"));
    }

    @Test
    public void argumentNetworkAndServerErrorsReachUnity() throws Exception {
        // Empty or null arguments fail with a code per call: 0599-099, 1399-099, 1599-099 and
        // 0799-099.
        UnityManager._callPutUser("", "", "user");
        assertEquals("0599-099", errorCode("user"));
        UnityManager._callUseSerialCode("", "c", "serial");
        assertEquals("1399-099", errorCode("serial"));
        UnityManager._callUpdateUserGrade("", "grade");
        assertEquals("1599-099", errorCode("grade"));
        UnityManager._callGetData(null, "data");
        assertEquals("0799-099", errorCode("data"));

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no network, GetSelf fails with 0699-900 and the box count with a code ending in
        // -900; the network is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        UnityManager._callGetSelf("", "offline");
        assertEquals("0699-900", errorCode("offline"));
        UnityManager._callGetPresentBoxCnt("box");
        assertTrue(errorCode("box").endsWith("-900"));
        shadowOf(cm).setActiveNetworkInfo(network);

        // An unknown user id gives 0600-404.
        UnityManager._callGetSelf("pf-nobody", "unknown");
        assertEquals("0600-404", errorCode("unknown"));
    }
}
