/*
 * At process start, reads the version name and loads or creates a random device UUID kept in the
 * "device" preferences. It builds the statistics config from the package name, that version, the
 * UUID and the two upload URLs taken from string resources, and hands the application Context to
 * StatisticUtil. CONFIG has to be set here before any statistics call, because
 * StatisticManager.checkConfig throws while it is null.
 */
package com.talrabex.android.input.simeji.global.sticker.princess;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.baidu.simeji.common.statistic.StatisticConfig;
import com.baidu.simeji.common.statistic.StatisticManager;
import com.talrabex.android.input.simeji.theme.common.statistic.StatisticUtil;

import java.util.UUID;

/**
 * The app's start: configures the statistics and gives StatisticUtil its Context.
 */
public class StickerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package info leaves the version null in the config and does not stop
			// startup.
			version = null;
		}
		// The device's id: made once, then kept in the app's preferences.
		SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
		String uuid = preferences.getString("uuid", null);
		// Only the first start generates an id; later starts reuse the stored one, so every upload
		// carries the same device id.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("uuid", uuid).apply();
		}
		StatisticManager.CONFIG = new StatisticConfig.Builder()
				.setPackageName(getPackageName())
				.setVersion(version)
				.setUuid(uuid)
				.setActionUrl(getString(R.string.action_url))
				.setUuUrl(getString(R.string.uu_url))
				.build();
		StatisticUtil.init(this);
	}
}
