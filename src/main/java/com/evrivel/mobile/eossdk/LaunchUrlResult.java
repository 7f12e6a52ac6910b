package com.evrivel.mobile.eossdk;

/**
 * enum for encapsulating the result of launching a URL
 */
enum LaunchUrlResult {
	/**
	 * Codes are explicit, so reordering entries does not change what Value() returns.
	 */
	SUCCESS(0),
	INVALID_URL(1),
	RESOLVE_ACTIVITY_EXCEPTION(2),
	ACTIVITY_NOT_FOUND_EXCEPTION(3),
	CUSTOM_TAB_EXCEPTION(4),
	PREWARM_EXCEPTION(5),
	GENERIC_EXCEPTION(6);

	/**
	 * int value assigned to this enum instance
	 */
	public final int code;

	LaunchUrlResult(int code) {
		this.code = code;
	}

	public int Value() {
		return code;
	}
}
