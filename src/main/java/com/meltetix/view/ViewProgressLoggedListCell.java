/*
 * Shows one progress-log entry: who logged it, how long ago, and a sentence with the chapter count
 * and any notes. displayProgressUpdate reads the ProgressLog and fills the username, log time and
 * log info views, hiding a view when its data is missing. The time label is relative for recent
 * entries and becomes a weekday name, then a calendar date, as the entry ages.
 */
package com.meltetix.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltetix.R;
import com.meltetix.data.entity.ProgressLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ViewProgressLoggedListCell extends RelativeLayout
{
	/**
	 * Spans in milliseconds used to pick the time format; five days is the limit for showing a
	 * weekday name.
	 */
	private final long ONE_MINUTE = 60000;
	private final long ONE_HOUR = ONE_MINUTE * 60;
	private final long ONE_DAY = ONE_HOUR * 24;
	private final long FIVE_DAYS = ONE_DAY * 5;
	
	public ViewProgressLoggedListCell(Context context)
	{
		super(context);
		inflate(context, R.layout.view_progress_logged_list_cell, this);
	}
	
	public void displayProgressUpdate(ProgressLog log)
	{
		// A null log changes nothing, so the views keep their previous content.
		if(log != null)
		{
			String username = null;
			// Set the user name
			if(log.getChallenger() != null)
			{
				username = log.getChallenger().getRealName();
				if(TextUtils.isEmpty(username))
					username = log.getChallenger().getUsername();
				if(!TextUtils.isEmpty(username))
				{
					((TextView) findViewById(R.id.username)).setText(username);
					findViewById(R.id.username).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.username).setVisibility(View.INVISIBLE);
			}
			else
				username = getResources().getString(R.string.you);
			
			if(log.getTime() != null)
			{
				String timeString = null;
				long currentTime = System.currentTimeMillis();
				// A log time in the future makes this negative, which falls into the minutes
				// branch.
				long diffTime = currentTime - log.getTime();
				
				if(diffTime < ONE_HOUR)
				{
					// Less than one hour - show in minutes
					long minutes = diffTime / ONE_MINUTE;
					// Division truncates: 59 minutes 59 seconds shows 59, and in the next branch
					// 90 minutes shows 1.
					timeString = String.format("%d %s", minutes, getResources().getString(R.string.minutes_ago));
				}
				else if(diffTime < ONE_DAY)
				{
					// Less than twenty-four hours - show in hours
					long hours = diffTime / ONE_HOUR;
					timeString = String.format("%d %s", hours, getResources().getString(R.string.hours_ago));
				}
				else if(diffTime < FIVE_DAYS)
				{
					// Less than five days - show the weekday
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(log.getTime());
					// The weekday name is given in the device's default locale.
					timeString = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
				}
				else 
				{
					Calendar currentCalendar = Calendar.getInstance();
					Calendar logTimeCalendar = Calendar.getInstance();
					logTimeCalendar.setTimeInMillis(log.getTime());
					
					// An entry from the current calendar year omits the year.
					if(currentCalendar.get(Calendar.YEAR) == logTimeCalendar.get(Calendar.YEAR))
					{
						// Display in format "MMM DD"
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
						timeString = sdf.format(log.getTime());
					}
					else
					{
						// Display in format "MMM DD, YYYY"
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
						timeString = sdf.format(log.getTime());
					}
				}
				((TextView) findViewById(R.id.log_time)).setText(timeString);
				findViewById(R.id.log_time).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.log_time).setVisibility(View.INVISIBLE);
			
			// A missing chapter count reads as 0 and missing notes as empty.
			int chapters = 0;
			String chaptersText = null;
			String notes = "";
			if(log.getNumChapters() != null)
				chapters = log.getNumChapters();
			if(!TextUtils.isEmpty(log.getNotes()))
				notes = log.getNotes();
			
			if(!TextUtils.isEmpty(username))
			{
				// Builds the name, the logged string, the count and the label, then the notes in
				// quotes on a new line. Exactly 1 chapter takes the singular label; 0 and any
				// other count take the plural.
				StringBuilder builder = new StringBuilder(String.format("%s %s %d ", username, getResources().getString(R.string.logged), chapters));
				String chaptersLabel = log.getChaptersLabelPlural();
				if(chapters == 1)
					chaptersLabel = log.getChaptersLabelSingular();
				builder.append(chaptersLabel).append(".");
				if(!TextUtils.isEmpty(notes))
					builder.append("\n\"").append(notes).append("\"");
				chaptersText = builder.toString();
				((TextView) findViewById(R.id.log_info)).setText(chaptersText);
				findViewById(R.id.log_info).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.log_info).setVisibility(View.GONE);
		}
	}
}
