/*
 * One progress entry: who logged it, when, how many chapters and optional notes, with the words
 * for chapter in singular and plural.
 */
package com.meltetix.data.entity;

public class ProgressLog extends GSCBaseEntity {
	static final long serialVersionUID = -6078741923502374478L;
	/**
	 * Null for the user's own logs.
	 */
	private Challenger	challenger;
	/**
	 * Epoch milliseconds.
	 */
	private Long		time;
	/**
	 * Boxed, so it is null when not set, and a reader choosing between the two labels must check
	 * it first.
	 */
	private Integer		numChapters;
	private String		notes;
	private String		chaptersLabelSingular;
	private String		chaptersLabelPlural;

	public Challenger getChallenger() {
		return challenger;
	}
	public void setChallenger(Challenger challenger) {
		this.challenger = challenger;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public Integer getNumChapters() {
		return numChapters;
	}
	public void setNumChapters(Integer numChapters) {
		this.numChapters = numChapters;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getChaptersLabelSingular() {
		return chaptersLabelSingular;
	}
	public void setChaptersLabelSingular(String chaptersLabelSingular) {
		this.chaptersLabelSingular = chaptersLabelSingular;
	}
	public String getChaptersLabelPlural() {
		return chaptersLabelPlural;
	}
	public void setChaptersLabelPlural(String chaptersLabelPlural) {
		this.chaptersLabelPlural = chaptersLabelPlural;
	}
}
