/*
 * Holds the challenge id and paging values that progress-update loaders read in loadInBackground,
 * so callers set them before the loader starts.
 */
package com.meltetix.loader;

import android.content.Context;

import com.meltetix.data.entity.ProgressLogList;

/**
 * Base class for progress update loaders.
 */
public abstract class GetProgressUpdatesLoaderParent extends GscBaseLoader<ProgressLogList> {

	protected long challengeId;
	/**
	 * Boxed so an unset start row or row count stays null.
	 */
	protected Long startRow;
	protected Integer numRows;

	public GetProgressUpdatesLoaderParent(Context context) {
		super(context);
	}

	public void setStartRow(Long startRow) {
		this.startRow = startRow;
	}

	public void setNumRows(Integer numRows) {
		this.numRows = numRows;
	}

	public void setChallengeId(long challengeId) {
		this.challengeId = challengeId;
	}
}
