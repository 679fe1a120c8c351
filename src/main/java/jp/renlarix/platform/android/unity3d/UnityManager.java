/*
 * Bridges a Unity game to the native SDK through static methods that Unity's C# side calls by
 * name. Each method either posts a UI-thread runnable (init, authentication, purchases) or builds
 * a one-off API object and hands it a result listener. Each listener replies by sending a message
 * to one receiver GameObject. The payload is built by SnwUtils.createResponseJson from the
 * caller's listener key, so Unity can match a reply to its request. Avatar bitmaps are the
 * exception: the success callback stores them in a static map keyed by listener key, and Unity
 * pulls them afterwards with _getAvatarImage.
 */
package jp.renlarix.platform.android.unity3d;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.renlarix.platform.android.api.SnwAppData;
import jp.renlarix.platform.android.api.SnwAvatar;
import jp.renlarix.platform.android.api.SnwAvatarInfo;
import jp.renlarix.platform.android.api.SnwIgnoreList;
import jp.renlarix.platform.android.api.SnwInviteCheck;
import jp.renlarix.platform.android.api.SnwModeration;
import jp.renlarix.platform.android.api.SnwPeople;
import jp.renlarix.platform.android.api.SnwPresentBoxCnt;
import jp.renlarix.platform.android.api.SnwRegist;
import jp.renlarix.platform.android.api.SnwSerialCode;
import jp.renlarix.platform.android.api.SnwUserGrade;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.api.dto.SnwResponseListDto;
import jp.renlarix.platform.android.api.dto.SnwResponseMapAndEntryListDto;
import jp.renlarix.platform.android.common.SnwApp;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.ui.SnwWebViewActivity;
import jp.renlarix.platform.android.unity3d.functions.SnwCallAuthenticate;
import jp.renlarix.platform.android.unity3d.functions.SnwCallBackupAuthenticate;
import jp.renlarix.platform.android.unity3d.functions.SnwCallInitializeSdk;
import jp.renlarix.platform.android.unity3d.functions.SnwCallLogoutAuthenticate;
import jp.renlarix.platform.android.unity3d.functions.SnwCallPurchaseCoin;
import jp.renlarix.platform.android.unity3d.functions.SnwCallPurchaseItem;
import jp.renlarix.platform.android.unity3d.util.SnwUtils;

import org.json.JSONObject;

/**
 * Holds only static members and no instance state apart from the avatar map, so every entry point
 * is called as a class method from Unity.
 */
public class UnityManager {

    /**
     * Name of the Unity GameObject that receives every reply sent from here; if it differs from
     * the object in the scene, UnitySendMessage has nowhere to deliver and no callback reaches the
     * game.
     */
    private static final String RECEIVER_OBJECT_NAME = "SnwCallbackReceiver";

    /**
     * Success callback name used when the reply carries no payload, only the listener key (put,
     * delete and update style calls).
     */
    private static final String METHOD_NAME_ONSUCCESS = "OnSuccess";
    /**
     * Success callback name used when the reply carries a JSON payload: a map, a list, a quoted
     * count or a quoted message.
     */
    private static final String METHOD_NAME_ONSUCCESS_STRING = "OnSuccessWithString";
    /**
     * Success callback name that only signals an avatar bitmap is ready; the image bytes
     * themselves are fetched separately through _getAvatarImage.
     */
    private static final String METHOD_NAME_ONSUCCESS_IMAGE = "OnSuccessWithImage";
    /**
     * Failure callback name shared by every request, including the early rejection of an unknown
     * purchase type.
     */
    private static final String METHOD_NAME_ONFAILURE = "OnFailure";

    /**
     * The three payment type codes accepted by _callPurchaseItem; any other integer is rejected
     * before any purchase work is posted.
     */
    private static final int PURCHASE_TYPE_STORE = 0;
    private static final int PURCHASE_TYPE_COIN = 10;
    private static final int PURCHASE_TYPE_POINT = 20;

    // 招待コード取得用Key
    private static final String PARAM_KEY_INVITECODE = "inviteCode";

