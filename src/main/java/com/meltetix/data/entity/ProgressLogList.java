/*
 * Wraps a page of progress logs under updates, with success, count and total for paging.
 */
package com.meltetix.data.entity;

import java.util.List;

/**
 * One page of progress logs; count is the page's size and total every log of the challenge.
 */
public class ProgressLogList extends GSCBaseEntity {
	static final long serialVersionUID = 3881250347013645892L;
	/**
	 * Boxed, so a missing value is null and must be checked before unboxing, as LauncherBase does
	 * for WorksList.
	 */
	private Boolean				success;
	private int					count;
	private long				total;
	private List<ProgressLog>	updates;

	public Boolean getSuccess() {
		return success;
	}
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	public List<ProgressLog> getUpdates() {
		return updates;
	}
	public void setUpdates(List<ProgressLog> updates) {
		this.updates = updates;
	}
}
