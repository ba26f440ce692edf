/*
 * Builds the group row of a two-level checkable list and forwards its checkbox and button clicks
 * to a single listener, together with the group position last given to setData. The owning adapter
 * binds each row with setData and sets the listener. With no listener, a click only toggles the
 * checkbox. Because the stored position is overwritten on every bind, a reused view always reports
 * the group it shows now.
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
 * Book row of an expandable list: a checkbox, the book name and a read-it button. The checkbox
 * and button are not focusable, so a click elsewhere on the row still expands the group.
 */
public class ExpandableCheckableListHeaderView extends LinearLayout
{
	private CheckBox checkBox;
	private TextView labelView;
	private Button readIt;
	
	/**
	 * Stays 0 until the three-argument setData runs, so a click before binding reports group 0.
	 */
	private int groupPosition;
	private ExpandableCheckableHeaderListener headerListener;
	
	public ExpandableCheckableListHeaderView(Context context)
	{
		super(context);
		inflate(context, R.layout.view_expandable_list_header_check, this);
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
				if(headerListener != null)
				{
					// onClick runs after the checkbox has toggled itself, so isChecked already
					// holds the new state: ticking reports onGroupChecked and unticking reports
					// onGroupUnchecked.
					if(checkBox.isChecked())
						headerListener.onGroupChecked(groupPosition);
					else
						headerListener.onGroupUnchecked(groupPosition);
				}
			}
		});
		
		readIt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(headerListener != null)
					headerListener.onReadItClicked(groupPosition);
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
	 * remembers the group position reported by later clicks.
	 */
	public void setData(String label, boolean checked, int group)
	{
		labelView.setText(label);
		checkBox.setChecked(checked);
		// Shown again because the one-argument setData may have hidden it on this reused view; the
		// read-it button keeps whatever visibility it last had.
		checkBox.setVisibility(View.VISIBLE);
		groupPosition = group;
	}
	
	public void hideReadIt()
	{
		readIt.setVisibility(View.GONE);
	}
	
	public void setHeaderListener(ExpandableCheckableHeaderListener headerListener)
	{
		this.headerListener = headerListener;
	}
	
	public interface ExpandableCheckableHeaderListener
	{
		public void onGroupChecked(int groupPosition);
		public void onGroupUnchecked(int groupPosition);
		public void onReadItClicked(int groupPosition);
	}
}
