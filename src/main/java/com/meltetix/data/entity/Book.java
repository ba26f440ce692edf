/*
 * A book with a name, its chapters, a chapter count and a set of ids in loggedBy, plus a way to
 * copy it under another name.
 */
package com.meltetix.data.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Book extends GSCBaseEntity {
	static final long serialVersionUID = 2956183077312246589L;
	private String 			name;
	private List<Chapter>	chapters;
	/**
	 * Kept apart from chapters, so it can be set while chapters is null. cloneWithNewName sets it
	 * from the copied list.
	 */
	private Integer 		chapterCount;

	private Set<Long>		loggedBy;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<Chapter> getChapters() {
		return chapters;
	}
	public void setChapters(List<Chapter> chapters) {
		this.chapters = chapters;
	}
	public Integer getChapterCount() {
		return chapterCount;
	}
	public void setChapterCount(Integer chapterCount) {
		this.chapterCount = chapterCount;
	}
	public Set<Long> getLoggedBy() {
		return loggedBy;
	}
	public void setLoggedBy(Set<Long> loggedBy) {
		this.loggedBy = loggedBy;
	}
	/**
	 * Copies the book under a new name. Each chapter is copied by Chapter.cloneNew, so the copy
	 * starts with no loggers, and chapterCount is set from the copied chapters.
	 */
	public Book cloneWithNewName(String newName) {
		Book cloned = new Book();
		cloned.setName(newName);
		List<Chapter> clonedChapters = new ArrayList<>();
		// A book with null chapters copies to an empty list and a count of 0. loggedBy is not
		// copied and stays null.
		if (getChapters() != null) {
			for (Chapter chapter : getChapters()) {
				clonedChapters.add(chapter.cloneNew());
			}
		}
		cloned.setChapters(clonedChapters);
		cloned.setChapterCount(clonedChapters.size());
		return cloned;
	}
}
