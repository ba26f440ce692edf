/*
 * Inflates a category header row for the work chooser; binding changes only its text, so one view
 * can be reused for any group.
 */
package com.meltetix.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetix.R;

/**
 * Category header row in the work chooser.
 */
public class ChooseWorksListHeader extends LinearLayout
{
	private TextView labelView;
	
	public ChooseWorksListHeader(Context context)
	{
		super(context);
		inflate(context, R.layout.list_header_choose_work, this);
		labelView = (TextView) findViewById(R.id.label_view);
	}
	
	public void setData(String label)
	{
		labelView.setText(label);
	}
}
