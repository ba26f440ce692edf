/*
 * The signed-in user's identity, which LauncherBase reads from shared preferences and hands to
 * GSApplication as the current user.
 */
package com.meltetix.data.entity;

public class User extends GSCBaseEntity {
	static final long serialVersionUID = -1406452357726510853L;
	/**
	 * Boxed, so it can be null.
	 */
	private Long	userId;
	private String	username;
	private String	email;
	private String	realName;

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
}
