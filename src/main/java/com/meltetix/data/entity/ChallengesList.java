/*
 * Returned by ChallengesDao's page queries, which always set success to true.
 */
package com.meltetix.data.entity;

import java.util.List;

/**
 * One page of challenges; total counts every challenge of the query, not just this page.
 */
public class ChallengesList extends GSCBaseEntity {
	static final long serialVersionUID = 5170912273398215563L;
	/**
	 * A primitive, unlike the Boolean in WorksList and ProgressLogList, so it is never null.
	 */
	private boolean			success;
	private long			total;
	private List<Challenge>	challenges;

	public boolean getSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	public List<Challenge> getChallenges() {
		return challenges;
	}
	public void setChallenges(List<Challenge> challenges) {
		this.challenges = challenges;
	}
}
