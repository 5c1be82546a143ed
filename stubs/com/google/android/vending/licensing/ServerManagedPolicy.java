// Stand-in for the Play Licensing library (LVL) ServerManagedPolicy, not the real library: no server response is ever cached.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {}
}
