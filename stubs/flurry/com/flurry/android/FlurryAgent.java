/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent. It sends nothing
 * anywhere and only writes each call to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Logs analytics calls instead of reporting them.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * Logs the start of a session.
	 *
	 * @param context the context starting the session
	 * @param apiKey the analytics key (not logged, not used)
	 */
	public static void onStartSession(Context context, String apiKey) {
		// The API key is ignored and nothing is sent, unlike Flurry's SDK, which starts a
		// reporting session under that key.
		Log.i(TAG, "onStartSession: " + (context == null ? "null" : context.getClass().getSimpleName()));
	}

	/**
	 * Logs the end of a session.
	 *
	 * @param context the context ending the session
	 */
	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession: " + (context == null ? "null" : context.getClass().getSimpleName()));
	}

	/**
	 * Logs an event.
	 *
	 * @param eventId the event's id
	 */
	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent: " + eventId);
	}
}
