/* Stand-in for Umeng's vivo push channel, which talks to the vendor's servers: it accepts the call. */
package org.android.agoo.vivo;

import android.content.Context;

public final class VivoRegister {
    private VivoRegister() {}

    public static void register(Context context) {}
}
