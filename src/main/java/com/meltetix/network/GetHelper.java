/*
 * Builds the address from a GetBuilder and the server_url string resource, opens an HTTP
 * connection and parses the body as JSON. Every failure becomes null.
 */
package com.meltetix.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltetix.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends GET requests to the server named by the server_url setting and reads the JSON answer.
 */
public class GetHelper {
	private static final String TAG = "GetHelper";
	/**
	 * Applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Blocks until the answer arrives, so it must run off the main thread. Returns null when the
	 * request fails or the answer is not a JSON object.
	 */
	public JsonObject sendRequestAndWait(GetBuilder request, Context context) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(request.buildUrl(context.getString(R.string.server_url)));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Any status other than 200 is logged and returns null without the body being read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, url + " answered " + connection.getResponseCode());
				return null;
			}
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				// A body that is not JSON, or is JSON but not an object, throws a runtime
				// exception that is caught below.
				return JsonParser.parseReader(reader).getAsJsonObject();
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "request failed", e);
			return null;
		} finally {
			if (connection != null) {
				// Disconnect runs on every path, including the early returns.
				connection.disconnect();
			}
		}
	}
}
