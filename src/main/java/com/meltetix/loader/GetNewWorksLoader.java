/*
 * Fetches works added after a given time from the server's works endpoint and turns the JSON reply
 * into a WorksList, sending start and numRows only when they are set.
 */
package com.meltetix.loader;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meltetix.data.entity.WorksList;
import com.meltetix.network.GetBuilder;
import com.meltetix.network.GetHelper;

public class GetNewWorksLoader extends PagableLoaderParent<WorksList> {

	private Long lastChecked;

	public GetNewWorksLoader(Context context) {
		super(context);
	}

	@Override
	public WorksList loadInBackground() {
		// With no lastChecked time, no request is sent and whatever the result field already holds
		// is returned.
		if (lastChecked != null) {
			final GetBuilder request = new GetBuilder("works", "get_new_works");
			request.addParam("added_after", String.valueOf(lastChecked));
			if(startRow != null)
				request.addParam("start", String.valueOf(startRow));
			if(numRows != null)
				request.addParam("numRows", String.valueOf(numRows));

			final JsonObject result = new GetHelper().sendRequestAndWait(request, context);

			// A null reply leaves the earlier result in place rather than clearing it.
			if (result != null) {
				final Gson gson = new Gson();
				this.result = gson.fromJson(result, WorksList.class);
			}
		}

		return result;
	}

	public void setLastChecked(final Long lastChecked) {
		this.lastChecked = lastChecked;
	}
}
