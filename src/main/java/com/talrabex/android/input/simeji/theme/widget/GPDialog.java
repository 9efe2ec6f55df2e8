/*
 * Dialog that offers a sticker or theme package on Google Play. The constructor inflates the
 * layout, wires the close and download buttons to onClick, chooses the text by the sticker package
 * prefix and logs event 100013. Download logs 100014, opens the store page for the package with
 * the referrer and dismisses the dialog.
 */
package com.talrabex.android.input.simeji.theme.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talrabex.android.input.simeji.global.sticker.princess.R;
import com.talrabex.android.input.simeji.theme.common.DownloadUtil;
import com.talrabex.android.input.simeji.theme.common.statistic.StatisticUtil;

public class GPDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private String mPackageName;
	private String mReferrer;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close: {
				dismiss();
				break;
			}
			case R.id.download: {
				StatisticUtil.onEvent(100014);
				DownloadUtil.jumpToGooglePlay(getContext(), mPackageName, mReferrer);
				dismiss();
				break;
			}
			default: break;
		}
	}

	public GPDialog(Context context, String packageName, String referrer) {
		super(context, R.style.NoTitleDialog);
		mContext = context;
		mPackageName = packageName;
		mReferrer = referrer;

		View v = View.inflate(context, R.layout.dialog_gp, null);
		v.findViewById(R.id.close).setOnClickListener(this);
		v.findViewById(R.id.download).setOnClickListener(this);

		String des;
		// A null packageName throws here.
		if(packageName.contains(STICKER_PACKAGE_PREFFIX)) {
			des = "Get this sticker for FREE on Google Play";
		} else {
			des = "Get this theme for FREE on Google Play";
		}
		((TextView) v.findViewById(R.id.description)).setText(des);

		// Back press or an outside touch dismisses without logging event 100014.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(v);
		StatisticUtil.onEvent(100013);
	}

	public static final String STICKER_PACKAGE_PREFFIX = "com.talrabex.android.input.simeji.global.sticker.";
}
