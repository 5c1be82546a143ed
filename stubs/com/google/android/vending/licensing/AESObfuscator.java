// Stand-in for the Play Licensing library (LVL) AESObfuscator, not the real library: stores nothing, as no licence response is ever kept.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    /**
     * Ignores all three arguments, unlike LVL, which derives its AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {}
}
