/* Stand-in for Umeng's OPPO push channel, which talks to the vendor's servers: it accepts the call. */
package org.android.agoo.oppo;

import android.content.Context;

public final class OppoRegister {
    private OppoRegister() {}

    public static void register(Context context, String appKey, String appSecret) {}
}
