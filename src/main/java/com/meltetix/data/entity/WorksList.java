/*
 * LauncherBase pages through these until the number of works it has saved reaches total.
 */
package com.meltetix.data.entity;

import java.util.List;

/**
 * The works server's answer, read by Gson: one page of works and the total of new works.
 */
public class WorksList extends GSCBaseEntity {
	static final long serialVersionUID = -2295016394855012710L;
	/**
	 * Both success and total are boxed, so an answer missing them yields null, and LauncherBase
	 * checks each before unboxing.
	 */
	private Boolean		success;
	private Integer		total;
	private List<Work>	works;

	public Boolean getSuccess() {
		return success;
	}
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	public Integer getTotal() {
		return total;
	}
	public void setTotal(Integer total) {
		this.total = total;
	}
	public List<Work> getWorks() {
		return works;
	}
	public void setWorks(List<Work> works) {
		this.works = works;
	}
}
