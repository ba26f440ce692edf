/*
 * Holds process-wide static state: the current user, a cached usage-sharing preference and a
 * library-installed flag. Changing the user clears the cached preference, so the next
 * isUsageSharingAllowed call reloads it from SettingsDao for that user.
 */
package com.meltetix;

import android.app.Application;
import android.content.Context;

import com.meltetix.data.dao.SettingsDao;
import com.meltetix.data.entity.User;

public abstract class GSApplicationRoot extends Application {
	
	protected static User currentUser = null;
	
	/**
	 * Null means not loaded yet; any non-null value is the cached answer.
	 */
	protected static Boolean usageSharingAllowed = null;
	
	/**
	 * Starts as false rather than null and is never lazily loaded.
	 */
	protected static Boolean gospelLibraryInstalled = false;
		
	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	public static void setUsageSharingAllowed(boolean allow) {
		usageSharingAllowed = Boolean.valueOf(allow);
	}
	
	public static boolean isUsageSharingAllowed(Context context) {
		// Lazily loads the stored preference on first access
		if (usageSharingAllowed == null) {
			SettingsDao dao = new SettingsDao(context);
			// With no current user, a null id goes to the lookup.
			Long userId = (currentUser != null ? currentUser.getUserId() : null);
			// Cached until setCurrentUser clears it or setUsageSharingAllowed replaces it.
			usageSharingAllowed = dao.getAllowUsageSharing(userId);
		}
		return usageSharingAllowed;
	}
    
	public static User getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(User user) {
		currentUser = user;
		// the next check reads the new user's stored preference
		usageSharingAllowed = null;
	}

	public static Boolean getGospelLibraryInstalled() {
		return gospelLibraryInstalled;
	}

	public static void setGospelLibraryInstalled(Boolean installed) {
		gospelLibraryInstalled = installed;
	}

}
