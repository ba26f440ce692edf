/*
 * Inflates one work row for the work chooser and keeps its radio button and label, which setData
 * fills on every bind.
 */
package com.meltetix.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meltetix.R;

/**
 * Work row in the work chooser. The radio button only shows the selection; the row click is
 * handled by the list.
 */
public class ChooseWorksListCell extends LinearLayout
{
	private RadioButton radio;
	private TextView labelView;
	
	public ChooseWorksListCell(Context context)
	{
		super(context);
		inflate(context, R.layout.list_cell_choose_works, this);
		radio = (RadioButton) findViewById(R.id.radio);
		labelView = (TextView) findViewById(R.id.label_view);
	}
	
	/**
	 * Shows the work name and whether it is the currently selected work.
	 */
	public void setData(String name, boolean selected)
	{
		labelView.setText(name);
		// No listener is attached, so this only marks the row; moving the mark to another work
		// needs the rows to be bound again.
		radio.setChecked(selected);
	}
}
