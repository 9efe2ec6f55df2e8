/*
 * Sends a one-off device and app report carrying an extra string. send(context, extra) first saves
 * the extra through StatisticManager and then, on the config executor, builds the JSON body,
 * AES-encrypts it through EncryptUtils and gzip-posts it to uuUrl. A successful post clears the
 * saved extra, so send(context) resends only a report that has not yet gone through.
 */
package com.baidu.simeji.common.statistic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.simeji.common.network.NetworkUtils;
import com.baidu.simeji.common.util.EncryptUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UUStatistic {
    private static final String KEY_TIME = "Tm";
    private static final String KEY_REFERRER = "Referrer";
    private static final String KEY_GUID = "GUID";
    private static final String KEY_PRODUCTION = "ProName";
    private static final String KEY_PACKET = "Packet";
    private static final String KEY_VERSION = "Ver";
    private static final String KEY_CHANNEL = "Cha";
    private static final String KEY_OS_VERSION = "OsVersion";
    private static final String KEY_SDK_VERSION = "SDKVersion";
    private static final String KEY_BRAND = "Brand";
    private static final String KEY_MODEL = "Model";
    private static final String KEY_LOCALE = "Locale";
    private static final String KEY_CODE_VERSION = "CodeVersion";
    private static final String KEY_EXTRA = "Extra";
    private static final String KEY_SCREEN = "Screen";

    /**
     * Does nothing once a post has succeeded (the saved extra is then "") or if no extra was ever
     * saved.
     */
    public static void send(final Context context) {
        String extra = StatisticManager.getLastUuExtra(context);
        if(!TextUtils.isEmpty(extra)){
            send(context, extra);
        }
    }

    public static void send(final Context context, final String extra) {
        StatisticManager.checkConfig();
        // Saved before the task is queued, so a failed post or a killed process leaves the extra
        // for send(context) to resend.
        StatisticManager.saveLastUuExtra(context, extra);
        StatisticConfig config = StatisticManager.CONFIG;
        config.executor.execute(new Runnable() {
            @Override
            public void run() {
                sendAsync(context, extra);
            }
        });
    }

    private static void sendAsync(Context context, String extra) {
        StatisticConfig config = StatisticManager.CONFIG;
        JSONObject jObject = new JSONObject();
        try {
            // Uses underscore separators and a fixed Asia/Shanghai zone, unlike the dash and colon
            // format in ActionStatistic.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String time = formatter.format(new Date());
            // putOpt skips null values, so a missing referrer or config field is left out of the
            // body instead of being sent as null.
            jObject.putOpt(KEY_TIME, time);
            jObject.putOpt(KEY_REFERRER, StatisticManager.getReferrer(context));
            jObject.putOpt(KEY_GUID, config.uuid);
            jObject.putOpt(KEY_PRODUCTION, config.product);
            jObject.putOpt(KEY_PACKET, config.packageName);
            jObject.putOpt(KEY_VERSION, config.version);
            jObject.putOpt(KEY_CHANNEL, config.channel);
            jObject.putOpt(KEY_OS_VERSION, Build.VERSION.RELEASE);
            jObject.putOpt(KEY_SDK_VERSION, String.valueOf(Build.VERSION.SDK_INT));
            jObject.putOpt(KEY_BRAND, Build.BRAND);
            jObject.putOpt(KEY_MODEL, Build.MODEL);
            jObject.putOpt(KEY_LOCALE, Locale.getDefault().toString());
            jObject.putOpt(KEY_CODE_VERSION, config.codeVersion);
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Height first, e.g. "1920*1080" for a 1080x1920 portrait screen.
            jObject.putOpt(KEY_SCREEN, dm.heightPixels + "*" + dm.widthPixels);
            if(!TextUtils.isEmpty(extra)){
                jObject.putOpt(KEY_EXTRA, extra);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If encryption returns null, nothing is posted and the saved extra stays for a later
        // retry.
        byte[] buffData = EncryptUtils.encryptAes(jObject.toString());
        if(buffData != null) {
            if (NetworkUtils.postGzip(config.uuUrl, buffData)) {
                if (config.debug) {
                    Log.d("GlobalExtStatistic", "upload uu success.");
                }
                StatisticManager.saveLastUuExtra(context, "");
            } else {
                if (config.debug) {
                    Log.d("GlobalExtStatistic", "upload uu failed.");
                }
            }
        }
    }
}
