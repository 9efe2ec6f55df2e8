package com.talrabex.android.input.simeji.theme.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DownloadUtil {

	/**
	 * Opens the package's Google Play page with the referrer: the Play app when one handles
	 * market://, else the Play web page.
	 */
	public static void jumpToGooglePlay(Context context, String packageName, String referrer) {
		// The referrer is encoded so its & and = stay inside one parameter.
		String query = "?id=" + packageName + (referrer == null ? "" : "&referrer=" + Uri.encode(referrer));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details" + query));
		}
		// Needed when the context is not an Activity, such as the Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
