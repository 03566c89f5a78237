/*
 * A stateless singleton: both getters forward to SocialSessionInternal at each call, so they
 * always reflect the current session.
 */
package com.jalvedex.social;

import com.jalvedex.social.internal.SocialSessionInternal;

/**
 * Read-only view of the current session.
 */
public class PPYSession {
	private static final PPYSession instance = new PPYSession();

	private PPYSession() {
	}

	public static PPYSession getInstance() {
		return instance;
	}

	public int getUID() {
		return SocialSessionInternal.getInstance().getUID();
	}

	public boolean isConnected() {
		return SocialSessionInternal.getInstance().isConnected();
	}
}
