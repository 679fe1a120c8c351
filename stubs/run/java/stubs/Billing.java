/*
 * Stand-in for the Play Store's in-app billing service (version 3), which the game binds to with
 * com.android.vending.billing.InAppBillingService.BIND. The store is not rebuilt: it answers
 * unpaid (nothing owned, every buy request refused, nothing to consume). Only test code may make
 * it paid, by overriding paid() and acting as the store's purchase screen with buy().
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Billing extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** purchaseToken -> purchase data, for purchases not yet consumed. */
    static final Map<String, String> owned = new ConcurrentHashMap<>();
    /** purchaseToken -> productId, for every purchase the store made. */
    static final Map<String, String> issued = new ConcurrentHashMap<>();

    private final Context context;

    public Billing(Context context) {
        this.context = context;
    }

    /** Whether the store lets the user pay. */
    protected boolean paid() {
        return false;
    }

    static boolean isIssued(String token, String productId) {
        return productId != null && productId.equals(issued.get(token));
    }

    /** The purchase the store screen makes once the user pays: owned until consumed. */
    protected static String buy(String packageName, String productId, String payload) throws Exception {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("packageName", packageName).put("productId", productId)
            .put("orderId", "GPA." + token.substring(0, 8))
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", token).toString();
        owned.put(token, data);
        issued.put(token, productId);
        return data;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!paid()) {
            bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }
        Intent screen = new Intent("stubs.billing.PURCHASE").putExtra("packageName", packageName)
            .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken != null && owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
