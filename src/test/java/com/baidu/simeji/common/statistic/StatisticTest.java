/*
 * Runs the action and UU statistics code under Robolectric with the CONFIG that the app's own
 * start sets, against a local StatisticServer. Each test records events or a report and triggers a
 * send. It then waits for the config's executor to reach a marker task before it checks the
 * captured requests, the pending-upload folder and the preferences. The server is stopped after
 * each test so the port is free again.
 */
package com.baidu.simeji.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.simeji.common.util.FileUtils;
import com.talrabex.android.input.simeji.global.sticker.princess.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statisticserver.StatisticServer;

/** The statistics jobs, run with the config of the app's own start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File actionFile = context.getFileStreamPath(ActionStatistic.ACTION_FILE_NAME);
    private final File pendingDir = context.getFileStreamPath(ActionStatistic.ACTION_SAVE_DIR);
    private StatisticServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        // Binds to the port of the configured action URL; the UU tests expect their /uu requests
        // to land on this same server.
        server = new StatisticServer(URI.create(StatisticManager.CONFIG.actionUrl).getPort());
    }

    private static void awaitUploads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queues a marker after the uploads already submitted, which proves they finished only if
        // the executor runs tasks one at a time and in order.
        StatisticManager.CONFIG.executor.execute(done::countDown);
        // Fails the test when the marker has not run within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private int pendingFiles() {
        String[] names = pendingDir.list();
        // list() returns null for a folder that does not exist, which counts as zero pending
        // files.
        return names == null ? 0 : names.length;
    }

    /** The uploaded actions of a request, as id to value. */
    private Map<Integer, String> actions(int request) throws Exception {
        // Each captured request is {path, body}, and the body of an action upload is JSON text.
        JSONArray actions = new JSONObject(server.requests.get(request)[1]).getJSONArray("action");
        Map<Integer, String> values = new HashMap<>();
        for (int i = 0; i < actions.length(); i++) {
            values.put(actions.getJSONObject(i).getInt("i"), actions.getJSONObject(i).getString("v"));
        }
        // A duplicate id would shrink the map, so this fails when actions with the same id were
        // not merged.
        assertEquals(actions.length(), values.size());
        return values;
    }

    private JSONObject uuReport(int request) throws Exception {
        assertEquals("/uu", server.requests.get(request)[0]);
        // The server stores the un-gzipped UU body as Base64; its first 16 bytes are the IV and
        // the rest is cipher text, as EncryptUtils lays them out.
        byte[] data = Base64.getDecoder().decode(server.requests.get(request)[1]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PrincessUuKey16b".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(data, 0, 16));
        return new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
    }

    @Test
    public void appConfiguresStatistics() {
        StatisticConfig config = StatisticManager.CONFIG;
        assertEquals(context.getPackageName(), config.packageName);
        assertEquals("1.0", config.version);
        assertFalse(TextUtils.isEmpty(config.uuid));
        assertEquals(context.getString(R.string.action_url), config.actionUrl);
        assertEquals(context.getString(R.string.uu_url), config.uuUrl);

        // Clearing CONFIG checks that a UU send throws without a config; Robolectric starts a
        // fresh application for each test, which sets CONFIG again.
        StatisticManager.CONFIG = null;
        assertThrows(IllegalStateException.class, () -> UUStatistic.send(context, "extra"));
    }

    @Test
    public void sendUploadsRecordedEventsMerged() throws Exception {
        startServer();
        // Expected merging: two counted 100 events give "2", counted 200001 events with values a
        // and b give the array ["a","b"], and event 5, recorded with ignoreTime false, keeps its
        // value "x".
        ActionStatistic.onEvent(context, 100, null, true);
        ActionStatistic.onEvent(context, 100, null, true);
        ActionStatistic.onEvent(context, 200001, "a", true);
        ActionStatistic.onEvent(context, 200001, "b", true);
        ActionStatistic.onEvent(context, 5, "x", false);
        ActionStatistic.send(context, true);
        awaitUploads();

        assertEquals(1, server.requests.size());
        assertEquals("/action", server.requests.get(0)[0]);
        JSONObject upload = new JSONObject(server.requests.get(0)[1]);
        assertEquals(StatisticManager.CONFIG.uuid, upload.getString("uuid"));
        assertEquals(context.getPackageName(), upload.getString("packet"));
        assertEquals("1.0", upload.getString("version"));
        Map<Integer, String> actions = actions(0);
        assertEquals(3, actions.size());
        assertEquals("2", actions.get(100));
        assertEquals("[\"a\",\"b\"]", actions.get(200001));
        assertEquals("x", actions.get(5));
        // A successful upload leaves nothing in the pending folder.
        assertEquals(0, pendingFiles());
    }

    @Test
    public void fullActionFileRollsAndFullPendingDirIsEmptied() throws Exception {
        // Fills the action file to one byte under 50 KiB (51,199 bytes). The first event's append
        // is expected not to roll the file, and the second is expected to move it into the pending
        // folder, leaving only event 2 in a new action file.
        FileUtils.appendTextToFile(actionFile.getPath(), "x".repeat(50 * 1024 - 1));
        ActionStatistic.onEvent(context, 1, null, true);
        assertEquals(0, pendingFiles());
        ActionStatistic.onEvent(context, 2, null, true);
        assertEquals(1, pendingFiles());
        assertEquals(2, ActionStatistic.formatData(FileUtils.readFileContent(actionFile.getPath()))
                .getJSONObject(0).getInt("i"));

        // A pending folder over 10 MiB (10,485,761 bytes) is expected to be emptied on the next
        // event, this large file included.
        try (RandomAccessFile big = new RandomAccessFile(new File(pendingDir, "big"), "rw")) {
            big.setLength(10 * 1024 * 1024 + 1);
        }
        ActionStatistic.onEvent(context, 3, null, true);
        assertEquals(0, pendingFiles());
    }

    @Test
    public void failedUploadIsKeptAndSentOnceTheServerIsUp() throws Exception {
        // No server is running yet, so the forced send fails, its data stays as one pending file
        // and the upload time stays 0.
        ActionStatistic.onEvent(context, 7, null, true);
        ActionStatistic.send(context, true);
        awaitUploads();
        assertEquals(1, pendingFiles());
        assertEquals(0, StatisticManager.getLastUploadTime(context));

        startServer();
        // An unforced send still uploads here because no upload time has been saved yet.
        ActionStatistic.send(context, false);
        awaitUploads();
        assertEquals("1", actions(0).get(7));
        assertEquals(0, pendingFiles());
        assertTrue(StatisticManager.getLastUploadTime(context) > 0);

        // Just after an upload, an unforced send leaves new events in the action file.
        ActionStatistic.onEvent(context, 8, null, true);
        ActionStatistic.send(context, false);
        awaitUploads();
        // Still only one request: the second unforced send came too soon after the saved upload
        // time, so event 8 stays in the action file.
        assertEquals(1, server.requests.size());
        assertTrue(actionFile.exists());
    }

    @Test
    public void appendBatchDataAppendsEachObjectThenSends() throws Exception {
        startServer();
        JSONArray batch = new JSONArray()
                .put(ActionStatistic.buildStatistic(300, null, true))
                .put(ActionStatistic.buildStatistic(300, null, true));
        // Each object in the array is expected to be appended and then sent, so id 300 arrives
        // with count 2.
        ActionStatistic.appendBatchData(context, batch.toString());
        awaitUploads();
        assertEquals("2", actions(0).get(300));

        // Text that is not a JSON array is expected to add nothing, leaving no action file and
        // making no request.
        ActionStatistic.appendBatchData(context, "not a JSON array");
        awaitUploads();
        assertFalse(actionFile.exists());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void uuReportIsEncryptedAndUploaded() throws Exception {
        startServer();
        UUStatistic.send(context, "hello");
        awaitUploads();

        JSONObject report = uuReport(0);
        assertEquals(StatisticManager.CONFIG.uuid, report.getString("GUID"));
        assertEquals(context.getPackageName(), report.getString("Packet"));
        assertEquals("1.0", report.getString("Ver"));
        // Screen is expected as width*height, for example 1080*1920.
        assertTrue(report.getString("Screen").matches("\\d+\\*\\d+"));
        assertEquals("hello", report.getString("Extra"));
        // A successful report clears the saved extra.
        assertTrue(TextUtils.isEmpty(StatisticManager.getLastUuExtra(context)));
    }

    @Test
    public void failedUuReportIsResentOnceTheServerIsUp() throws Exception {
        // With no server running, the failed report's extra is kept in preferences.
        UUStatistic.send(context, "again");
        awaitUploads();
        assertEquals("again", StatisticManager.getLastUuExtra(context));

        startServer();
        // Sending without an extra is expected to resend the saved one.
        UUStatistic.send(context);
        awaitUploads();
        assertEquals("again", uuReport(0).getString("Extra"));
        assertTrue(TextUtils.isEmpty(StatisticManager.getLastUuExtra(context)));

        // With nothing saved any more, this send is expected to make no request.
        UUStatistic.send(context);
        awaitUploads();
        assertEquals(1, server.requests.size());
    }
}
