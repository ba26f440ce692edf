/*
 * Holds an optional start row and row count for paged loaders; subclasses read them and may fill
 * in defaults when they are null.
 */
package com.meltetix.loader;

import android.content.Context;

/**
 * Abstract class for paged data
 */
public abstract class PagableLoaderParent<T> extends GscBaseLoader<T> {

	protected Long startRow;
	protected Integer numRows;

	public PagableLoaderParent(Context context) {
		super(context);
	}

	public void setStartRow(Long startRow) {
		this.startRow = startRow;
	}

	public void setNumRows(Integer numRows) {
		this.numRows = numRows;
	}
}
