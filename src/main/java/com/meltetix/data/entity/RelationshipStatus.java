/*
 * Enumerates relationship states: none, sent, received, friend and ignored.
 */
package com.meltetix.data.entity;

public enum RelationshipStatus {
	NONE,
	SENT,
	RECEIVED,
	FRIEND,
	IGNORED;
}
