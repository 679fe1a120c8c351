/*
 * Stand-in for Google Play licensing (not served). No licence server can be had here, so every
 * check is refused, with a reason that is not the retry reason.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The policy's "not licensed" reason. */
    public static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
