/*
 * Not instantiable. It groups the Config the host passes to SocialInternal.initialize, the
 * Delegate for session, score and account changes, and a static avatar URL lookup that forwards to
 * SocialInternal.
 */
package com.jalvedex.social;

import com.jalvedex.social.internal.SocialInternal;

/**
 * The host's configuration and session callbacks.
 */
public class PPYSocial {
	private PPYSocial() {
	}

	public interface Config {
		String getApiKey();

		String getChinaApiKey();

		PPYSNSRegion getSNSRegion();

		String getPreferredLanguage();

		String getAndroidMapsAPIKey();

		int timeToShowRegistration();

		int getBillingChannels();

		boolean isLeaderboardVisible();

		boolean isSkipEnabledInRegistration();

		/**
		 * RR.setup reads this class to resolve resource ids by name.
		 */
		Class getRClass();
	}

	public interface Delegate {
		void onSessionUpdated();

		void onScoreUpdated();

		void onAccountChanged(int oldUID, int newUID);
	}

	public static String getAvatarUrlString(int uid) {
		return SocialInternal.getInstance().getAvatarUrlString(uid);
	}
}
