/*
 * Shared helper for a progress dialog.
 */
package com.meltetix.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.meltetix.R;

public class DialogsUtil {

	/**
	 * Shows a loading dialog that the caller dismisses when its work is done.
	 */
	public static ProgressDialog showLoadingDialog(Context context) {
		// Null title and the loading string as the message. The four-argument show makes it
		// indeterminate and not cancelable.
		return ProgressDialog.show(context, null, context.getString(R.string.loading), true);
	}
}
