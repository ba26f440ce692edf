/*
 * Draws a two-label yes/no control whose value is the view's own selected flag. Both setters store
 * the flag through super and then recolour the labels with showState. Only setSelected also fades
 * in the label that is now highlighted. Both constructors share initView, so a switch built in
 * code and one inflated from a layout both start at "no".
 */
package com.meltetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetix.R;

/**
 * A yes/no switch. The selected state of the view is the value: selected means "yes". Clicks go
 * to the listener set on this view with setOnClickListener; the labels themselves are not
 * clickable.
 */
public class SwitchView extends LinearLayout
{
	private TextView yesView;
	private TextView noView;
	
	public SwitchView(Context context)
	{
		super(context);
		initView(context);
	}
	
	public SwitchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context)
	{
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.control_switch, this);
		yesView = (TextView) findViewById(R.id.switch_yes);
		noView = (TextView) findViewById(R.id.switch_no);
		// Makes the whole row take clicks, so a listener set with setOnClickListener fires for a
		// tap on any part of it.
		setClickable(true);
		// Starts as "no", with nothing to animate.
		setSelectedNoAnimate(false);
	}
	
	/**
	 * Sets the value and fades in the label that is now highlighted.
	 */
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		showState(selected);
		TextView highlighted = selected ? yesView : noView;
		// The fade runs even when the value does not change: setSelected(true) on a switch already
		// at "yes" fades "yes" in again.
		highlighted.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
	}
	
	/**
	 * Sets the value without animating, e.g. for the initial state.
	 */
	public void setSelectedNoAnimate(boolean selected)
	{
		// Calls super directly, so the overriding setSelected and its animation are skipped.
		super.setSelected(selected);
		showState(selected);
	}
	
	/**
	 * Highlights the label of the current value and dims the other one.
	 */
	private void showState(boolean selected)
	{
		TextView highlighted = selected ? yesView : noView;
		TextView dimmed = selected ? noView : yesView;
		highlighted.setBackgroundColor(getResources().getColor(R.color.primary_dark));
		highlighted.setTextColor(getResources().getColor(R.color.white));
		dimmed.setBackgroundColor(getResources().getColor(R.color.light_grey));
		dimmed.setTextColor(getResources().getColor(R.color.dark_grey));
	}
}
