/*
 * Starts the SDK when the activity is created, then shows the SDK's entrance view as the
 * activity's whole content. The configuration is an inline object whose answers are all fixed.
 */
package com.jalvedex.example;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.R;
import com.jalvedex.social.PPYEntranceView;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternal;

/** The game's part: start the SDK with its config and show the entrance banner. */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SocialInternal.getInstance().initialize(this, new PPYSocial.Config() {
			public String getApiKey() { return "example-api-key"; }
			public String getChinaApiKey() { return null; }
			public PPYSNSRegion getSNSRegion() { return PPYSNSRegion.GLOBAL; }
			public String getPreferredLanguage() { return "auto"; }
			public String getAndroidMapsAPIKey() { return null; }
			public int timeToShowRegistration() { return 3; }
			public int getBillingChannels() { return 0; }
			public boolean isLeaderboardVisible() { return true; }
			public boolean isSkipEnabledInRegistration() { return true; }
			// RR.setup reads this class to resolve resource names by reflection. If a name is
			// missing from it, RR falls back to a by-name lookup in the package's resources.
			public Class getRClass() { return R.class; }
		});
		setContentView(new PPYEntranceView(this));
	}
}