    /**
     * The activity Unity currently holds supplies both the application context for initialization
     * and the thread used by each runOnUiThread dispatch below.
     */
    private static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Configures SnwApp with the mapped host and the three URLs, then starts SDK initialization on
     * the UI thread with no extras.
     */
    public static void _initSnwPlugin(int targetHostId, String getIdentCodeUrl,
                          String updateIdentCodeUrl, String payTranUrl) {
        SnwLogUtils.d("UnityManager#initSnwPlugin");

        // The application context is passed rather than the activity itself, so SnwApp is not tied
        // to the lifetime of the current activity.
        SnwApp.init(getCurrentActivity().getApplicationContext(), getTargetHostId(targetHostId),
                getIdentCodeUrl, updateIdentCodeUrl, payTranUrl);

        // Initialization runs asynchronously on the UI thread, so this method returns to Unity
        // before SnwCallInitializeSdk has executed.
        getCurrentActivity().runOnUiThread(new SnwCallInitializeSdk(null));
    }

    /**
     * Maps the integer sent from Unity onto the host enum. Values 0 to 4 map one to one. Any other
     * value, for example 7 or -1, logs a warning and falls back to SNW_HOST_ID_3, so a bad input
     * never fails initialization.
     */
    private static SnwApp.SnwTargetHostId getTargetHostId(int targetHostIdInt) {
        SnwApp.SnwTargetHostId targetHostId;
        switch (targetHostIdInt) {
            case 0:
                targetHostId = SnwApp.SnwTargetHostId.SNW_HOST_ID_0;
                break;
            case 1:
                targetHostId = SnwApp.SnwTargetHostId.SNW_HOST_ID_1;
                break;
            case 2:
                targetHostId = SnwApp.SnwTargetHostId.SNW_HOST_ID_2;
                break;
            case 3:
                targetHostId = SnwApp.SnwTargetHostId.SNW_HOST_ID_3;
                break;
            case 4:
                targetHostId = SnwApp.SnwTargetHostId.SNW_HOST_ID_4;
                break;
            default:
                SnwLogUtils.w("snwsdk", String.format("input targetHostId '%d' is invalid. " +
                        "targetHostId was set as 3.", targetHostIdInt));
                targetHostId = SnwApp.SnwTargetHostId.SNW_HOST_ID_3;
                break;
        }
        return targetHostId;
    }

    /**
     * Clears the stored authentication information synchronously on the calling thread and sends
     * no reply to Unity.
     */
    public static void _callRemoveAuthInfo() {
        SnwApp.getInstance().clearAuthenticateInfomation();
    }

    /**
     * Wraps the raw options string, unparsed, under the "options" key and runs the authentication
     * runnable on the UI thread; any reply is left to that runnable.
     */
    public static void _callAuthenticate(String options) {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("options", options);
        getCurrentActivity().runOnUiThread(new SnwCallAuthenticate(extras));
    }

    /**
     * Same dispatch as _callAuthenticate, but the options go to the runnable for the after-logout
     * flow.
     */
    public static void _callAuthenticateAfterLogout(String options) {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("options", options);
        getCurrentActivity().runOnUiThread(new SnwCallLogoutAuthenticate(extras));
    }

    /**
     * Same dispatch as _callAuthenticate, but the options go to the runnable for the after-backup
     * flow.
     */
    public static void _callAuthenticateAfterBackup(String options) {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("options", options);
        getCurrentActivity().runOnUiThread(new SnwCallBackupAuthenticate(extras));
    }

    /**
     * Starts the coin purchase flow on the UI thread with no extras.
     */
    public static void _callPurchaseCoin() {
        getCurrentActivity().runOnUiThread(new SnwCallPurchaseCoin(null));
    }

