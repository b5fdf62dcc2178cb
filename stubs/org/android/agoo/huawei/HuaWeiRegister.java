/* Stand-in for Umeng's Huawei push channel, which talks to the vendor's servers: it accepts the call. */
package org.android.agoo.huawei;

import android.app.Application;

public final class HuaWeiRegister {
    private HuaWeiRegister() {}

    public static void register(Application application) {}
}
