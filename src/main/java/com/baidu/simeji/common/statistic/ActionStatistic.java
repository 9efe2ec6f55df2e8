/*
 * Queues event records on disk and uploads them in batches. onEvent and appendBatchData turn each
 * event into a small JSON record, Base64-encode it and append it, tab-terminated, to one action
 * file. Once that file reaches a size limit, it is copied into a pending directory under a
 * timestamp name. send moves the current file there when forced or when the upload interval has
 * passed, then posts every pending file on the configured executor, with formatData merging the
 * ignore-time records by id. File changes hold a lock on the class, and a static flag makes send
 * return while an upload is queued or running.
 */
package com.baidu.simeji.common.statistic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.baidu.simeji.common.network.NetworkUtils;
import com.baidu.simeji.common.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionStatistic {

    /**
     * Pending directory under the app's files directory. Each file in it is one batch waiting for
     * upload and is deleted only after a successful post.
     */
    static final String ACTION_SAVE_DIR = "actions";

    /**
     * File that currently receives appended records. It is never posted directly, only after being
     * moved into ACTION_SAVE_DIR.
     */
    static final String ACTION_FILE_NAME = "das_action_file.data";

    /**
     * action
     */
    private static final String DATA_ACTION = "action";

    /**
     * 数据中 uuid 字段名：固定
     */
    private static final String HEAD_UUID = "uuid";

    /**
     * 数据中 version 字段名：固定
     * 即：simeji的版本名
     */
    private static final String HEAD_VERSION = "version";

    /**
     * 数据中 channel 字段名：固定
     */
    private static final String HEAD_CHANNEL = "channel";

    /**
     * 数据中 packet 字段名：固定
     * 即：simeji的包名
     */
    private static final String HEAD_PACKETNAME = "packet";

    /**
     * 数据中 time 字段名：固定
     */
    private static final String HEAD_TIME = "time";


    /**
     * 数据中 production 字段名：固定
     * 产品名
     */
    private static final String HEAD_PRODUCTION = "production";

    /**
     * simeji code version，自定义
     */
    private static final String CODE_VERSION = "CodeVersion";

    /**
     * Short keys inside each stored record. formatData reads the same keys back, so renaming one
     * makes records already on disk unreadable in part.
     */
    private static final String KEY_IGNORE_TIME = "ignore_time";
    private static final String KEY_ID = "i";
    private static final String KEY_TIME= "tm";
    private static final String KEY_VALUE= "v";

    /**
     * Terminates every record. Base64 output never contains a tab (DEFAULT only adds line breaks),
     * so splitting on it recovers the records.
     */
    private static final String SEPARATOR = "\t";

    /**
     * Set on the caller's thread before the upload task is queued and cleared in that task's
     * finally block. While true, send returns at once without moving or posting anything.
     */
    private static boolean UPLOADING = false;

    /**
     * Only stores the event; nothing is posted here. The record waits in the action file until
     * some later send runs.
     */
    public static void onEvent(Context context, int id, String value, boolean ignoreTime){
        JSONObject jsonObject = buildStatistic(id, value, ignoreTime);
        appendJsonData(context, jsonObject);
    }

    /**
     * Returns null only if a put throws, and appendJsonData then drops the event silently. The
     * stored time is the call time, but formatData discards it when ignoreTime is true.
     */
    @Nullable
    public static JSONObject buildStatistic(int id, String value, boolean ignoreTime){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_TIME, System.currentTimeMillis());
            jsonObject.put(KEY_ID, id);
            jsonObject.put(KEY_IGNORE_TIME, ignoreTime);
            jsonObject.put(KEY_VALUE, value);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Base64 编码后追加到 action 文件，以制表符分隔
     */
    private static void appendJsonData(Context context, JSONObject jsonObject){
        if(jsonObject == null){
            return;
        }
        String strData = jsonObject.toString();
        // Each record is kept as the Base64 of its JSON text, so one record never spans a tab.
        String strBase64 = Base64.encodeToString(strData.getBytes(), Base64.DEFAULT);
        // getFileStreamPath resolves both names directly in the app's private files directory, the
        // same place moveFileToWaitingDir builds its target from getFilesDir.
        File actionFile = context.getFileStreamPath(ACTION_FILE_NAME);

        File saveDir = context.getFileStreamPath(ACTION_SAVE_DIR);

        //大于10M清空待发送目录
        final int actionDirMaxSize = 10 * 1024 * 1024;
        // When the pending directory exceeds 10 MB, every queued file is dropped before appending.
        if(FileUtils.getFileSize(saveDir.getAbsolutePath()) > actionDirMaxSize){
            // Deleting under the class lock keeps the delete from interleaving with a move, an
            // append or an upload's delete.
            synchronized (ActionStatistic.class) {
                FileUtils.delete(saveDir);
            }
        }

        //超过一定大小，移入待发送目录，不再原路累加文件
        final int actionLimit = 50 * 1024;
        // At 50 KB or more, the current file moves to the pending directory and this
        // record starts a new file.
        if(FileUtils.getFileSize(actionFile.getAbsolutePath()) >= actionLimit){
            if(StatisticManager.CONFIG.debug){
                Log.d("GlobalExtStatistic", "more than limit");
            }
            // Example: at exactly 51,200 bytes (50 * 1024) the file is moved, and the append below
            // creates a fresh action file holding only this record.
            moveFileToWaitingDir(context, actionFile);
        }
        // Appends share the lock with moves and uploads, so a record is not written into a file
        // that is being copied or deleted.
        synchronized (ActionStatistic.class) {
            FileUtils.appendTextToFile(actionFile.getAbsolutePath(), strBase64 + SEPARATOR);
        }
    }

    private static void moveFileToWaitingDir(Context context, File file){
        // Target name is the pending directory plus the current time in milliseconds. Copy and
        // delete run under one lock, so an append waits until the move is complete.
        String savePath = context.getFilesDir() + File.separator + ACTION_SAVE_DIR + File.separator + System.currentTimeMillis();
        synchronized (ActionStatistic.class) {
            FileUtils.copyFile(file.getAbsolutePath(), savePath);
            FileUtils.delete(file);
        }
    }

    /**
     * 接收一批事件合并
     */
    public static void appendBatchData(Context context, String data){
        try {
            JSONArray jsonArray = new JSONArray(data);
            int count = jsonArray.length();
            for(int i = 0; i < count; i++){
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                appendJsonData(context, jsonObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(context, false);
    }

    /**
     * Without forceSend the interval check may still force a move. Either way an upload task is
     * queued, so files already in the pending directory are posted even when the current action
     * file stays put.
     */
    public static void send(final Context context, boolean forceSend){
        if(UPLOADING){
            return;
        }
        //距离上次发送到服务器的时间间隔大于一定阈值之后，强制发送一次
        StatisticConfig config = StatisticManager.CONFIG;
        if(!forceSend){
            long lastTime = StatisticManager.getLastUploadTime(context);
            // Even without forceSend, an upload is forced after 1 minute in debug or 3 hours otherwise.
            boolean isUploadTimesArrived = System.currentTimeMillis() - lastTime > (config.debug ? 60 * 1000 : 3 * 60 * 60 * 1000);
            if(isUploadTimesArrived){
                forceSend = true;
            }
        }
        if(forceSend){
            if(config.debug){
                Log.d("GlobalExtStatistic", "forceSend");
            }
            File actionFile = context.getFileStreamPath(ACTION_FILE_NAME);
            moveFileToWaitingDir(context, actionFile);
        }
        // Set before execute and reset in finally, so a throwing upload still lets later calls to
        // send proceed.
        UPLOADING = true;
        config.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendFileToServer(context);
                } finally {
                    UPLOADING = false;
                }
            }
        });
    }

    /**
     * Posts the pending files one by one. If the pending path is a plain file, it is deleted and
     * nothing is sent. A missing or empty directory is just a quiet return.
     */
    private static void sendFileToServer(Context context){
        StatisticConfig config = StatisticManager.CONFIG;
        File saveDir = context.getFileStreamPath(ACTION_SAVE_DIR);
        if (saveDir == null || !saveDir.exists()) {
            if(config.debug){
                Log.d("GlobalExtStatistic", "not Exist:" + saveDir );
            }
            return ;
        }
        if (!saveDir.isDirectory()) {
            Log.d("GlobalExtStatistic", "not Dir:" + saveDir);
            FileUtils.delete(saveDir);
            return;
        }

        File[] subs = saveDir.listFiles();
        if (subs == null || subs.length == 0) {
            if (config.debug) {
                Log.d("GlobalExtStatistic", "no file:" + saveDir);
            }
            return;
        }

        for (File file : subs) {
            sendSingleFileToServer(context, file);
        }
    }

    /**
     * An empty file is deleted without a post. The body holds the header fields plus the merged
     * action array. Success deletes the file and saves the upload time that send's interval check
     * reads. Failure keeps the file for the next send.
     */
    static void sendSingleFileToServer(Context context, File file) {
        if(file == null || !file.exists()){
            return;
        }
        StatisticConfig config = StatisticManager.CONFIG;
        String content = FileUtils.readFileContent(file.getAbsolutePath());
        if(TextUtils.isEmpty(content)){
            synchronized (ActionStatistic.class) {
                FileUtils.delete(file);
            }
            return;
        }

        JSONArray actionJsonArray = formatData(content);

        JSONObject jObj = new JSONObject();

        // The header time is the send time, not the event time, formatted in the fixed
        // Asia/Shanghai zone regardless of the device zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String time = sdf.format(new Date());

        try {
            jObj.put(HEAD_TIME, time);
            jObj.put(HEAD_UUID, config.uuid);
            jObj.put(HEAD_PACKETNAME, config.packageName);
            jObj.put(HEAD_VERSION, config.version);
            jObj.put(CODE_VERSION, config.codeVersion);
            jObj.put(DATA_ACTION, actionJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (NetworkUtils.post(config.actionUrl, jObj.toString())) {
            if (config.debug) {
                Log.d("GlobalExtStatistic", "send file success:" + file);
                Log.d("GlobalExtStatistic", "statistic data:" + jObj.toString());
            }
            synchronized (ActionStatistic.class) {
                FileUtils.delete(file);
                StatisticManager.saveLastUploadTime(context, System.currentTimeMillis());
            }
        } else {
            if(config.debug){
                Log.d("GlobalExtStatistic", "send file failed:" + file );
                Log.d("GlobalExtStatistic", "statistic data:" + jObj.toString());
            }
        }
    }

    /**
     * Records without ignore_time are kept one by one with their own time. ignore_time records are
     * merged per id: ids below 200000 become a count, and higher ids become a JSON array of their
     * values. Merged entries carry the current time and follow the single records, counts first,
     * each group in ascending id order. Example: three id-5 records give {i:5, v:"3"}, and values
     * "a" and "b" for id 200001 give v "[\"a\",\"b\"]".
     */
    @NonNull
    static JSONArray formatData(String content) {
        /**
         * 将输出的字符串分割成单条数据
         */
        String[] lines = content.split(SEPARATOR);

        /**
         * 这些数据需要合并计算
         */
        SparseIntArray idCountMap = new SparseIntArray();
        SparseArray<JSONArray> idValuesMap = new SparseArray<>();

        /**
         * 这些数据不需要合并计算
         */
        JSONArray actionJsonArray = new JSONArray();
        for(String s : lines){
            try {
                // A piece that fails to decode or parse is caught and skipped, and the rest are
                // still processed. Text that decodes to an empty string is skipped before parsing.
                byte[] buff = Base64.decode(s, Base64.DEFAULT);
                String strSrcItem = new String(buff, "UTF-8");
                if(TextUtils.isEmpty(strSrcItem)){
                    continue;
                }
                JSONObject jObjItem = new JSONObject(strSrcItem);
                boolean ignoreTime = jObjItem.optBoolean(KEY_IGNORE_TIME, false);
                if(ignoreTime){
                    // optInt yields 0 when the key is missing, so such records are merged under id
                    // 0.
                    int id = jObjItem.optInt(KEY_ID);
                    if (id >=200000) {//如果id大于等于20w,累加value
                        JSONArray value = idValuesMap.get(id);
                        if(value == null){
                            value = new JSONArray();
                            idValuesMap.put(id, value);
                        }
                        value.put(jObjItem.optString(KEY_VALUE));
                    } else {//如果id小于20w,累加次数
                        // SparseIntArray.get returns 0 for an absent key, so the first occurrence
                        // stores 1.
                        idCountMap.put(id, idCountMap.get(id) + 1);
                    }
                }else{
                    JSONObject newJObjItem = new JSONObject();
                    newJObjItem.put(KEY_ID, jObjItem.optInt(KEY_ID));
                    newJObjItem.put(KEY_TIME, jObjItem.optLong(KEY_TIME));
                    newJObjItem.put(KEY_VALUE, jObjItem.optString(KEY_VALUE));
                    actionJsonArray.put(newJObjItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 合并的数据添加进输出的JsonArray
         */
        for (int i=0;i<idCountMap.size();i++) {
            try {
                JSONObject newJObjItem = new JSONObject();
                newJObjItem.put(KEY_ID, idCountMap.keyAt(i));
                newJObjItem.put(KEY_TIME, System.currentTimeMillis());
                newJObjItem.put(KEY_VALUE, String.valueOf(idCountMap.valueAt(i)));
                actionJsonArray.put(newJObjItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i=0;i<idValuesMap.size();i++) {
            try {
                JSONObject newJObjItem = new JSONObject();
                newJObjItem.put(KEY_ID, idValuesMap.keyAt(i));
                newJObjItem.put(KEY_TIME, System.currentTimeMillis());
                newJObjItem.put(KEY_VALUE, idValuesMap.valueAt(i).toString());
                actionJsonArray.put(newJObjItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return actionJsonArray;
    }
}
