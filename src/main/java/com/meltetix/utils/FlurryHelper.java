/*
 * Gates analytics events on the user's usage-sharing choice.
 */
package com.meltetix.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.meltetix.GSApplication;

public class FlurryHelper {

	/**
	 * Logs the event only while the user allows usage sharing.
	 */
	public static void sendFlurryEvent(Context context, String event) {
		// When sharing is not allowed, the event is dropped rather than queued for later.
		if (GSApplication.isUsageSharingAllowed(context)) {
			FlurryAgent.logEvent(event);
		}
	}
}