    /**
     * Accepts only the codes 0, 10 and 20. For example, type 5 sends OnFailure with the plain text
     * "Failed with unknown type", not a createResponseJson payload, so that reply carries no
     * listener key. A valid type posts the purchase runnable with the type, the item JSON and the
     * options.
     */
    public static void _callPurchaseItem(String itemsJson, int type, String options) {
        if ((type != PURCHASE_TYPE_COIN)
                && (type != PURCHASE_TYPE_STORE)
                && (type != PURCHASE_TYPE_POINT)) {
            UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                    "Failed with unknown type");
        } else {
            SnwLogUtils.d("items: " + itemsJson);
            SnwLogUtils.d("options: " + options);
            Map<String, Object> extras = new HashMap<String, Object>();
            // The payment type is stored as a boxed Integer, and the item JSON and options stay
            // unparsed strings for the runnable to interpret.
            extras.put("paymentType", type);
            extras.put("items", itemsJson);
            extras.put("options", options);
            getCurrentActivity().runOnUiThread(new SnwCallPurchaseItem(extras));
        }
    }

    /**
     * Synchronous lookup whose result is returned straight to Unity; a null or empty URL is only
     * logged as an error and is still returned unchanged to the caller.
     */
    public static String _callGetUrl(String key) {
        String urlStr = SnwWebViewActivity.getUrl(key);
        if ((urlStr == null) || (urlStr.isEmpty())) {
            SnwLogUtils.e(String.format(
                    Locale.getDefault(), "url for key [%s] is not exist", key));
        }
        return urlStr;
    }

    /**
     * Opens the web view from the current activity, with the options JSON converted to a map by
     * SnwUtils.convertToMap before it is passed on.
     */
    public static void _callLoadWebView(String url, String options) {
        SnwWebViewActivity.load(getCurrentActivity(), url, SnwUtils.convertToMap(options));
    }

    /**
     * Each asynchronous wrapper from here on follows the same pattern: an anonymous listener
     * captures the listener key, success maps to one of the three success names, and onError
     * converts the SnwError to JSON for OnFailure. This one reports success with a null payload.
     */
    public static void _callPutUser(String nickname, String sex, final String listenerKey) {
        SnwOnRequestResultListener<Void> callback = new SnwOnRequestResultListener<Void>() {
            @Override
            public void onResponse(int statusCode, Void aVoid) {
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS,
                        SnwUtils.createResponseJson(listenerKey, null));
            }

            @Override
            public void onError(SnwError error, int statusCode) {
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                        SnwUtils.createResponseJson(listenerKey,
                                SnwUtils.convertErrorToJson(error)));
            }
        };

        // The request object is created per call; the result arrives later through the callback,
        // not as a return value.
        SnwRegist registObj = new SnwRegist();
        registObj.putUser(nickname, sex, callback);
    }

    /**
     * Fetches the user's own profile; the response map of string pairs becomes a JSON object whose
     * text is the success payload.
     */
    public static void _callGetSelf(String guid, final String listenerKey) {
        SnwOnRequestResultListener<Map<String, String>> callback =
                new SnwOnRequestResultListener<Map<String, String>>() {
                    @Override
                    public void onResponse(int statusCode, Map<String, String> responseMap) {
                        // JSONObject built from a Map copies each entry as a key/value pair, so
                        // the payload is a flat object of strings.
                        JSONObject jsonObj = new JSONObject(responseMap);
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey, jsonObj.toString()));
                    }

                    @Override
                    public void onError(SnwError error, int statusCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));

                    }
                };

        SnwPeople peopleObj = new SnwPeople();
        peopleObj.getSelf(guid, callback);
    }

    /**
     * Paged and filtered friend query. Of the options, only the field list is split here; the
     * filter values CSV is forwarded as one raw string.
     */
    public static void _callGetFriends(String guid,
                                       String optionFieldCsv,
                                       String optionFilterBy,
                                       String optionFilterOp,
                                       String optionFilterValuesCsv,
                                       int optionCount,
                                       String optionOrder,
                                       int optionStartIndex,
                                       final String listenerKey) {
        SnwOnRequestResultListener<SnwResponseListDto> callback =
                new SnwOnRequestResultListener<SnwResponseListDto>() {
                    @Override
                    public void onResponse(int responseCode,
                                           SnwResponseListDto responseListDto) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertResponseListToJson(responseListDto)));
                    }

                    @Override
                    public void onError(SnwError error, int responseCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };

        // The comma-separated field names are turned into a list by SnwUtils.separateByComma
        // before the request.
        List<String> optionFieldList = SnwUtils.separateByComma(optionFieldCsv);
        // The sort key is derived, not passed in. For example, an empty optionOrder gives a null
        // sort key, while any non-empty order gives the fixed key "id".
        String optionSortBy = SnwUtils.isEmpty(optionOrder) ? null : "id";

        SnwPeople peopleObj = new SnwPeople();
        // Argument order matters here: order comes before the derived sort key, and count comes
        // before the start index, matching getFriend's parameter list.
        peopleObj.getFriend(guid, optionFieldList, optionFilterBy, optionFilterOp,
                optionFilterValuesCsv, optionOrder, optionSortBy, optionCount,
                optionStartIndex, callback);
    }

    /**
     * Saves key/value data: the JSON string is converted to a map and sent, and success replies
     * with no payload.
     */
    public static void _callPutData(String json, final String listenerKey) {
        SnwOnRequestResultListener<Void> callback = new SnwOnRequestResultListener<Void>() {
            @Override
            public void onResponse(int statusCode, Void aVoid) {
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS,
                        SnwUtils.createResponseJson(listenerKey, null));
            }

            @Override
            public void onError(SnwError error, int statusCode) {
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                        SnwUtils.createResponseJson(listenerKey,
                                SnwUtils.convertErrorToJson(error)));
            }
        };

        SnwAppData appDataObj = new SnwAppData();
        // The raw JSON is written to the debug log before conversion.
        SnwLogUtils.d(json);
        appDataObj.putData(SnwUtils.convertToMap(json), callback);
    }

    /**
     * Reads stored values for the listed keys and replies with the returned map as a JSON object
     * string.
     */
    public static void _callGetData(String keyString, final String listenerKey) {
        SnwOnRequestResultListener<Map<String, String>> callback =
                new SnwOnRequestResultListener<Map<String, String>>() {
                    @Override
                    public void onResponse(int statusCode, Map<String, String> responseMap) {
                        SnwLogUtils.d(responseMap.toString());
                        JSONObject jsonObj = new JSONObject(responseMap);
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey, jsonObj.toString()));
                    }

                    @Override
                    public void onError(SnwError error, int statusCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };

        List<String> keys;
        // Keys are split on commas with no trimming. For example, "a, b" yields "a" and " b",
        // "a,b," yields only "a" and "b" because split drops trailing empty strings, and null
        // yields an empty list.
        if (keyString != null) {
            keys = Arrays.asList(keyString.split(","));
        } else {
            keys = new ArrayList<String>();
        }
        SnwLogUtils.d(keyString);
        SnwAppData appDataObj = new SnwAppData();
        appDataObj.getData(keys, callback);
    }

    /**
     * Deletes the listed keys and replies with no payload; the key string is parsed exactly as in
     * _callGetData.
     */
    public static void _callDeleteData(String keyString, final String listenerKey) {
        SnwOnRequestResultListener<Void> callback = new SnwOnRequestResultListener<Void>() {
            @Override
            public void onResponse(int statusCode, Void aVoid) {
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS,
                        SnwUtils.createResponseJson(listenerKey, null));
            }

            @Override
            public void onError(SnwError error, int statusCode) {
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                        SnwUtils.createResponseJson(listenerKey,
                                SnwUtils.convertErrorToJson(error)));
            }
        };

        List<String> keys;
        // Same comma splitting as in _callGetData, with the same null-to-empty-list rule.
        if (keyString != null) {
            keys = Arrays.asList(keyString.split(","));
        } else {
            keys = new ArrayList<String>();
        }
        SnwLogUtils.d(keyString);
        SnwAppData appDataObj = new SnwAppData();
        appDataObj.deleteData(keys, callback);
    }

    /**
     * Holds each avatar bitmap between the success callback and Unity's follow-up fetch. A second
     * image stored under the same listener key replaces the first.
     */
    private static Map<String, Bitmap> avatarMap = new HashMap<String, Bitmap>();
    /**
     * Called only from the avatar success callback, before Unity is notified.
     */
    private static void setImage(Bitmap image, String listenerKey) {
        avatarMap.put(listenerKey, image);
    }

    /**
     * Returns the stored bitmap as PNG bytes and removes the entry. A missing key yields an empty
     * array, and so does a key mapped to null, whose entry is left in the map. A second fetch for
     * the same key also returns an empty array because the entry is already gone.
     */
    public static byte[] _getAvatarImage(String listenerKey) {
        byte[] ret;
        if (avatarMap.containsKey(listenerKey) == false) {
            ret = new byte[0];
        } else {
            Bitmap avatarImage = avatarMap.get(listenerKey);
            if (avatarImage == null) {
                ret = new byte[0];
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 100 and the returned
                // bytes reproduce the bitmap exactly.
                avatarImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                // Removal happens only on the non-null path, so each stored image can be retrieved
                // once.
                avatarMap.remove(listenerKey);
                ret = baos.toByteArray();
            }
        }
        return ret;
    }

    /**
     * Requests an avatar image. Success stores the bitmap and sends OnSuccessWithImage with a null
     * payload; Unity must then call _getAvatarImage with the same listener key to obtain the
     * bytes.
     */
    public static void _callGetAvatar(String guid, String type, String kind, final String listenerKey) {
        SnwOnRequestResultListener<Bitmap> callback = new SnwOnRequestResultListener<Bitmap>() {
            @Override
            public void onResponse(int statusCode, Bitmap bitmap) {
                // The bitmap is stored before Unity is notified, so a fetch made in response to
                // the message finds it in the map.
                setImage(bitmap, listenerKey);
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_IMAGE,
                        SnwUtils.createResponseJson(listenerKey, null));
            }

            @Override
            public void onError(SnwError error, int statusCode) {
                UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                        SnwUtils.createResponseJson(listenerKey,
                                SnwUtils.convertErrorToJson(error)));
            }
        };

        SnwAvatar avatarObj = new SnwAvatar();
        avatarObj.getAvatar(guid, type, kind, callback);
    }

    /**
     * Paged avatar info query; the response, which combines a map and an entry list, is converted
     * to JSON by convertResponseMapAndListToJson.
     */
    public static void _callGetAvatarInfo(String guid, int count, int startIndex,
                                          final String listenerKey) {
        SnwOnRequestResultListener<SnwResponseMapAndEntryListDto> callback =
                new SnwOnRequestResultListener<SnwResponseMapAndEntryListDto>() {
                    @Override
                    public void onResponse(int statusCode,
                                           SnwResponseMapAndEntryListDto responseMapAndEntryListDto) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertResponseMapAndListToJson(responseMapAndEntryListDto)));
                    }

                    @Override
                    public void onError(SnwError error, int statusCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };

        SnwAvatarInfo avatarInfoObj = new SnwAvatarInfo();
        avatarInfoObj.getAvatarInfo(guid, count, startIndex, callback);
    }

    /**
     * Paged ignore-list query for the given guid; the list response is converted with the same
     * converter as the friend list.
     */
    public static void _callGetIgnoreList(String guid, int count, int startIndex,
                                          final String listenerKey) {
        SnwOnRequestResultListener<SnwResponseListDto> callback =
                new SnwOnRequestResultListener<SnwResponseListDto>() {
                    @Override
                    public void onResponse(int responseCode,
                                           SnwResponseListDto responseListDto) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertResponseListToJson(responseListDto)));
                    }

                    @Override
                    public void onError(SnwError error, int responseCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };
        SnwIgnoreList snwIgnoreListObj = new SnwIgnoreList();
        snwIgnoreListObj.getIgnoreList(guid, count, startIndex, callback);
    }

    /**
     * Moderation check on text; the integer type is passed to isModerate as its decimal string,
     * for example 2 becomes "2", and the response map is returned as JSON.
     */
    public static void _callIsModerate(int type, String text,
                                       final String listenerKey) {
        SnwOnRequestResultListener<Map<String, String>> callback =
                new SnwOnRequestResultListener<Map<String, String>>() {
                    @Override
                    public void onResponse(int statusCode, Map<String, String> responseMap) {
                        JSONObject jsonObj = new JSONObject(responseMap);
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey, jsonObj.toString()));
                    }

                    @Override
                    public void onError(SnwError error, int statusCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };
        SnwModeration snwModerationObj = new SnwModeration();
        snwModerationObj.isModerate(String.valueOf(type), text,
                callback);
    }

    /**
     * Fetches the present box count and returns it as a quoted decimal, so a count of 3 becomes
     * the payload "\"3\"", a JSON string rather than a number.
     */
    public static void _callGetPresentBoxCnt(final String listenerKey) {
        SnwOnRequestResultListener<Integer> callback =
                new SnwOnRequestResultListener<Integer>() {
                    @Override
                    public void onResponse(int statusCode, Integer count) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey,
                                        String.format("\"%d\"", count)));
                    }

                    @Override
                    public void onError(SnwError error, int statusCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };
        SnwPresentBoxCnt snwPresentBoxCntObj = new SnwPresentBoxCnt();
        snwPresentBoxCntObj.getPresentBoxCnt(callback);
    }

    /**
     * Redeems a serial code for a campaign and forwards the server's message to Unity as the
     * success payload.
     */
    public static void _callUseSerialCode(String serial, String campaign,
                                          final String listenerKey) {
        SnwOnRequestResultListener<String> callback =
                new SnwOnRequestResultListener<String>() {
                    @Override
                    public void onResponse(int statusCode, String message) {
                        // The server message is quoted and escaped so the payload is a JSON string
                        // literal.
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey,
                                        JSONObject.quote(message)));
                    }

                    @Override
                    public void onError(SnwError error, int statusCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };
        SnwSerialCode snwSerialCodeObj = new SnwSerialCode();
        snwSerialCodeObj.useSerialCode(serial, campaign, callback);
    }

    /**
     *
     * try Get invite code
     *
     * @return null if there is no open URI or it has no invite code parameter.
     *         invite code otherwise.
     */
    public static String _callGetInviteCode() {
        String ret = null;
        // The open URI is read from SnwCore; this method reads only its query string.
        Uri uri = SnwCore.getInstance().getTmpOpenUri();
        if (uri != null) {
            // Uri.getQueryParameter returns the decoded value of the first "inviteCode" parameter,
            // or null when the parameter is absent.
            ret = uri.getQueryParameter(PARAM_KEY_INVITECODE);
        }

        return ret;
    }

    /**
     * Sends the invite code for checking and returns the response map as a JSON object string.
     */
    public static void _callInviteCheck(String inviteCode, final String listenerKey) {
        SnwOnRequestResultListener<Map<String, String>> callback =
                new SnwOnRequestResultListener<Map<String, String>>() {
                    @Override
                    public void onResponse(int responseCode, Map<String, String> responseMap) {
                        JSONObject jsonObj = new JSONObject(responseMap);
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS_STRING,
                                SnwUtils.createResponseJson(listenerKey, jsonObj.toString()));
                    }

                    @Override
                    public void onError(SnwError error, int responseCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };
        SnwInviteCheck snwInviteCheckObj = new SnwInviteCheck();
        snwInviteCheckObj.inviteCheck(inviteCode, callback);
    }

    /**
     * Sends the grade string unchanged to updateUserGrade and replies with no payload on success.
     */
    public static void _callUpdateUserGrade(String grade,
                                            final String listenerKey) {
        SnwOnRequestResultListener<Void> callback =
                new SnwOnRequestResultListener<Void>() {
                    @Override
                    public void onResponse(int statusCode, Void aVoid) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONSUCCESS,
                                SnwUtils.createResponseJson(listenerKey, null));
                    }

                    @Override
                    public void onError(SnwError error, int statusCode) {
                        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, METHOD_NAME_ONFAILURE,
                                SnwUtils.createResponseJson(listenerKey,
                                        SnwUtils.convertErrorToJson(error)));
                    }
                };
        SnwUserGrade snwUserGradeObj = new SnwUserGrade();
        snwUserGradeObj.updateUserGrade(grade, callback);
    }

}
