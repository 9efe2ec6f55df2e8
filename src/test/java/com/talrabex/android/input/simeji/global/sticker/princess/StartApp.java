/*
 * Walks through the app under Robolectric as a printed demo, starting from the application start
 * that sets CONFIG. It shows the Google Play dialog for a sticker package, clicks download and
 * prints the Play intent that was started. It then records four events and sends the actions and a
 * UU report to the configured URLs. It asserts nothing; after waiting up to 30 seconds for the
 * executor, it prints how many files remain in the "actions" folder.
 */
package com.talrabex.android.input.simeji.global.sticker.princess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.simeji.common.statistic.ActionStatistic;
import com.baidu.simeji.common.statistic.StatisticManager;
import com.baidu.simeji.common.statistic.UUStatistic;
import com.talrabex.android.input.simeji.theme.widget.GPDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: starts the app from its manifest under Robolectric, shows the Google Play
 * dialog, records events and uploads them and the UU report to the server in the app's settings
 * (start the stub server first). Not part of the default test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("App started: " + app.getClass().getSimpleName() + ", uploads to "
                + StatisticManager.CONFIG.actionUrl + " and " + StatisticManager.CONFIG.uuUrl);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GPDialog dialog = new GPDialog(activity, GPDialog.STICKER_PACKAGE_PREFFIX + "kitty", "utm_source=example");
        dialog.show();
        TextView description = dialog.findViewById(R.id.description);
        System.out.println("Dialog shows: " + description.getText());
        dialog.findViewById(R.id.download).performClick();
        // Runs the main-thread work the click posted, so the started activity is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(app).getNextStartedActivity();
        System.out.println("Download opened: " + play.getAction() + " " + play.getData()
                + "; dialog showing: " + dialog.isShowing());

        ActionStatistic.onEvent(app, 100200, null, true);
        ActionStatistic.onEvent(app, 100200, null, true);
        ActionStatistic.onEvent(app, 200300, "kitty", true);
        ActionStatistic.onEvent(app, 100300, "opened", false);
        System.out.println("Recorded events 100200 (twice), 200300 (kitty), 100300 (opened)");

        ActionStatistic.send(app, true);
        UUStatistic.send(app, "example");
        CountDownLatch done = new CountDownLatch(1);
        // When the marker runs, the uploads queued before it are expected to be done; the result
        // of await is ignored, so a timeout only prints the count as it stands.
        StatisticManager.CONFIG.executor.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        // list() returns null when the folder does not exist, and that is printed as 0.
        String[] unsent = app.getFileStreamPath("actions").list();
        System.out.println("Sent the actions and the UU report; action files left for a later send: "
                + (unsent == null ? 0 : unsent.length));
    }
}
