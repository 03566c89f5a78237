/*
 * Shows a non-cancelable spinner while a "w_challenge_accept" query runs for one challenge record
 * id, and acts as that query's delegate so the reply comes back here. On success it builds a
 * PPYSocialChallengeRecord from the JSON, finishes the host activity and fires the
 * challenge-accepted event. On failure it dismisses and shows a toast. Call acceptChallenge after
 * construction to start the work.
 */
package com.jalvedex.social.internal.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.internal.SocialChallengeServiceInternal;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.ViewUtils;

import org.json.JSONObject;

public class AcceptChallengeDialog extends ProgressDialog implements PPYSocialQuery.QueryDelegate {
	Activity activity;
	int rid;

	public AcceptChallengeDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		setMessage(Papaya.getString("accepting_challenge"));
		// Not cancelable, so the spinner stays until a response or failure callback dismisses it.
		setCancelable(false);
	}

	public void acceptChallenge(int rid) {
		this.rid = rid;
		show();
		setIndeterminate(true);
		PPYSocialQuery query = new PPYSocialQuery("w_challenge_accept", this);
		query.put("rid", rid);
		SocialInternal.getInstance().submitQuery(query);
	}

	@Override
	public void onQueryFailed(PPYSocialQuery query, String error) {
		dismiss();
		ViewUtils.showToast(Papaya.getString("fail_accept_challenge"), Toast.LENGTH_SHORT);
	}

	@Override
	public void onQueryResponse(PPYSocialQuery query, JSONObject json) {
		dismiss();
		// A null response only dismisses the dialog, and no event is fired.
		if(json != null) {
			PPYSocialChallengeRecord record = new PPYSocialChallengeRecord();
			record.setRecordID(json.optInt("id", 0));
			record.setChallengeDefinitionID(json.optInt("cid", 0));
			record.setSenderUserID(json.optInt("sender_id", 0));
			record.setReceiverUserID(json.optInt("receiver_id", 0));
			record.setMessage(json.optString("message", null));
			int payloadType = json.optInt("payload_type", 0);
			String payload = json.optString("payload", null);
			// Payload type 0 keeps the payload as text; any other type is Base64-decoded into
			// binary, and a missing payload stays null.
			if(payloadType == 0) {
				record.setPayload(payload);
			} else {
				byte[] data = null;
				if(payload != null) {
					data = IOUtils.Base64.decode(payload);
				}
				record.setPayloadBinary(data);
			}
			// Failures while finishing the activity are swallowed so the accepted event below
			// still fires.
			try {
				Log.d("AcceptChallengeDialog", "finishing activity:" + activity);
				this.activity.finish();
			} catch (Exception ignored) {
			}
			SocialChallengeServiceInternal.instance().fireChallengeAccepted(record);
		}
	}
}
