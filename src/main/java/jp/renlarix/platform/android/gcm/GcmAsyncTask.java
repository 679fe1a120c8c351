/*
 * Obtains a GCM registration id in the background, Base64-encodes it, then on the UI thread
 * registers it with the server only when it differs from the stored id. Every path continues to
 * SnwAuth.authGetSelf except a failed server registration, which posts EVENT_AUTH_FAILED with the
 * error instead. The stored id is updated only after the server accepts it, so a failure leaves
 * the old value and the next run tries again.
 */
package jp.renlarix.platform.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.renlarix.platform.android.api.SnwPushToken;
import jp.renlarix.platform.android.api.common.listener.SnwError;
import jp.renlarix.platform.android.api.common.listener.SnwOnRequestResultListener;
import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.internal.SnwCore;
import jp.renlarix.platform.android.seq.SnwAuth;

public class GcmAsyncTask extends AsyncTask<Boolean, Void, String> {

	/**
	 * Kept for constructing SnwAuth in the result callbacks; the application context is used for
	 * GCM.
	 */
	private Activity activity;

	private Context context;

	/**
	 * Holds the raw id; callRegisterToken's parameter of the same name is the Base64 form.
	 */
	private String registrationId;

	public GcmAsyncTask(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

	@Override
	protected String doInBackground(Boolean... params) {
		// Passing true as the first parameter skips registration and returns null, which makes
		// onPostExecute go straight to authGetSelf.
		if (params == null || params.length == 0 || params[0] == false) {
			// call gcm connection
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

			// レジストレーションID取得を非同期で行う
			SnwLogUtils.d("GCM SENDER ID="+ SnwCore.getInstance().getSenderId());
			// register blocks on the network, which is why it runs in doInBackground; an
			// IOException returns null and leaves the stored id unchanged.
			try {
				// registrationIdを取得する
				registrationId = gcm.register(SnwCore.getInstance().getSenderId());
				SnwLogUtils.d("registrationId=" + registrationId);
			} catch (IOException ex) {
				// 例外処理
				ex.printStackTrace();
				return null;
			}
			try {
				// NO_WRAP keeps the output on one line without a trailing newline, so the string
				// compares equal to the stored encoded id.
				String encodedRegId = Base64.encodeToString(registrationId.getBytes("UTF-8"), Base64.NO_WRAP);
				SnwLogUtils.d("base64 changed regid = " + encodedRegId);
				return encodedRegId;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String encodedRegId) {

		final SnwCore core = SnwCore.getInstance();

		// 保存済みのregistrationIdと比較し、異なる場合のみ登録する
		String oldRegId = core.getRegistrationId();

		// Compared in encoded form, because callRegisterToken stores the encoded value. A null
		// result (no registration id) registers nothing and keeps the stored id.
		if(encodedRegId != null && (oldRegId == null || oldRegId.isEmpty() || (!oldRegId.equals(encodedRegId)))) {
			callRegisterToken(encodedRegId);
		} else {
			// Reached when the id is unchanged or when no id was obtained.
			SnwAuth auth = new SnwAuth(activity);
			auth.authGetSelf();
		}
	}


	/**
	 * The parameter shadows the field and is the encoded id.
	 */
	private void callRegisterToken(final String registrationId) {
		final SnwCore core = SnwCore.getInstance();

		SnwLogUtils.d("call pushToken API");
		SnwPushToken pushToken = new SnwPushToken();
		pushToken.putPushToken(registrationId, new SnwOnRequestResultListener<Void>() {
			@Override
			public void onResponse(int statusCode, Void value) {
				SnwLogUtils.d("pushToken API success. registrationId=" + registrationId);

				// 成功した場合にのみ、registrationIdを保存する
				core.setRegistrationId(registrationId);
				// Runs only after the server accepted the token and the id was saved.
				core.setAppVersion(core.getAppVersion());
				SnwAuth auth = new SnwAuth(activity);
				auth.authGetSelf();	
			}

			@Override
			public void onError(SnwError error, int statusCode) {
				// The id is not saved here, so it still differs from the stored one on the next
				// run.
				SnwLogUtils.d("pushToken API error. statusCode=" + statusCode + ", error=" + error + ", registrationId=" + registrationId);

				// emit authenticateFailed event
				SnwNotificationCenter.getInstance().postNotification(
						SnwNotificationCenter.EVENT_AUTH_FAILED, error);
			}
		});
	}
}
