/*
 * Reads the current user back from the app's private shared preferences, where it is kept as one
 * JSON string under a fixed key, and turns it into a User with Gson; code that stores the user
 * must use the same file name and key.
 */
package com.meltetix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.meltetix.data.entity.User;

public class SharedPrefsUtil {

	private static final String PREFS_NAME = "gsc_prefs";
	private static final String CURRENT_USER_KEY = "currentUser";

	/**
	 * The saved user, stored as JSON, or null when none is saved.
	 */
	public static User getCurrentUser(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String json = prefs.getString(CURRENT_USER_KEY, null);
		return json != null ? new Gson().fromJson(json, User.class) : null;
	}
}
