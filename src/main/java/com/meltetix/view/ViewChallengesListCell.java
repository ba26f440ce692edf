/*
 * Fills a challenge card from a Challenge entity, either as a list entry or as a detail display,
 * as chosen by the isListView flag. setChallengeData finds the signed-in user among the
 * challengers to get their status, chapters read and completion date. Those values then drive the
 * banner text, the dates, the stake summary, the ViewProgressBars and the reading-pace line.
 * Several steps write the same banner view in turn, so a later message replaces an earlier one. In
 * the detail display it also wires the start button to the registered OnStartStudyingListener,
 * passing the URL of the first chapter the user has not logged.
 */
package com.meltetix.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltetix.GSApplication;
import com.meltetix.R;
import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.Challenger;
import com.meltetix.data.entity.ChallengerStatus;
import com.meltetix.data.entity.Chapter;
import com.meltetix.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ViewChallengesListCell extends RelativeLayout
{
	private TextView updatesAvailable;
	private TextView challengeName;
	private TextView topic;
	private TextView goalDate;
	private TextView daysLeft;
	private TextView daysLeftLabel;
	private TextView atStakeSummary;
	private TextView atStakeLabel;
	private TextView mustRead;
	private TextView firstUnlogged;
	private ViewProgressBars progressBars;
	private Button startStudying;
	
	/**
	 * Read when the button is clicked, not when setChallengeData runs, so it may be registered
	 * before or after the data is set.
	 */
	private OnStartStudyingListener onStartStudyingListener;
	
	/**
	 * Recomputed on each setChallengeData call and exposed through getChallengeSuccess; true only
	 * when the work's chapter count equals the user's chapters read.
	 */
	private boolean challengeSuccess = false;
	
	public ViewChallengesListCell(Context context)
	{
		super(context);
		initView(context);
	}

	public ViewChallengesListCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context)
	{
		// Inflates the cell layout into this view itself, so every findViewById below looks up a
		// child of that layout.
		inflate(context, R.layout.view_challenges_list_cell, this);
		updatesAvailable = (TextView) findViewById(R.id.updates_available);
		challengeName = (TextView) findViewById(R.id.challenge_name);
		topic = (TextView) findViewById(R.id.topic);
		goalDate = (TextView) findViewById(R.id.goal_date);
		daysLeft = (TextView) findViewById(R.id.days_left);
		daysLeftLabel = (TextView) findViewById(R.id.days_left_label);
		atStakeSummary = (TextView) findViewById(R.id.at_stake_summary);
		atStakeLabel = (TextView) findViewById(R.id.at_stake_label);
		mustRead = (TextView) findViewById(R.id.must_read);
		progressBars = (ViewProgressBars) findViewById(R.id.progress_bars);
		firstUnlogged = (TextView) findViewById(R.id.first_unlogged);
		startStudying = (Button) findViewById(R.id.start_studying_button);
	}
	
	/**
	 * A null challenge changes nothing, so the views keep their previous content. With isListView
	 * true the updates and new-challenge banners can show; with false they don't, and the first
	 * unlogged chapter and the start button can show instead.
	 */
	public void setChallengeData(Challenge challenge, boolean isListView)
	{
		if(challenge != null)
		{
			if(challenge.isHasUpdates() && isListView)
			{
				updatesAvailable.setText(R.string.updates_available);
				updatesAvailable.setVisibility(View.VISIBLE);
			}
			else
				updatesAvailable.setVisibility(View.GONE);
			
			// Determine how many chapters the user has read so far; with no current user id, -1
			long userId = (GSApplication.getCurrentUser() != null && GSApplication.getCurrentUser().getUserId() != null) ? GSApplication.getCurrentUser().getUserId() : -1;
			// Defaults used when the user is not found among the challengers: zero chapters, no
			// completed date and ACCEPTED status, so progress can still be shown for them.
			int chaptersReadByUser = 0;
			Long userCompletedDate = null;
			ChallengerStatus userStatus = ChallengerStatus.ACCEPTED;
			// The search is skipped when there are no challengers or no signed-in user id, so the
			// -1 placeholder is never compared.
			if(challenge.getChallengers() != null && challenge.getChallengers().size() > 0 && GSApplication.getCurrentUser() != null && GSApplication.getCurrentUser().getUserId() != null)
			{
				List<Challenger> challengers = challenge.getChallengers();
				for(Challenger challenger : challengers)
				{
					// Only the first challenger matching the user counts; the break below ends the
					// search there.
					if(challenger.getUserId() != null && challenger.getUserId() == userId)
					{
						userStatus = challenger.getStatus();
						// A pending invitation replaces the updates text with a new-challenge
						// message that names the creator by real name, or by username when the
						// real name is empty.
						if(challenger.getStatus() == ChallengerStatus.CHALLENGED && isListView)
						{
							String challengeFromString = getResources().getString(R.string.new_challenge);
							
							if(challenge.getCreator() != null)
							{
								String creatorName = challenge.getCreator().getRealName();
								if(TextUtils.isEmpty(creatorName))
									creatorName = challenge.getCreator().getUsername();
								challengeFromString = String.format(Locale.US, getResources().getString(R.string.new_challenge_formatted), creatorName);
							}
							
							updatesAvailable.setText(challengeFromString);
							updatesAvailable.setVisibility(View.VISIBLE);
						}
						
						if(challenger.getChaptersRead() != null)
							chaptersReadByUser = challenger.getChaptersRead();
						if(challenger.getCompletedDate() != null)
							userCompletedDate = challenger.getCompletedDate();
						break;
					}
				}
			}
			
			// If the user has completed their challenge, set the success variable
			challengeSuccess = false;
			// This success banner overrides any updates or invitation text set above. For example,
			// a 12-chapter work with 12 chapters read sets challengeSuccess, while 11 read leaves
			// it false.
			if(challenge.getWork() != null && challenge.getWork().getChapterCount() != null)
			{
				int chaptersInWork = challenge.getWork().getChapterCount();
				
				if(chaptersInWork == chaptersReadByUser)
				{
					challengeSuccess = true;
					
					updatesAvailable.setText(R.string.challenge_success);
					updatesAvailable.setVisibility(View.VISIBLE);
				}
			}
			
			if(!TextUtils.isEmpty(challenge.getName()))
			{
				challengeName.setText(challenge.getName());
				challengeName.setVisibility(View.VISIBLE);
			}
			else
				challengeName.setVisibility(View.GONE);
			
			// INVISIBLE rather than GONE keeps the topic's space in the layout when the work has
			// no name.
			if(challenge.getWork() != null && !TextUtils.isEmpty(challenge.getWork().getName()))
			{
				topic.setText(challenge.getWork().getName());
				topic.setVisibility(View.VISIBLE);
			}
			else
				topic.setVisibility(View.INVISIBLE);
			
			// -1 marks a challenge without both a start and an end date; the progress section
			// below checks for it.
			int daysInChallenge = -1;
			int daysChallengerOn = -1;
			if(challenge.getEndDate() != null && challenge.getStartDate() != null)
			{
				long goalDateMilliseconds = challenge.getEndDate();
				long currentMilliseconds = System.currentTimeMillis();
				long startDateMilliseconds = challenge.getStartDate();
				daysInChallenge = DateUtils.getFullDaysBetween(startDateMilliseconds, goalDateMilliseconds);
				// This local shadows the daysLeft field, which is why the view is reached through
				// this.daysLeft below.
				int daysLeft = DateUtils.getFullDaysBetween(currentMilliseconds, goalDateMilliseconds);
				daysChallengerOn = DateUtils.getFullDaysBetween(startDateMilliseconds, currentMilliseconds);
				
				goalDate.setText((new SimpleDateFormat("MMM dd, yyyy", Locale.US)).format(goalDateMilliseconds));
				goalDate.setVisibility(View.VISIBLE);
				
				// A negative count means the goal date has passed; the ended message then replaces
				// any success or invitation banner.
				if(daysLeft >= 0)
				{
					this.daysLeft.setText(String.format(Locale.US, "%,d", daysLeft));
					this.daysLeft.setVisibility(View.VISIBLE);
					daysLeftLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					// The challenge has ended
					
					updatesAvailable.setText(R.string.challenge_ended);
					updatesAvailable.setVisibility(View.VISIBLE);
					
					daysLeftLabel.setVisibility(View.INVISIBLE);
					this.daysLeft.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				goalDate.setVisibility(View.INVISIBLE);
				daysLeft.setVisibility(View.INVISIBLE);
			}
			
			if(!TextUtils.isEmpty(challenge.getAtStake()))
			{
				atStakeSummary.setText(challenge.getAtStake());
				atStakeSummary.setVisibility(View.VISIBLE);
				atStakeLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				atStakeSummary.setVisibility(View.GONE);
				atStakeLabel.setVisibility(View.GONE);
			}
			
			// Progress shows only with both day counts, a known chapter count, and a status of
			// ACCEPTED or CREATOR; ACCEPTED is also the default for a user who is not a
			// challenger.
			if(daysInChallenge != -1 && daysChallengerOn != -1 && challenge.getWork() != null && challenge.getWork().getChapterCount() != null && (userStatus == ChallengerStatus.ACCEPTED || userStatus == ChallengerStatus.CREATOR))
			{
				int totalChapters = challenge.getWork().getChapterCount();
				String chaptersLabel = challenge.getWork().getChapterLabelPlural();
				progressBars.setProgress(totalChapters, chaptersReadByUser, chaptersLabel, daysInChallenge, daysChallengerOn);
				progressBars.setVisibility(View.VISIBLE);
					
				
				// A future end date gives the in-progress text; otherwise the finished text
				// compares chapters read with the total.
				if(challenge.getEndDate() != null && challenge.getEndDate() > System.currentTimeMillis())
				{
					if(challengeSuccess && userCompletedDate != null)
						mustRead.setText(String.format(Locale.US, getResources().getString(R.string.challenge_completed_on_formatted), (new SimpleDateFormat("MMM dd, yyyy", Locale.US)).format(userCompletedDate)));
					else
					{
						// Example: 30 chapters, 10 read, a 20-day challenge and 15 days gone leave
						// 20 chapters over 5 days, so 4.0 per day. When no days remain, the whole
						// remainder is shown as the daily amount.
						int chaptersLeft = totalChapters - chaptersReadByUser;
						int daysLeft = daysInChallenge - daysChallengerOn;
						float dailyReadChapters = chaptersLeft;
						if(daysLeft > 0)
							dailyReadChapters = chaptersLeft / new Float(daysLeft);

						mustRead.setText(String.format(Locale.US, getResources().getString(R.string.challenge_cell_must_read_summary), dailyReadChapters, chaptersLabel));
						
						if(!isListView)
						{
							// Find the first chapter not logged by the user and set the start studying button accordingly
							boolean foundChapter = false;
							
							String chapterString = "";
							// Books and chapters are searched in order. The inner break and the
							// foundChapter check end both loops at the first chapter whose
							// logged-by list is missing or lacks the user id.
							for(Book book : challenge.getWork().getBooks())
							{
								for(final Chapter chapter : book.getChapters())
								{
									if(chapter.getLoggedBy() == null || !chapter.getLoggedBy().contains(userId))									
									{
										// This is the first unlogged chapter - record the name for use if we have to show a button
										foundChapter = true;
										chapterString = String.format(Locale.US, getContext().getString(R.string.first_unlogged_chapter), challenge.getWork().getChapterLabelSingular(), book.getName() + " - " + chapter.getName());
										// Held in a final local so the click handler keeps this
										// chapter's URL.
										final String readUrl = chapter.getUrl();

                                        startStudying.setOnClickListener(new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												onStartStudyingListener.onStartStudying(readUrl);
											}
										});
                                        startStudying.setVisibility(View.VISIBLE);
										break;
									}
								}
								
								if(foundChapter)
									break;
							}
							
							// If every chapter is logged, the text stays empty and the button
							// keeps whatever visibility it had before.
							firstUnlogged.setText(chapterString);
							firstUnlogged.setVisibility(View.VISIBLE);
						}
					}
					
					mustRead.setVisibility(View.VISIBLE);
				}
				else
				{
					String challengeFinishedString = null;
					// Uses the same comparison as challengeSuccess, and gives a dated message when
					// a completion date is known.
					if(chaptersReadByUser == totalChapters)
					{
						if(userCompletedDate != null)
							challengeFinishedString = String.format(Locale.US, getResources().getString(R.string.challenge_completed_on_formatted), (new SimpleDateFormat("MMM dd, yyyy", Locale.US)).format(userCompletedDate));
						else
							challengeFinishedString = getResources().getString(R.string.completed_challenge);
					}
					else
						challengeFinishedString = getResources().getString(R.string.did_not_complete_challenge);
					
					mustRead.setText(challengeFinishedString);
					mustRead.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				mustRead.setVisibility(View.GONE);
				progressBars.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reflects the most recent setChallengeData call; false before any call.
	 */
	public boolean getChallengeSuccess()
	{
		return challengeSuccess;
	}
	
	public void setOnStartStudyingListener(OnStartStudyingListener onStartStudyingListener)
	{
		this.onStartStudyingListener = onStartStudyingListener;
	}
	
	public interface OnStartStudyingListener
	{
		public void onStartStudying(String url);
	}
}
