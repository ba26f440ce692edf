/*
 * Reads one page of progress updates for a challenge from the local DAO, using the challenge id
 * and paging values set on the parent.
 */
package com.meltetix.loader;

import android.content.Context;

import com.meltetix.data.ProgressUpdatesDao;
import com.meltetix.data.entity.ProgressLogList;

public class GetProgressUpdatesLoader extends GetProgressUpdatesLoaderParent {

	public GetProgressUpdatesLoader(Context context) {
		super(context);
	}

	@Override
	public ProgressLogList loadInBackground() {
		return new ProgressUpdatesDao(context).getProgressUpdates(challengeId, startRow, numRows);
	}
}
