/*
 * Shows a dialog asking the user to recommend the app and, on confirmation, posts the message to
 * the newsfeed through SocialInternal. When no message is supplied, a localized HTML template
 * filled with the app label is used instead. The post is tagged 1 for that default text and 2 for
 * caller text.
 */
package com.jalvedex.social.internal.recommend;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.view.OverlayCustomDialog;

public class RecommendOverlayDialog extends OverlayCustomDialog implements
		OverlayCustomDialog.OnClickListener {
	private CharSequence message;
	private boolean defaultMessage = false;

	public RecommendOverlayDialog(Context context, CharSequence message) {
		super(context);
		// An empty or null message switches to the default text and sets the flag that later
		// selects tag 1.
		if (LangUtils.isEmpty(message)) {
			message = Html.fromHtml(LangUtils.format(Papaya
					.getString("dlg_recommend_message"),
					PapayaConfig.APP_LABEL));
			defaultMessage = true;
		}
		this.message = message;
		setMessage(message);
		setTitle(LangUtils.format(Papaya.getString("dlg_recommend_title"),
				PapayaConfig.APP_LABEL));
		setPositiveButton(Papaya.getString("button_recommend"), this);
		setNegativeButton(Papaya.getString("button_cancel"), this);
	}

	@Override
	protected int getPreferredVisibility() {
		return View.VISIBLE;
	}

	@Override
	public void onClick(OverlayCustomDialog dialog, int button) {
		// Only the positive button posts; any other button does nothing here.
		if (button == DialogInterface.BUTTON_POSITIVE) {
			SocialInternal.getInstance().postNewsfeed(
					LangUtils.nullAsEmpty(message), null,
					defaultMessage ? 1 : 2);
		}
	}
}
