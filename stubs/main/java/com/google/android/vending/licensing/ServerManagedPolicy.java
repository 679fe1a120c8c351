/*
 * Stand-in for Google Play licensing (not served): the policy handed to the checker.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
