/*
 * A process-wide singleton that keeps registered listeners and calls each of them in turn when a
 * challenge is accepted.
 */
package com.jalvedex.social.internal;

import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.utils.LogUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the host's listeners about accepted challenges.
 */
public class SocialChallengeServiceInternal {
	public interface Listener {
		void onChallengeAccepted(PPYSocialChallengeRecord record);
	}

	private static final SocialChallengeServiceInternal instance = new SocialChallengeServiceInternal();

	/**
	 * Copy-on-write lets fireChallengeAccepted walk over a snapshot while other threads add
	 * listeners, with no lock.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private SocialChallengeServiceInternal() {
	}

	public static SocialChallengeServiceInternal instance() {
		return instance;
	}

	public void addListener(Listener listener) {
		// addIfAbsent compares with equals, so a listener registered twice is still notified only
		// once.
		listeners.addIfAbsent(listener);
	}

	public void fireChallengeAccepted(PPYSocialChallengeRecord record) {
		for (Listener l : listeners) {
			try {
				l.onChallengeAccepted(record);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onChallengeAccepted");
			}
		}
	}
}
