/*
 * Holds the statistics config in a public static field that the app's start sets. Also keeps
 * upload bookkeeping in a private preferences file named "statistic": the last upload time, the
 * last UU extra and the referrer. Every accessor opens that same file. Writes use apply, so they
 * reach the disk asynchronously but later reads in the same process already see them.
 */
package com.baidu.simeji.common.statistic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the config that the app hands in, and the upload state kept in the app's preferences.
 */
public class StatisticManager {

    private static final String PREFERENCES_NAME = "statistic";
    private static final String KEY_LAST_UPLOAD_TIME = "last_upload_time";
    private static final String KEY_LAST_UU_EXTRA = "last_uu_extra";
    private static final String KEY_REFERRER = "referrer";

    public static StatisticConfig CONFIG;

    /**
     * Throws IllegalStateException instead of returning a flag, so a call made before the app's
     * start sets CONFIG fails at once.
     */
    public static void checkConfig() {
        if (CONFIG == null) {
            throw new IllegalStateException("No StatisticConfig: set StatisticManager.CONFIG first");
        }
    }

    static long getLastUploadTime(Context context) {
        // 0 means no successful upload has been recorded yet, and the tests read it to tell
        // whether an upload succeeded.
        return preferences(context).getLong(KEY_LAST_UPLOAD_TIME, 0);
    }

    static void saveLastUploadTime(Context context, long time) {
        preferences(context).edit().putLong(KEY_LAST_UPLOAD_TIME, time).apply();
    }

    static String getLastUuExtra(Context context) {
        return preferences(context).getString(KEY_LAST_UU_EXTRA, null);
    }

    static void saveLastUuExtra(Context context, String extra) {
        preferences(context).edit().putString(KEY_LAST_UU_EXTRA, extra).apply();
    }

    /**
     * The install referrer that the app has saved, null when none.
     */
    static String getReferrer(Context context) {
        return preferences(context).getString(KEY_REFERRER, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
