package jp.renlarix.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import jp.renlarix.platform.android.unity3d.AuthenticationTest;
import jp.renlarix.platform.android.unity3d.UnityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Billing;
import stubs.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Listener keys that failure and success expect in the callback payloads.
     */
    static final String COIN = "purchaseCoin";
    static final String ITEM = "purchaseItem";
    /**
     * One item as a JSON array; paymentErrorsReachUnity derives broken variants from it by string
     * replacement, such as quantity 0.
     */
    static final String ITEMS = "[{\"name\":\"sword\",\"price\":100,\"description\":\"a sword\",\"quantity\":1,\"productId\":\"item_sword\"}]";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The store, for these tests only: the user pays. */
    static class PaidStore extends Billing {
        PaidStore(Context context) {
            super(context);
        }

        /**
         * paid is the only Billing method this subclass overrides, and it always answers true.
         */
        @Override
        protected boolean paid() {
            return true;
        }

        /** A purchase the store holds from before, such as one made before the game was reinstalled. */
        static void boughtBefore(String packageName, String productId, String payload) throws Exception {
            buy(packageName, productId, payload);
        }

        /** The store's purchase screen: the user pays for what the buy intent names. */
        static Intent pay(Intent screen) throws Exception {
            // The answer has RESPONSE_CODE 0 and, as INAPP_PURCHASE_DATA, whatever buy returns for
            // the package, product and developer payload that the buy intent names, so the
            // purchase data matches what the page asked for.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
                    buy(screen.getStringExtra("packageName"), screen.getStringExtra("productId"), screen.getStringExtra("developerPayload")));
        }
    }

    /**
     * Makes the store's billing bind intent reach a PaidStore; without this call the same
     * purchases fail with 0201-3, as the first steps of coinPurchaseUnpaidAndCanceled and
     * itemPurchaseByStore show.
     */
    private void payingStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new PaidStore(app));
    }

    /**
     * Reuses WebViewTest's setup, so each test starts with a launched, authenticated game and no
     * recorded activity starts.
     */
    @Before
    public void authenticate() throws Exception {
        new WebViewTest().authenticate();
    }

    @After
    public void closePages() {
        new AuthenticationTest().closePages();
    }

    /** The payment page that opened, once the WebView has loaded it. */
    static SnwPaymentActivity page() throws Exception {
        SnwPaymentActivity page = (SnwPaymentActivity) AuthenticationTest.openedPage();
        WebView view = WebViewTest.webView(page);
        // Reports onPageFinished for the URL the WebView was asked to load, as a real WebView
        // client would hear, and the idle then runs whatever the page posted in response before
        // the test goes on.
        shadowOf(view).getWebViewClient().onPageFinished(view, WebViewTest.loaded(page));
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static SnwPaymentActivity page(String expectedUrl) throws Exception {
        SnwPaymentActivity page = page();
        assertEquals(expectedUrl, WebViewTest.loaded(page));
        return page;
    }

    /**
     * Idling after the navigation lets work the page posts to the main looper, such as opening the
     * next page, run before the caller looks for it.
     */
    static void navigate(SnwPaymentActivity page, String url) {
        AuthenticationTest.navigate(page, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payload of the next OnFailure, which must be for listenerKey. */
    public static String failure(String key) throws Exception {
        // The whole line is returned so callers can check the error code with contains; a failure
        // for another key fails the test here.
        String line = GameHost.await("SnwCallbackReceiver.OnFailure");
        assertTrue(line, line.contains("\"listenerKey\":\"" + key + "\""));
        return line;
    }

    static void success(String key) throws Exception {
        // A success payload holds nothing but the listener key, for example
        // {"listenerKey":"purchaseCoin"}.
        assertEquals("{\"listenerKey\":\"" + key + "\"}", GameHost.await("SnwCallbackReceiver.OnSuccess"));
    }

    /** Answers the store screen the page opened, as the store does once the user has paid. */
    private static void payOnStoreScreen(SnwPaymentActivity page) throws Exception {
        // Takes the store screen the page launched for a result and answers it with RESULT_OK and
        // PaidStore's purchase data, as if the user had paid there.
        Intent screen = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(screen, Activity.RESULT_OK, PaidStore.pay(screen));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coinPurchaseUnpaidAndCanceled() throws Exception {
        UnityManager._callPurchaseCoin();
        SnwPaymentActivity page = page("https://api.platform.example/page/coin_select");
        // No paying store is bound, so choosing coin_100 fails with 0201-3.
        navigate(page, "app://coin_select_callback?item_id=coin_100");
        assertTrue(failure(COIN).contains("\"errorCode\":\"0201-3\""));

        UnityManager._callPurchaseCoin();
        page = page("https://api.platform.example/page/coin_select");
        navigate(page, "app://coin_select_callback?cancel=1");
        // The cancel's failure is read only after the page is destroyed.
        AuthenticationTest.destroy(page);
        assertTrue(failure(COIN).contains("0201-000"));
    }

    @Test
    public void coinPurchasePaid() throws Exception {
        payingStore();
        UnityManager._callPurchaseCoin();
        SnwPaymentActivity page = page("https://api.platform.example/page/coin_select");
        navigate(page, "app://coin_select_callback?item_id=coin_100");
        // Selection, then the store screen, then the completion callback: success is reported and
        // the page finishes.
        payOnStoreScreen(page);
        navigate(page, "app://coin_complete_callback");
        success(COIN);
        assertTrue(page.isFinishing());
    }

    @Test
    public void itemPurchaseWithCoinAndPoint() throws Exception {
        UnityManager._callPurchaseItem(ITEMS, 10, "{\"stage\":\"3\"}");
        SnwPaymentActivity confirm = (SnwPaymentActivity) AuthenticationTest.openedPage();
        String url = WebViewTest.loaded(confirm);
        // Currency 10 goes straight to a confirm page whose URL carries a generated transaction ID
        // of the form tr followed by digits.
        assertTrue(url, url.matches("https://api\\.platform\\.example/page/item_confirm\\?transaction_id=tr\\d+&currency_type=10"));
        navigate(confirm, "app://item_confirm_callback");
        // The regex pulls the ID out of the confirm URL, so a URL ending
        // transaction_id=tr12&currency_type=10 gives tr12, and the completion page must load
        // item_complete?transaction_id=tr12.
        SnwPaymentActivity complete = page("https://api.platform.example/page/item_complete?transaction_id=" + url.replaceAll(".*transaction_id=(tr\\d+).*", "$1"));
        navigate(complete, "app://item_complete_callback");
        success(ITEM);

        UnityManager._callPurchaseItem(ITEMS, 20, "");
        SnwPaymentActivity point = (SnwPaymentActivity) AuthenticationTest.openedPage();
        assertTrue(WebViewTest.loaded(point).endsWith("&currency_type=20"));
        // With currency 20 both callbacks are sent to the same page and no new page is awaited
        // between them.
        navigate(point, "app://item_confirm_callback");
        navigate(point, "app://item_complete_callback");
        success(ITEM);

        // the completion page closed with Back: it has no receipt to consume
        UnityManager._callPurchaseItem(ITEMS, 10, "");
        navigate(page(), "app://item_confirm_callback");
        complete = page();
        // onKeyDown returning true means the page consumed Back, and success is still reported
        // once the page is destroyed.
        assertTrue(complete.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AuthenticationTest.destroy(complete);
        success(ITEM);
    }

    @Test
    public void itemPurchaseByStore() throws Exception {
        UnityManager._callPurchaseItem(ITEMS, 0, "");
        SnwPaymentActivity confirm = page();
        navigate(confirm, "app://item_confirm_callback");
        // Currency 0 needs the store; with no paying store the confirm step fails with 0201-3.
        assertTrue(failure(ITEM).contains("0201-3"));

        payingStore();
        UnityManager._callPurchaseItem(ITEMS, 0, "");
        confirm = page();
        navigate(confirm, "app://item_confirm_callback");
        payOnStoreScreen(confirm);
        SnwPaymentActivity complete = (SnwPaymentActivity) AuthenticationTest.openedPage();
        // After the store answers, a completion page opens for a transaction ID starting with tr.
        assertTrue(WebViewTest.loaded(complete).startsWith("https://api.platform.example/page/item_complete?transaction_id=tr"));
        navigate(complete, "app://item_complete_callback");
        success(ITEM);

        // a purchase the store never made: the platform answers NG
        UnityManager._callPurchaseItem(ITEMS, 0, "");
        confirm = page();
        navigate(confirm, "app://item_confirm_callback");
        Intent screen = shadowOf(confirm).getNextStartedActivityForResult().intent;
        Intent forged = PaidStore.pay(screen);
        // Only the purchaseToken value inside the purchase data JSON is swapped for "forged";
        // product and payload still match the buy intent.
        forged.putExtra("INAPP_PURCHASE_DATA", forged.getStringExtra("INAPP_PURCHASE_DATA").replaceAll("\"purchaseToken\":\"[^\"]*\"", "\"purchaseToken\":\"forged\""));
        shadowOf(confirm).receiveResult(screen, Activity.RESULT_OK, forged);
        assertTrue(failure(ITEM).contains("1900-201"));
        // The failed check also clears the transaction ID held by SnwCore.
        assertEquals(null, jp.renlarix.platform.android.internal.SnwCore.getInstance().getTransactionId());
    }

    @Test
    public void unconsumedPurchasesAreRecovered() throws Exception {
        payingStore();
        UnityManager._callPurchaseItem(ITEMS, 0, "");
        SnwPaymentActivity confirm = page();
        navigate(confirm, "app://item_confirm_callback");
        Intent screen = shadowOf(confirm).getNextStartedActivityForResult().intent;
        // The store records the purchase, but the result is never delivered to the page.
        PaidStore.pay(screen);
        // The app stops before the store's answer arrives; the purchase stays unconsumed.
        AuthenticationTest.destroy(confirm);
        // Destroying the page while it still waits for the store reports 0401-000.
        assertTrue(failure(ITEM).contains("0401-000"));

        PaidStore store = new PaidStore(app);
        // Arguments are billing API version 3, the package, type inapp and no continuation token;
        // one unconsumed purchase is held.
        assertEquals(1, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        UnityManager._callAuthenticate("");
        GameHost.await(AuthenticationTest.AUTH_OK);
        // Authenticating again consumes the leftover purchase.
        assertEquals(0, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        // the game was reinstalled: the store still holds a purchase whose options the game no longer has
        PaidStore.boughtBefore(app.getPackageName(), "item_sword", "tr-before-reinstall");
        // The purchase's payload was never issued in this install, and authentication still
        // consumes it.
        UnityManager._callAuthenticate("");
        GameHost.await(AuthenticationTest.AUTH_OK);
        assertEquals(0, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        // an unconsumed coin purchase opens the coin page, which finishes it when it loads
        PaidStore.boughtBefore(app.getPackageName(), "coin_100", "coin_before");
        UnityManager._callAuthenticate("");
        GameHost.await(AuthenticationTest.AUTH_OK);
        // Authentication opens the coin page for the leftover coin purchase, and its completion
        // callback consumes it.
        SnwPaymentActivity page = page("https://api.platform.example/page/coin_select");
        navigate(page, "app://coin_complete_callback");
        assertEquals(0, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void paymentErrorsReachUnity() throws Exception {
        UnityManager._callPurchaseItem(ITEMS, 1, "");
        // An unknown currency type fails with a plain message rather than a JSON payload carrying
        // a listener key.
        assertEquals("Failed with unknown type", GameHost.await("SnwCallbackReceiver.OnFailure"));
        UnityManager._callPurchaseItem("not json", 10, "");
        // Input that is not JSON fails with 0399-099, and quantity 0 fails with 0300-400.
        assertTrue(failure(ITEM).contains("0399-099"));
        UnityManager._callPurchaseItem(ITEMS.replace("\"quantity\":1", "\"quantity\":0"), 10, "");
        assertTrue(failure(ITEM).contains("0300-400"));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the coin and item purchases fail at once with 0299-900 and
        // 2099-900; the saved NetworkInfo is put back afterwards so later steps see a network
        // again.
        shadowOf(cm).setActiveNetworkInfo(null);
        UnityManager._callPurchaseCoin();
        assertTrue(failure(COIN).contains("0299-900"));
        UnityManager._callPurchaseItem(ITEMS, 20, "");
        assertTrue(failure(ITEM).contains("2099-900"));
        shadowOf(cm).setActiveNetworkInfo(network);

        // With INTERNET as the package's only requested permission, the coin page still opens, but
        // choosing an item fails with 0201-999.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {"android.permission.INTERNET"};
        UnityManager._callPurchaseCoin();
        SnwPaymentActivity page = page("https://api.platform.example/page/coin_select");
        navigate(page, "app://coin_select_callback?item_id=coin_100");
        assertTrue(failure(COIN).contains("0201-999"));
    }
}
