package com.meltetix.loader;

import android.content.Context;

import com.meltetix.GSApplication;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.entity.ChallengesList;

public class GetCurrentChallengesLoader extends PagableLoaderParent<ChallengesList> {

	public GetCurrentChallengesLoader(Context context) {
		super(context);
	}

	/**
	 * Gets the current challenges for the current user from the database
	 *
	 * @return The current challenges
	 */
	@Override
	public ChallengesList loadInBackground() {

		// Get the current user's id
		long userId = -1;
		// Without a current user or user ID, the DAO is queried with -1.
		if ((GSApplication.getCurrentUser() != null) && (GSApplication.getCurrentUser().getUserId() != null)) {
			userId = GSApplication.getCurrentUser().getUserId();
		}

		// Now make the database call
		ChallengesDao challengesDao = new ChallengesDao(context);
		// Defaults are written back into the fields, so later loads on this loader keep 0 and 25
		// unless the setters change them.
		if (startRow == null)
			startRow = 0L;
		if (numRows == null)
			numRows = 25;
		return challengesDao.getCurrentChallengesForUser(userId, startRow, numRows);
	}
}
