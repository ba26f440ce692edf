/*
 * Subclasses implement only loadInBackground, while starting and delivery are handled here.
 */
package com.meltetix.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Base of every loader: loads in the background when started and keeps the last result, which is
 * delivered again on a later start instead of loading anew.
 */
public abstract class GscBaseLoader<T> extends AsyncTaskLoader<T> {

	protected Context context;
	/**
	 * Holds the last delivered data, and while it is null every start loads again.
	 */
	protected T result;

	public GscBaseLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		} else {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(T data) {
		// Cached before being passed on, so a later onStartLoading finds it.
		result = data;
		super.deliverResult(data);
	}
}
