/*
 * Draws two horizontal bars, one for chapters read and one for days passed, each sized as a
 * fraction of the view's measured width. Sizing needs both the width from onMeasure and the
 * numbers from setProgress, so whichever of the two arrives second calls sizeBars. The barsSized
 * flag keeps later measure passes from resizing the bars until setProgress is called again.
 */
package com.meltetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltetix.R;

import java.util.Locale;

public class ViewProgressBars extends RelativeLayout
{
	private boolean barsSized;
	/**
	 * Smallest bar width in pixels, so an empty bar still shows a sliver.
	 */
	private int minWidth = 10;
	private int width;
	
	private boolean widthSet;
	private boolean progressSet;
	/**
	 * Stored as floats so the ratios in sizeBars are fractional rather than integer divisions.
	 */
	private float totalChapters;
	private float chaptersRead;
	private float totalDays;
	private float daysPassed;
	private String chaptersLabel;
			
	public ViewProgressBars(Context context)
	{
		super(context);
		init(context);
	}
	
	public ViewProgressBars(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public ViewProgressBars(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		inflate(context, R.layout.view_progress_bars, this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		width = getMeasuredWidth();
		widthSet = true;
		if(progressSet)
			sizeBars();
	}
	
	public void setProgress(int totalChapters, int chaptersRead, String chaptersLabel, int totalDays, int daysPassed)
	{
		this.totalChapters = totalChapters;
		this.chaptersRead = chaptersRead;
		this.chaptersLabel = chaptersLabel;
		this.totalDays = totalDays;
		this.daysPassed = daysPassed;
		// Clamps days passed so the days bar never goes past full width; 25 days into a 20-day
		// challenge shows 20 / 20.
		if(this.daysPassed > totalDays)
			this.daysPassed = totalDays;
		progressSet = true;
		// Clearing the flag lets the new numbers resize the bars on the next sizeBars call.
		barsSized = false;
		if(widthSet)
			sizeBars();
	}
	
	private void sizeBars()
	{
		// Only size the bars if they have not already been sized - they will not change
		if(!barsSized)
		{
			barsSized = true;
			
			// Size the chapters bar
			float chapterDiff = chaptersRead / totalChapters;
			// Example: a 400-pixel width with 12 of 30 chapters gives 0.4 and a 160-pixel bar. A
			// result under minWidth is raised to it.
			int chapterWidth = (int) (width * chapterDiff);
			if(chapterWidth < minWidth)
				chapterWidth = minWidth;
			
			View chaptersBar = findViewById(R.id.chapters_progress_bar);
			RelativeLayout.LayoutParams chaptersBarLayout = (RelativeLayout.LayoutParams) chaptersBar.getLayoutParams();
			chaptersBarLayout.width = chapterWidth;
			chaptersBar.setLayoutParams(chaptersBarLayout);
			
			TextView chaptersText = (TextView) findViewById(R.id.chapters_read_text);
			chaptersText.setText(String.format(Locale.US, "%,d / %,d %s", (int) chaptersRead, (int) totalChapters, chaptersLabel));
			// When the bar is more than half full, the label is left-aligned in white; otherwise
			// it is right-aligned in the dark primary color.
			if(chapterDiff > 0.5)
			{
				chaptersText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				chaptersText.setTextColor(getResources().getColor(R.color.white));				
			}
			else
			{
				chaptersText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				chaptersText.setTextColor(getResources().getColor(R.color.primary_dark));
			}
			
			// Size the Days bar
			float daysDiff = daysPassed / totalDays;
			// Uses the same scheme as the chapters bar, with the clamped days passed.
			int daysWidth = (int) (width * daysDiff);
			if(daysWidth < minWidth)
				daysWidth = minWidth;

			View daysBar = findViewById(R.id.days_progress_bar);
			RelativeLayout.LayoutParams daysBarLayout = (RelativeLayout.LayoutParams) daysBar.getLayoutParams();
			daysBarLayout.width = daysWidth;
			daysBar.setLayoutParams(daysBarLayout);
			
			TextView daysText = (TextView) findViewById(R.id.day_progress_text);
			daysText.setText(String.format(Locale.US, "%,d / %,d %s", (int) daysPassed, (int) totalDays, getResources().getString(R.string.days)));
			if(daysDiff > 0.5)
			{
				daysText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				daysText.setTextColor(getResources().getColor(R.color.white));
			}
			else
			{
				daysText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				daysText.setTextColor(getResources().getColor(R.color.primary_dark));
			}
		}
	}
}
