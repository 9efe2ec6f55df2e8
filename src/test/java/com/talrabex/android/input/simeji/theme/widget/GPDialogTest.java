/*
 * Checks the Google Play dialog under Robolectric. The description text differs for a sticker
 * package and a theme package. Showing the dialog records event 100013. Download records 100014,
 * opens a VIEW intent for Play with the package id and referrer, and dismisses the dialog. Close
 * dismisses the dialog and opens nothing. Recorded events are read back from the action file,
 * whose records are tab-separated Base64 JSON.
 */
package com.talrabex.android.input.simeji.theme.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.baidu.simeji.common.util.FileUtils;
import com.talrabex.android.input.simeji.global.sticker.princess.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPDialogTest {

    private static final String STICKER = GPDialog.STICKER_PACKAGE_PREFFIX + "cat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The ids of the events in the action file, in order. */
    private List<Integer> recordedEvents() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Splitting on tabs can leave an empty string after a trailing tab, and that empty record
        // is skipped.
        for (String record : FileUtils.readFileContent(app.getFileStreamPath("das_action_file.data").getPath()).split("\t")) {
            if (!record.isEmpty()) {
                ids.add(new JSONObject(new String(Base64.decode(record, Base64.DEFAULT), "UTF-8")).getInt("i"));
            }
        }
        return ids;
    }

    private GPDialog show(String packageName, String referrer) {
        GPDialog dialog = new GPDialog(activity, packageName, referrer);
        dialog.show();
        return dialog;
    }

    private void click(GPDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs main-thread work posted by the click before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsStickerOrThemeText() {
        TextView sticker = show(STICKER, "r").findViewById(R.id.description);
        assertEquals("Get this sticker for FREE on Google Play", sticker.getText().toString());
        // A package name without the sticker prefix is expected to get the theme text.
        TextView theme = show("com.talrabex.android.input.simeji.global.theme.cat", "r").findViewById(R.id.description);
        assertEquals("Get this theme for FREE on Google Play", theme.getText().toString());
    }

    @Test
    public void downloadLogsAndOpensGooglePlay() throws Exception {
        // A referrer that contains & and = checks that it is encoded as one query value, since
        // getQueryParameter decodes it back whole.
        GPDialog dialog = show(STICKER, "utm_source=test&x=1");
        assertEquals(List.of(100013), recordedEvents());
        click(dialog, R.id.download);

        assertEquals(List.of(100013, 100014), recordedEvents());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getScheme());
        assertEquals(STICKER, intent.getData().getQueryParameter("id"));
        assertEquals("utm_source=test&x=1", intent.getData().getQueryParameter("referrer"));
        assertFalse(dialog.isShowing());

        // With a Play app installed, the market:// page is opened.
        ResolveInfo playApp = new ResolveInfo();
        playApp.activityInfo = new ActivityInfo();
        playApp.activityInfo.packageName = "com.android.vending";
        playApp.activityInfo.name = "Play";
        // Registers an activity for the exact market URI the dialog builds for referrer "r"
        // ("?id=" + package + "&referrer=r"), so resolveActivity finds it and the market URI is
        // kept.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + STICKER + "&referrer=r")), playApp);
        click(show(STICKER, "r"), R.id.download);
        assertEquals("market", shadowOf(app).getNextStartedActivity().getScheme());
    }

    @Test
    public void closeDismisses() throws Exception {
        GPDialog dialog = show(STICKER, "r");
        click(dialog, R.id.close);
        assertFalse(dialog.isShowing());
        // Close starts no activity and records nothing beyond the event from showing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(100013), recordedEvents());
    }
}
