package jp.renlarix.platform.android.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * @param <T>
 *            {@link Activity} by which this handler is referred.
 * @param <V>
 *            A type of data that is passed to this handler.
 */
public abstract class SnwHandlerForNotification<T extends Activity, V> extends Handler {

	/**
	 * Weak, so a pending message does not keep a finished activity in memory.
	 */
	private final WeakReference<T> ref;

	/**
	 * Creates a new SnwHandlerForNotification with delegating a activity instance for weak
	 * reference to it. Its messages are handled on the main thread, whichever thread creates it.
	 * 
	 * @param activity
	 */
	public SnwHandlerForNotification(final T activity) {
		super(Looper.getMainLooper());
		ref = new WeakReference<T>(activity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// May be null once the activity has been collected; handle must accept a null activity.
		T activity = ref.get();
		// Unchecked cast: msg.obj must be a V, or a ClassCastException surfaces where handle uses
		// it.
		V v = (V) msg.obj;

		handle(activity, v);
	}

	/**
	 * A delegate method for {@see handleMessage}.
	 * 
	 * @param activity A {@link Activity} instance from which this handler is referred.
	 * @param v received data delegated with a message.
	 */
	public abstract void handle(T activity, V v);

}
