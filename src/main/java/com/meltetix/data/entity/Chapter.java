/*
 * Holds a chapter's name, URL and the set of IDs in loggedBy, with a copy method for the name and
 * URL.
 */
package com.meltetix.data.entity;

import java.util.Set;

public class Chapter extends GSCBaseEntity {
	static final long serialVersionUID = -8216281110881559686L;
	private String 	name;
	private String 	url;
	
	private Set<Long> loggedBy;
	
	

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Set<Long> getLoggedBy() {
		return loggedBy;
	}
	public void setLoggedBy(Set<Long> loggedBy) {
		this.loggedBy = loggedBy;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * Copies only name and url, so loggedBy and any field this method does not set stay null on
	 * the copy.
	 */
	public Chapter cloneNew() {
		Chapter cloned = new Chapter();
		cloned.setName(getName());
		cloned.setUrl(getUrl());
		return cloned;
	}
}
