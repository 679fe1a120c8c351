/*
 * Stand-in for Google Play licensing (not served): holds what the policy would obfuscate with.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
