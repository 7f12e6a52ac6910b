package com.evrivel.mobile.eossdk;

/**
 * enum for encapsulating the state of the login process
 */
enum LoginState {
	/**
	 * No explicit codes, so reordering changes each entry's ordinal().
	 */
	NONE,
	IN_PROGRESS,
	COMPLETED,
	CANCELED;
}
