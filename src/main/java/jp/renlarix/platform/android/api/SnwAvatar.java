/*
 * Fetches a user's avatar image as a Bitmap. getAvatar defaults the user id to @me, rejects a
 * missing imageType or kind, and checks the network. It then sends type and kind as parameters to
 * /v1/avatar/{guid}/@self through startRequestResponseBitmap, with category code "09".
 */
package jp.renlarix.platform.android.api;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwHelpers;

/**
 * アバターを管理するクラスです
 * <br />
 */
public class SnwAvatar extends SnwApiBase {

    //
    // Const Values
    //
    private static final String WAPI_GET_AVATAR = "/v1/avatar/%s/@self";
    /**
     * Names of the parameters sent with the image request; kind takes one of the SNW_AVATAR_KIND_*
     * values below.
     */
    private static final String KEY_IMAGE_TYPE    = "type";

    private static final String KEY_KIND         = "kind";
    /** アバター画像 */
    public static final String SNW_AVATAR_KIND_AVATAR = "0";
    /** サムネイル画像 */
    public static final String SNW_AVATAR_KIND_THUMBNAIL = "1";
    /** その他画像 */
    public static final String SNW_AVATAR_KIND_OTHER_IMAGE = "2";
	
    //
	// APIs
	//
	/**
     * アバター画像を取得します。<br />
     * <br />
     * <br />
     * <b>【前提条件】</b> <br />
     * ・ネットワークが利用可能かを確認します。 <br />
     * <br />
     *
     * @param guid 取得するユーザーID。未指定の場合は自分のアバター画像を取得する。<br />
     *             ※特定のユーザーのアバター画像を取得する場合は、対象ユーザーのguidを指定する。<br />
     *             <br />
     * @param imageType 画像タイプを指定。<br />
     *                  <br />
     * @param kind アバター画像種類を指定。<br />
     *             SnwAvatar.SNW_AVATAR_KIND_AVATAR or SnwAvatar.SNW_AVATAR_KIND_THUMBNAIL<br />
     * @param listener
     *            API実行後のコールバック処理を実装したリスナー<br />
     *            <ul>
     *            <li>Bitmap resultBitmap：正常終了時に、アバター画像をbitmap として渡す。</li>
     *            <li>SnwError snwError：エラー発生時に、エラー情報を格納して返します。</li>
     *            </ul>
     *
     */
    public void getAvatar(
    		String guid,
    		final String imageType,
            final String kind,
            final SnwOnRequestResultListener<Bitmap> listener) {
    	
    	// Default: Myself
    	if (guid == null || guid.isEmpty()) {
    		// A null or empty guid is replaced, never rejected, so leaving it out fetches the
    		// caller's own avatar.
    		guid = VALUE_PF_ID_MYSELF;
    	}

        if (imageType == null || imageType.isEmpty()) {
            listener.onError(new SnwError("09",
                    "99",
                    "099",
                    "imageType is required."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }
        if (kind == null || kind.isEmpty()) {
            listener.onError(new SnwError("09",
                    "99",
                    "099",
                    "kind is required."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
            return;
        }
        
    	// Checked after the argument checks, so invalid input is reported even when the device is
    	// offline.
    	if (!SnwHelpers.isNetworkAvailable()) {
	        listener.onError(new SnwError("09",
                    "99",
                    "900",
                    "Network is unavailable."), SnwOnRequestResultListener.STATUS_CODE_NOVALUE);
			return;
		}

    	// リクエストパラメータ
        Map<String, Object> params = new HashMap<String, Object>();
        
        params.put(KEY_IMAGE_TYPE, imageType);
        params.put(KEY_KIND, kind);
        
        // guid is inserted by String.format without escaping. For example, guid @me gives a URL
        // ending in /social/api/rest/v1/avatar/@me/@self.
        String requestUrl = String.format(getWebApiBaseUrl() + WAPI_GET_AVATAR, guid);
        
        startRequestResponseBitmap(requestUrl, params, 
                "09",
                "00",
                listener);
	}
}
