/*
 * Describes a readable work: its name, category, book and chapter counts, singular and plural
 * labels for books and chapters, a sort order and the IDs in loggedBy. The category strings below
 * are the preset values the category field can be compared against. The challenge form reads the
 * counts and labels to build its summary, and it keys works by name and groups them by category.
 */
package com.meltetix.data.entity;

import java.util.List;
import java.util.Set;

public class Work extends GSCBaseEntity {
	
	/**
	 * Fixed category names; the challenge form groups works under whatever category string each
	 * work carries, so a work keeps its own category even if it is none of these.
	 */
	public static final String CATEGORY_MELCHIZEDEK_PRIESTHOOD = "Melchizedek Priesthood";
	public static final String CATEGORY_RELIEF_SOCIETY = "Relief Society";
	public static final String CATEGORY_SUNDAY_SCHOOL = "Sunday School";
	public static final String CATEGORY_GENERAL_CONFERENCE = "General Conference";
	public static final String CATEGORY_TEACHINGS_OF_PRESIDENTS = "Teachings of Presidents";
	public static final String CATEGORY_LIAHONA = "Liahona";
	public static final String CATEGORY_ENSIGN = "Ensign";
	public static final String CATEGORY_NEW_ERA = "New Era";
	public static final String CATEGORY_MISSIONARY = "Missionary";
	public static final String CATEGORY_STANDARD_WORKS = "Standard Works";

	static final long serialVersionUID = 170741798999378734L;
	private String 			name;
	/**
	 * May be null; the challenge summary treats null as zero books.
	 */
	private Integer 		bookCount;
	/**
	 * May be null; the challenge summary treats null as zero chapters and divides this count by
	 * the days remaining.
	 */
	private Integer 		chapterCount;
	private List<Book>		books;

	/**
	 * The challenge summary uses the singular label only when the count is exactly 1 and the
	 * plural label otherwise, including for zero.
	 */
	private String 			bookLabelSingular;
	private String 			bookLabelPlural;
	private String 			chapterLabelSingular;
	private String 			chapterLabelPlural;
	/**
	 * Used as the grouping key in the challenge form's work chooser, so works with equal strings
	 * land in one group.
	 */
	private String			category;
	
	private Integer			sortOrder;
	
	private Set<Long>		loggedBy;
	
	
	public Integer getBookCount() {
		return bookCount;
	}
	public void setBookCount(Integer bookCount) {
		this.bookCount = bookCount;
	}
	public Integer getChapterCount() {
		return chapterCount;
	}
	public void setChapterCount(Integer chapterCount) {
		this.chapterCount = chapterCount;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBookLabelSingular() {
		return bookLabelSingular;
	}
	public void setBookLabelSingular(String bookLabelSingular) {
		this.bookLabelSingular = bookLabelSingular;
	}
	public String getBookLabelPlural() {
		return bookLabelPlural;
	}
	public void setBookLabelPlural(String bookLabelPlural) {
		this.bookLabelPlural = bookLabelPlural;
	}
	public String getChapterLabelSingular() {
		return chapterLabelSingular;
	}
	public void setChapterLabelSingular(String chapterLabelSingular) {
		this.chapterLabelSingular = chapterLabelSingular;
	}
	public String getChapterLabelPlural() {
		return chapterLabelPlural;
	}
	public void setChapterLabelPlural(String chapterLabelPlural) {
		this.chapterLabelPlural = chapterLabelPlural;
	}
	public List<Book> getBooks() {
		return books;
	}
	public void setBooks(List<Book> books) {
		this.books = books;
	}
	public Set<Long> getLoggedBy() {
		return loggedBy;
	}
	public void setLoggedBy(Set<Long> loggedBy) {
		this.loggedBy = loggedBy;
	}
	public Integer getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}

}
