/*
 * One challenge: a name, a work, start and end dates, a creator, its challengers and the text of
 * what is at stake. ChallengesDao stores it as JSON, files it under the creator's user id and uses
 * endDate to split current from past.
 */
package com.meltetix.data.entity;

import java.util.List;

public class Challenge extends GSCBaseEntity {
	static final long serialVersionUID = -3318524005271187034L;
	/**
	 * The local row id; progress logs are keyed by it.
	 */
	private Long				serverId;
	private String				name;
	/**
	 * Epoch milliseconds.
	 */
	private Long				startDate;
	/**
	 * Epoch milliseconds, compared with the current time. On or after that time the challenge is
	 * current, and before it the challenge is past.
	 */
	private Long				endDate;
	private Work				work;
	/**
	 * Its userId becomes the owner of the stored row.
	 */
	private Challenger			creator;
	private List<Challenger>	challengers;
	private String				atStake;
	/**
	 * A primitive, so it reads as false when the stored JSON lacks it.
	 */
	private boolean				hasUpdates;

	public Long getServerId() {
		return serverId;
	}
	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getStartDate() {
		return startDate;
	}
	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}
	public Long getEndDate() {
		return endDate;
	}
	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}
	public Work getWork() {
		return work;
	}
	public void setWork(Work work) {
		this.work = work;
	}
	public Challenger getCreator() {
		return creator;
	}
	public void setCreator(Challenger creator) {
		this.creator = creator;
	}
	public List<Challenger> getChallengers() {
		return challengers;
	}
	public void setChallengers(List<Challenger> challengers) {
		this.challengers = challengers;
	}
	public String getAtStake() {
		return atStake;
	}
	public void setAtStake(String atStake) {
		this.atStake = atStake;
	}
	public boolean isHasUpdates() {
		return hasUpdates;
	}
	public void setHasUpdates(boolean hasUpdates) {
		this.hasUpdates = hasUpdates;
	}
}
