/*
 * Builds its layout in code as a centered vertical column. It shows the welcome text and a login
 * button that starts a login through the web cache and then closes the screen. When the social
 * config allows it, a skip button that only closes the screen is added.
 */
package com.jalvedex.social;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.social.internal.SocialInternal;

import static com.jalvedex.utils.ViewUtils.rp;

/** The welcome screen: a login button, and a skip button when the config allows it. */
public class SocialRegistrationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once seen, later starts log in without showing this screen.
		WebDatabaseManager.getInstance().settingDB().kvSaveInt("welcome_page", 1, -1);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// rp scales by DENSITY and rounds, so 20 at density 1.5 gives 30 pixels of padding on each
		// side.
		layout.setPadding(rp(20), rp(20), rp(20), rp(20));
		TextView text = new TextView(this);
		text.setText(Papaya.getString("papaya_welcome"));
		layout.addView(text);
		Button login = new Button(this);
		login.setText("Log in");
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CacheManager.getWebCache().tryLogin();
				finish();
			}
		});
		layout.addView(login);
		// The config is read once, when the screen is created; a later change adds or removes no
		// button until the activity is created again.
		if (SocialInternal.getInstance().getSocialConfig().isSkipEnabledInRegistration()) {
			Button skip = new Button(this);
			skip.setText("Skip");
			skip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Skipping starts no login; the welcome_page flag written in onCreate stays
					// set.
					finish();
				}
			});
			layout.addView(skip);
		}
		setContentView(layout);
	}
}
