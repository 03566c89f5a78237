/*
 * Builds the login request URL for the "json_login" endpoint without requiring a session id. It
 * sends device ids, package name, API key, page database version and language, plus an MD5
 * signature and encrypted system and telephony info. When a non-empty credential file exists in
 * app storage, its text and a signature over it are added. hasCredentialFile applies the same
 * existence and size test so callers can check beforehand.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.social.internal.SocialConfig;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UrlLoginRequest extends UrlRequest {

	public UrlLoginRequest() {
		requireSid = false;
		dispatchable = true;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("api_version", SocialConfig.SOCIAL_VERSION);
		params.put("model", PapayaConfig.MODEL);
		params.put("device", SysUtils.ANDROID_ID);
		params.put("device2", SysUtils.TELE_DEVICE_ID);
		params.put("app_id", PapayaConfig.PACKAGE_NAME);
		params.put("api_key", SocialInternal.getInstance().getApiKey());
		params.put("db_version", WebPageManager.getInstance().getVersion());
		params.put("lang", PapayaConfig.LANG);
		// The signature is MD5 of the Android id, telephony id, API key and a fixed label, joined
		// with underscores in that order.
		params.put("sig", IOUtils.md5(LangUtils.format("%s_%s_%s_%s", SysUtils.ANDROID_ID,
				SysUtils.TELE_DEVICE_ID, SocialInternal.getInstance().getApiKey(),
				"Papaya Social 1.7")));
		params.put("__s",
				WebUtils.encrypt(SysUtils.getSystemInfo(null, Papaya.getApplicationContext())
						.toString()));
		params.put("__t", WebUtils.encrypt(SysUtils.getTelephonyInfo(null,
				Papaya.getApplicationContext()).toString()));
		File file = new File(Papaya.getApplicationContext().getFilesDir(),
				SocialConfig.FILE_CREDENTIAL);
		// The credential is read only from an existing non-empty file, and added only if it
		// decodes to non-empty UTF-8 text.
		if (file.exists() && file.length() > 0) {
			String credential = LangUtils.utf8String(IOUtils.dataFromFile(file), null);
			if (LangUtils.isNotEmpty(credential)) {
				params.put("__credential", credential);
				// The credential signature is MD5 of the credential text followed directly by the
				// API key.
				params.put("__sig", IOUtils.md5(credential + SocialInternal.getInstance().getApiKey()));
			}
		}
		this.url = WebUtils.createURL(WebUtils.compositeUrl("json_login", params));
	}

	/**
	 * Uses the same test as the constructor, so a true result means the login URL will carry a
	 * credential file's contents if they decode to text.
	 */
	public static boolean hasCredentialFile() {
		File file = new File(Papaya.getApplicationContext().getFilesDir(),
				SocialConfig.FILE_CREDENTIAL);
		return file.exists() && file.length() > 0;
	}

}
