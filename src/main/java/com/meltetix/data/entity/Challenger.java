/*
 * A participant in a challenge: user identity fields plus status, chapters read and the time
 * reading was finished.
 */
package com.meltetix.data.entity;

public class Challenger extends GSCBaseEntity {
	static final long serialVersionUID = 7301620495546327921L;
	/**
	 * For a creator, this id decides which user's rows the challenge is stored under.
	 */
	private Long				userId;
	private String				username;
	private String				email;
	private String				realName;
	private ChallengerStatus	status;
	/**
	 * A boxed Integer, so it is null when unknown, and callers must check it before unboxing.
	 */
	private Integer				chaptersRead;
	/**
	 * Epoch milliseconds; null until every chapter is read.
	 */
	private Long				completedDate;

	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public ChallengerStatus getStatus() {
		return status;
	}
	public void setStatus(ChallengerStatus status) {
		this.status = status;
	}
	public Integer getChaptersRead() {
		return chaptersRead;
	}
	public void setChaptersRead(Integer chaptersRead) {
		this.chaptersRead = chaptersRead;
	}
	public Long getCompletedDate() {
		return completedDate;
	}
	public void setCompletedDate(Long completedDate) {
		this.completedDate = completedDate;
	}
}
