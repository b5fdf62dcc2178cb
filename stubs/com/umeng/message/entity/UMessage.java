/* Stand-in for the Umeng push SDK's message: only the extra key/value pairs the app reads. */
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public Map<String, String> extra;

    public UMessage(Map<String, String> extra) {
        this.extra = extra;
    }
}
