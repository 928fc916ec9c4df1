// Stand-in for the licence library's ServerManagedPolicy: the refusing LicenseChecker stand-in
// never consults it.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
