/*
 * Builds one child row of a two-level checkable list and forwards its checkbox and button clicks
 * to a single listener, together with the group and child positions last given to setData. The
 * owning adapter binds each row with setData and sets the listener. With no listener, a click only
 * toggles the checkbox. A reused view has its positions overwritten on every bind, so clicks
 * always report the row it shows now.
 */
package com.meltetix.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetix.R;

/**
 * Chapter row of an expandable list: a checkbox, the chapter name and a read-it button.
 */
public class ChapterListCellView extends LinearLayout
{
	private CheckBox checkBox;
	private TextView labelView;
	private Button readIt;
	
	/**
	 * Both stay 0 until the four-argument setData runs, so a click before binding reports child 0
	 * of group 0.
	 */
	private int groupPosition;
	private int childPosition;
	private ChapterListCellListener cellListener;
	
	public ChapterListCellView(Context context)
	{
		super(context);
		inflate(context, R.layout.view_chapter_list_cell, this);
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		labelView = (TextView) findViewById(R.id.label_view);
		readIt = (Button) findViewById(R.id.read_it);
		
		// A click listener rather than a checked-change listener, so that setChecked in setData
		// does not report anything.
		checkBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(cellListener != null)
				{
					// onClick runs after the checkbox has toggled itself, so isChecked gives the
					// new state: a tick reports onChildChecked and an untick reports
					// onChildUnchecked.
					if(checkBox.isChecked())
						cellListener.onChildChecked(groupPosition, childPosition);
					else
						cellListener.onChildUnchecked(groupPosition, childPosition);
				}
			}
		});
		
		readIt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(cellListener != null)
					cellListener.onReadItClicked(groupPosition, childPosition);
			}
		});
	}
	
	/**
	 * Read-only use: shows the label with no checkbox and no read-it button.
	 */
	public void setData(String label)
	{
		labelView.setText(label);
		checkBox.setVisibility(View.GONE);
		readIt.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the label and the checkbox in the given state without notifying the listener, and
	 * remembers the positions reported by later clicks.
	 */
	public void setData(String label, boolean checked, int group, int child)
	{
		labelView.setText(label);
		checkBox.setChecked(checked);
		// Shown again because the one-argument setData may have hidden it on this reused view; the
		// read-it button is left as it last was.
		checkBox.setVisibility(View.VISIBLE);
		groupPosition = group;
		childPosition = child;
	}
	
	public void hideReadIt()
	{
		readIt.setVisibility(View.GONE);
	}
	
	public void setCellListener(ChapterListCellListener cellListener)
	{
		this.cellListener = cellListener;
	}
	
	public interface ChapterListCellListener
	{
		public void onChildChecked(int groupPosition, int childPosition);
		public void onChildUnchecked(int groupPosition, int childPosition);
		public void onReadItClicked(int groupPosition, int childPosition);
	}
}
