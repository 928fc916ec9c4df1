// Stand-in for the licence library's AESObfuscator: the policy stand-in stores no licence
// answer, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
