package com.quarenex.she;

import android.util.Base64;

import java.security.SecureRandom;

/** A fresh random bearer token: 32 bytes from SecureRandom, URL-safe Base64. */
final class SessionToken {

	private static final SecureRandom RANDOM = new SecureRandom();

	final String token;

	SessionToken() {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		token = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}
}
