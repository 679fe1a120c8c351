/*
 * IntentService that handles GCM intents on its worker thread. Only ordinary data messages are
 * acted on: their extras are posted synchronously to SnwNotificationCenter observers under
 * EVENT_PUSH_NOTIFICATION, then a system notification is built from the message text. Send-error
 * and deleted-message intents are only logged. Every call ends by releasing the wake lock held for
 * the intent by GcmBroadcastReceiver.
 */
package jp.renlarix.platform.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.renlarix.platform.android.common.SnwLogUtils;
import jp.renlarix.platform.android.common.SnwNotificationCenter;
import jp.renlarix.platform.android.internal.SnwCore;

/**
 * サービス
 * GCMからのメッセージを受け取るクラス<br>
 */
public class GcmIntentService extends IntentService {

	/**
	 * Key of the extra read as the notification id.
	 */
	private static final String NOTIFICATION_ID_KEY = "ul";
	private static final String NOTIFICATION_MESSAGE_KEY = "message";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The extras bundle is also the argument handed to push-notification observers.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d("GcmIntentService   Send error:", extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d("GcmIntentService   Deleted messages on server:", extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// メッセージを取り出す
				String msg = extras.getString(NOTIFICATION_MESSAGE_KEY);
				String notificationId = extras.getString(NOTIFICATION_ID_KEY);
				// Observers run on this service's worker thread; Runnable observers that touch
				// views must switch threads themselves, while Handler observers receive it on
				// their own looper.
				SnwNotificationCenter.getInstance().postNotification(
						SnwNotificationCenter.EVENT_PUSH_NOTIFICATION, extras);
				// メッセージから通知を作成する
				sendNotification(msg, notificationId);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * 通知を作成する
	 * 
	 * @param msg
	 * @param notificationId
	 */
	private void sendNotification(String msg, String notificationId) {

		// 静的領域の初期化を行う
		SnwCore.init(this);
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// ユニークIDを10000の間で作成する
		final SnwCore core = SnwCore.getInstance();
		// Math.random() is in [0, 1), so the product is in [0, 10000), the cast truncates to
		// 0..9999, and +1 gives 1..10000. Random ids make successive notifications usually stack,
		// but two that draw the same id replace each other.
		int uid = (int) (Math.random() * 10000) + 1;

		Intent notificationIntent = new Intent();
		// The target activity comes from SnwCore, so the tap opens whatever activity name is
		// configured there.
		notificationIntent.setClassName(this, core.getActivityNameLaunchFromNotification());
		// Brings an already running instance of that activity to the front instead of starting a
		// new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Request code 0 and an equal intent mean every notification maps to the same
		// PendingIntent, which FLAG_UPDATE_CURRENT keeps and updates.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// パッケージ管理の取得
		PackageManager packageManager = this.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = packageManager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// No notification is shown in this case, though observers were already notified of the
			// push.
			return;
		}

		//リソースIDのみ取得
		int iconId = appInfo.icon;

		//ビットマップに変換
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
				iconId);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setContentIntent(contentIntent);
		//ステータスバーに表示される文字列
		builder.setTicker(msg);
		// The app's icon resource id serves both as the small icon and, decoded to a bitmap, as
		// the large icon.
		builder.setSmallIcon(iconId);
		builder.setContentTitle(core.getAppName());
		// プッシュ情報
		builder.setContentText(msg);
		builder.setLargeIcon(icon);
		// 通知された時間
		builder.setWhen(System.currentTimeMillis());
		// 通知DEFAULTS設定(通知音・バイブレーション)
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		// ARGB colour for the LED, switched on and off for 2000 ms each.
		builder.setLights(0xff0000ff, 2000, 2000);
		// autocancelをする
		builder.setAutoCancel(true);

		// IDを指定した上で
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 実際に通知!
		nm.notify(uid, builder.build());

	}

	/**
	 * Applies the same sound, vibration and light settings that sendNotification sets inline.
	 */
	protected void setNotificationSetting(NotificationCompat.Builder builder) {
		// 通知DEFAULTS設定(通知音・バイブレーション)
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		builder.setLights(0xff0000ff, 2000, 2000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SnwLogUtils.d("GcmIntentService.onDestroy");
	}

}
