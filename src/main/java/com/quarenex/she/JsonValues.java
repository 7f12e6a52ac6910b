package com.quarenex.she;

import org.json.JSONObject;

final class JsonValues {

	private JsonValues() {
	}

	/** The trimmed text of a string or number under key; "" when the key is absent, null or of another type. */
	static String getString(String key, JSONObject object) {
		Object value = object.opt(key);
		return value instanceof String || value instanceof Number ? value.toString().trim() : "";
	}
}
