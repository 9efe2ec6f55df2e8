package com.talrabex.android.input.simeji.theme.common.statistic;

import android.content.Context;

import com.baidu.simeji.common.statistic.ActionStatistic;

public class StatisticUtil {

	/**
	 * Null until init runs; events before then pass a null context.
	 */
	private static Context sContext;

	/** Called by the app's start with the Context that events are recorded through. */
	public static void init(Context context) {
		sContext = context;
	}

	/** Records a counted event (ignoreTime), merged into a count at upload. */
	public static void onEvent(int id) {
		ActionStatistic.onEvent(sContext, id, null, true);
	}
}
