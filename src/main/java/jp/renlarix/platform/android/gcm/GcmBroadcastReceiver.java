/*
 * Takes a received broadcast and restarts it as a start of GcmIntentService in the same package,
 * keeping the device awake until that service runs.
 */
package jp.renlarix.platform.android.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMからのメッセージを受け取り、GcmIntentServiceへ渡す<br>
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Setting an explicit component reroutes the same intent, extras included, so the service
		// sees the message exactly as it arrived.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// 端末をスリープさせずにサービスを起動する
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
