/*
 * Groups the states by job: loading, expanding and saving each have a running state and outcome
 * states, with UNKNOWN outside them all.
 */
package com.welvirex.lagurohani;

/**
 * The state of a PlaylistManager's last job. The managers store name() in their shared
 * preferences under "STATUS" and read it back with valueOf, so a renamed constant breaks values
 * stored earlier.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
