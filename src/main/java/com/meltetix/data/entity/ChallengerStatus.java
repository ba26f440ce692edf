/*
 * Lists the states a challenger can hold, including challenge creator.
 */
package com.meltetix.data.entity;

public enum ChallengerStatus {
	CHALLENGED,
	ACCEPTED,
	REJECTED,
	CREATOR;
}
