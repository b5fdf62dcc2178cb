/*
 * Stand-in for Umeng analytics, which exists to report to Umeng's servers: it keeps the events it
 * is given in order ("pageStart:page", "pageEnd:page", "resume:Activity", "pause:Activity") for a
 * run to read, and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MobclickAgent {
    public enum PageMode { MANUAL }

    public static final List<String> events = new CopyOnWriteArrayList<>();

    private MobclickAgent() {}

    /**
     * The mode is ignored here, unlike Umeng.
     */
    public static void setPageCollectionMode(PageMode mode) {}

    public static void onPageStart(String page) {
        events.add("pageStart:" + page);
    }

    public static void onPageEnd(String page) {
        events.add("pageEnd:" + page);
    }

    public static void onResume(Context context) {
        events.add("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        events.add("pause:" + context.getClass().getSimpleName());
    }
}
