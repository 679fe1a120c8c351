/*
 * An in-process publish/subscribe hub, reached through one eagerly created static instance, that
 * routes named events to registered observers. Observers register per event key with either a
 * Runnable or a Handler, and registering replaces any earlier observer on that key whose target
 * has the same runtime class. postNotification looks up the key's list and dispatches to each
 * observer on the calling thread: a Runnable runs without the argument, while a Handler is sent a
 * Message carrying it. The delayed and UI-thread variants only schedule postNotification on the
 * main looper.
 */
package jp.renlarix.platform.android.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnwNotificationCenter {

	/**
	 * Event keys are plain map keys, so a poster and its observers must use the same constant
	 * string for delivery to happen.
	 */
	public static final String EVENT_GET_COMMON_SETTING_FAILED = "getCommonSettingFailed";
	public static final String EVENT_LOGIN_SUCCESSFUL = "loginSuccessful";
	public static final String EVENT_LOGIN_FAILED = "loginFailed";
	public static final String EVENT_AUTH_SUCCESSFUL = "authenticateSuccessful";
	public static final String EVENT_AUTH_FAILED = "authenticateFailed";
	public static final String EVENT_PURCHASE_FAILED = "purchaseFailed";
	public static final String EVENT_PURCHASE_SUCCESSFUL = "purchaseSuccessful";
	public static final String EVENT_FINISHED_PURCHASE_PREPARING = "finishedPurchasePreparing";
	public static final String EVENT_ERROR_WEB_VIEW = "errorWebView";
	public static final String EVENT_FINISH_WEB_VIEW = "finishWebView";
	public static final String EVENT_GOTO_URL = "gotoUrl";
	public static final String EVENT_PUSH_NOTIFICATION = "pushNotification";
	public static final String EVENT_GETTING_AUTH_CODE_SUCCESSFUL = "gettingAuthCodeSuccessful";
	public static final String EVENT_GETTING_AUTH_CODE_FAILED = "gettingAuthCodeFailed";
	public static final String EVENT_INVITE_SUCCESS = "inviteSuccess";
	public static final String EVENT_INVITE_FAILURE = "inviteFailure";

	public static final String EVENT_BACKUP_START = "startBackup";
	public static final String EVENT_LOGOUT_START = "startLogout";
	public static final String EVENT_RESIGN_START = "startResign";
	
	public static final String EVENT_PURCHASE_ITEM_SUCCESSFUL = "purchaseItemSuccessful";
	public static final String EVENT_PURCHASE_ITEM_FAILED = "purchaseItemFailed";

	/** Required to specify call snwNotificationCenter#addObserver.
	 *  This id is passed to the argument of the handler. */
	public static final int MESSAGE_ID_NOTIFICATION = 1;
	
	/* =========================================================================
	 * Static
	 * ========================================================================= */

	private final static SnwNotificationCenter singleton = new SnwNotificationCenter();

	public static SnwNotificationCenter getInstance() { return singleton; }

	/* =========================================================================
	 * Member
	 * ========================================================================= */

	private Map<String, List<Observer>> reseiversMap = new HashMap<String, List<Observer>>();

	/* =========================================================================
	 * Public
	 * ========================================================================= */

	public void postNotification(String key) {
		// Handler observers receive a Message whose obj is null; Runnable observers are unaffected
		// because they never see the argument.
		postNotification(key, null);
	}

	public void postNotification(String key, Object argument) {

		// key
		List<Observer> list = reseiversMap.get(key);

		// A key that was never registered gives null and nothing is delivered; a key whose
		// observers were all removed keeps an empty list and also delivers nothing.
		if(list != null) {

			SnwLogUtils.d("key=" + key + ", receiverCount=" + list.size());

			// Runnable callbacks run inside this loop over the live list, so adding or removing
			// observers for the same key from within one would change the ArrayList during
			// iteration, which its iterator rejects with ConcurrentModificationException.
			for(Observer receiver : list) {
				SnwLogUtils.d(String.format("key=%s", key));
				exec(receiver, argument);
			}
		}
	}

	/**
	 * Delayed execution of process.
	 */
	public void postNotificationDelay(final String key, final Object argument, long delayMills) {
		// The Handler is bound to the main looper, so after delayMills milliseconds the
		// notification is dispatched on the UI thread whatever thread called this.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				postNotification(key, argument);
			}

		}, delayMills);
	}

	/**
	 * Run on UI thread.
	 */
	public void postNotificationOnUIThread(final String key, final Object argument) {

		// Even when called from the main thread, the post is queued, so dispatch happens after the
		// current message finishes rather than immediately.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				postNotification(key, argument);
			}

		});
	}

	/**
	 * Both overloads store the action as a plain Object; exec later decides by instanceof whether
	 * to run it or send it a Message.
	 */
	public void addObserver(Object target, String key, Runnable action) {

		Observer item = new Observer();
		item.target = target;
		item.action = action;

		List<Observer> list = reseiversMap.get(key);
		if(list == null) {
			list = new ArrayList<Observer>();
			reseiversMap.put(key, list);
		}
		
		// Duplicates are found by runtime class, not identity: if two instances of the same
		// Activity class register on one key, only the later one stays. The target must not be
		// null, because getClass is called on it.
		Observer temp = null;
		for (Observer obs : list) {
			if (obs.target.getClass().equals(target.getClass())) {
				SnwLogUtils.d("This observer has already added.");
				temp = obs;
				break;
			}
		}
		// When nothing matched, temp is null and remove(null) changes nothing; the new item is
		// appended, so dispatch order follows registration order.
		list.remove(temp);
		list.add(item);

		SnwLogUtils.d("key=" + key + ", receiverCount=" + list.size());
	}

	/**
	 * Same replacement rule as the Runnable overload; a class match replaces the old entry even if
	 * its action was a Runnable.
	 */
	public void addObserver(Object target, String key, Handler action) {
		Observer item = new Observer();
		item.target = target;
		item.action = action;

		List<Observer> list = reseiversMap.get(key);
		if(list == null) {
			list = new ArrayList<Observer>();
			reseiversMap.put(key, list);
		}
		
		Observer temp = null;
		for (Observer obs : list) {
			if (obs.target.getClass().equals(target.getClass())) {
				SnwLogUtils.d("This observer has already added.");
				temp = obs;
				break;
			}
		}
		list.remove(temp);
		list.add(item);

		SnwLogUtils.d("key=" + key + ", receiverCount=" + list.size());
	}

	/**
	 * Matches by reference identity across every key; lists left empty stay in the map.
	 */
	public void removeObserver(Object target) {

		Collection<List<Observer>> list = reseiversMap.values();

		// Temporary variable
		List<Observer> removeList = new ArrayList<Observer>();

		// Matches are collected first and removed after the inner loop, because removing while
		// iterating the same list would fail.
		for(List<Observer> valueList : list) {

			for(Observer observer : valueList) {
				if(observer.target == target) { removeList.add(observer); }
			}

			for(Observer observer : removeList) {
				valueList.remove(observer);
			}
			// The buffer is reused for the next key, so it is cleared to avoid removing stale
			// entries from a different list.
			removeList.clear();
		}
	}

	/**
	 * Only the list for this key is touched; an unknown key does nothing.
	 */
	public void removeObserver(Object target, String key) {

		List<Observer> list = reseiversMap.get(key);

		if(list != null) {

			// Temporary variable
			List<Observer> removeList = new ArrayList<Observer>();

			for(Observer observer : list) {
				if(observer.target == target) { removeList.add(observer); }
			}

			for(Observer observer : removeList) { list.remove(observer); }
		}
	}

	/**
	 * Reports whether a list was ever created for the key, so it stays true after every observer
	 * has been removed.
	 */
	public boolean exists(String key) {
		List<Observer> list = reseiversMap.get(key);
		return (list != null);
	}

	/* =========================================================================
	 * Private
	 * ========================================================================= */

	private SnwNotificationCenter() {}

	/**
	 * executes.
	 */
	private void exec(Observer receiver, Object argument) {

		// A Handler gets the Message on its own looper's thread, asynchronously; an action of any
		// other type would be silently skipped.
		if(receiver.action instanceof Runnable) {
			((Runnable) receiver.action).run();
		} else if(receiver.action instanceof Handler) {
			Message msg = new Message();
			msg.obj = argument;
			msg.what = MESSAGE_ID_NOTIFICATION;

			((Handler)receiver.action).sendMessage(msg);
		}
	}

	/* =========================================================================
	 * Inner Classes
	 * ========================================================================= */

	private static class Observer {

		/**
		 * Compared by class in addObserver and by identity in removeObserver.
		 */
		public Object target;

		/**
		 * Holds either a Runnable or a Handler, as set by the two addObserver overloads.
		 */
		public Object action;
	}
}
