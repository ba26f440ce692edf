/*
 * Inflates a fixed layout into a row that a list can add as a footer; it has no state and nothing
 * to set.
 */
package com.meltetix.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.meltetix.R;

/**
 * List footer shown while the next page of a list is loading: a small spinner beside a loading
 * label.
 */
public class ListFooterLoading extends LinearLayout
{
	public ListFooterLoading(Context context)
	{
		super(context);
		inflate(context, R.layout.view_list_loading, this);
	}
}
