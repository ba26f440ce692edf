package com.meltetix.loader;

import android.content.Context;

import com.meltetix.data.dao.WorksDao;
import com.meltetix.data.entity.Work;

import java.util.List;

/**
 * Reads every work from the local database with no paging.
 */
public class AllWorksLoader extends GscBaseLoader<List<Work>> {

	public AllWorksLoader(Context context) { super(context); }

	/**
	 * Gets all works in the Db.
	 * @return the list of all works
	 */
	@Override
	public List<Work> loadInBackground() {
		return new WorksDao(context).getAllWorks();
	}

}
