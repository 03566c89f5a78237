/*
 * Acts as the process-wide singleton behind the social SDK. initialize sets up the library once
 * per application context: it copies the caller's config, picks an API key by region, opens the
 * score, achievement and setting stores, and chooses between a silent login and the registration
 * screen. Server payloads arrive as JSON arrays in handleResponse, which switches on element 0 to
 * update the shared SocialSessionInternal, store credentials or show overlays, and then notifies
 * delegates. Delegates sit in a strong list and a weak list, both guarded by this object's lock.
 * Most other methods build request URLs or queries, or open screens, and they route to the welcome
 * screen while isForceShowWelcome holds.
 */
package com.jalvedex.social.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.location.LBSWrapper;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.social.internal.achievement.PPYUrlAchievementRequest;
import com.jalvedex.social.internal.purchase.PaymentOverlayDialog;
import com.jalvedex.social.internal.recommend.RecommendOverlayDialog;
import com.jalvedex.social.internal.web.UrlLoginRequest;
import com.jalvedex.social.internal.web.UrlQueryRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.json.JSONArray;

public final class SocialInternal {

	/**
	 * Holds the page name and optional tab for one UI id; online defaults to true, and only the
	 * three-argument constructor can set it false.
	 */
	private static class PageConfig {
		public boolean online = true;
		public final String page;
		public final String tabName;
		private PageConfig(final String page, final String tabName) {
			this.page = page;
			this.tabName = tabName;
		}
		
		private PageConfig(String page, String tabName, boolean online) {
			this.page = page;
			this.tabName = tabName;
			this.online = online;
		}
		
	}
	
	/**
	 * Maps the integer ids accepted by show and showLeaderboard to pages, with entries for 0
	 * through 12. show intercepts id 10 before any lookup, and id 6 is the only entry opened with
	 * online false.
	 */
	private static final HashMap<Integer, PageConfig> UI_PAGES = new HashMap<Integer, PageConfig>(
			10);
	static {
		UI_PAGES.put(0, new PageConfig(
				"static_home", "home"));
		UI_PAGES.put(1, new PageConfig(
				"static_friends", "home"));
		UI_PAGES.put(2, new PageConfig(
				"static_photos", null));
		UI_PAGES.put(3, new PageConfig(
				"static_mail", null));
		UI_PAGES.put(4, new PageConfig(
				"static_newavatarnavi", null));
		UI_PAGES.put(5, new PageConfig(
				"static_leaderboard", null));
		UI_PAGES.put(6, new PageConfig(
				"static_localleaderboard", null, false));
		UI_PAGES.put(7, new PageConfig(
				"static_invite", null));
		UI_PAGES.put(8, new PageConfig(
				"static_achievement", null));
		UI_PAGES.put(9, new PageConfig(
				"static_mycircles", "circle"));
		UI_PAGES.put(10, new PageConfig(
				"static_mylocation", "location"));
		UI_PAGES.put(11, new PageConfig(
				"static_challenge_list", null));
		UI_PAGES.put(12, new PageConfig(
				"static_moreapps", null));
	}

	/**
	 * Set only inside initialize; isInitialized reports true once this is non-null.
	 */
	public String apiKey;
	private SocialScoreDatabase scoreDB;
	private SocialAchievementDatabase achievementDB;
	private Database settingDB;

	/**
	 * Delegates kept reachable until removeDelegate is called for them.
	 */
	private ArrayList<PPYSocial.Delegate> delegates = new ArrayList<PPYSocial.Delegate>(
			4);

	/**
	 * Delegates held weakly, so an entry can read back as null once collected; the fire methods
	 * skip such entries.
	 */
	private WeakArrayList<PPYSocial.Delegate> weakDelegates = new WeakArrayList<PPYSocial.Delegate>(
			4);

	/**
	 * Per-board score databases keyed by board name, filled lazily by getScoreDatabase(String).
	 */
	private HashMap<String, SocialScoreDatabase> namedScoreDBs = new HashMap<String, SocialScoreDatabase>(
			4);

	private PPYSocial.Config socialConfig;

	/**
	 * auto login is turned on
	 */
	private boolean autoLogin = true;

	/**
	 * Private so that the eagerly created instance below is the only one.
	 */
	private SocialInternal() {
	}

	/**
	 * Setup runs when Papaya is not yet initialized or was initialized with a different
	 * application context; a repeat call with the same application context does nothing. Any
	 * exception is caught, logged and shown as a toast, so the caller never sees it, and fields
	 * assigned before the failure keep their values.
	 */
	public void initialize(@NonNull Context context, @Nonnull PPYSocial.Config config) {
		try {
			if (!Papaya.isInitialized() || Papaya.getApplicationContext() != context.getApplicationContext()) {
				Context appContext = context.getApplicationContext();

				// The config is snapshotted first, so later changes to the caller's object have no
				// effect; the copy also caps the registration threshold at 3.
				socialConfig = copyConfig(appContext, config);

				Papaya.initialize(appContext);
				GATrackWrapper.trackPageView("/sdk_init");
				GATrackWrapper.trackEvent("sdk", "init", appContext.getPackageName(),
						0);

				ViewUtils.DENSITY = appContext.getResources().getDisplayMetrics().density;
				validateIntegration(context);

				// content provider init
				boolean hasContentProvider = false;
				try {
					PackageInfo pi = appContext.getPackageManager()
							.getPackageInfo(appContext.getPackageName(),
									PackageManager.GET_PROVIDERS);
					ProviderInfo[] providers = pi.providers;
					if (providers != null) {
						for (ProviderInfo pvi : providers) {
							if (pvi != null
									&& "com.jalvedex.social.PPYSocialContentProvider"
											.equals(pvi.name)) {
								WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://"
										+ pvi.authority + "/cache/";
								hasContentProvider = true;
								break;
							}
						}
					}
				} catch (Exception ex) {
					LogUtils.e(
							"Failed to read the configuration of PPYSocialContentProvider: %s",
							ex);
				}
				if (!hasContentProvider) {
					LogUtils.e("Failed to find the configuration of PPYSocialContentProvider");
				}

				// api key init
				apiKey = (socialConfig.getSNSRegion() == PPYSNSRegion.CHINA) ?
						socialConfig.getChinaApiKey() : socialConfig.getApiKey();

				// LBS and the session receive the key chosen for the configured region.
				LBSWrapper.getInstance().init(socialConfig);
				SocialSessionInternal.getInstance().setApiKey(apiKey);
				scoreDB = new SocialScoreDatabase("com.jalvedex.social.score");
				settingDB = WebDatabaseManager.getInstance().settingDB();
				achievementDB = new SocialAchievementDatabase("com.jalvedex.social.achievement");
				SocialSessionInternal.getInstance().setDev(false);
				// A key that starts with "dev-" switches the session to dev mode; the
				// setDev(false) just above resets the flag on each initialization.
				if (apiKey.startsWith("dev-")) {
					SocialSessionInternal.getInstance().setDev(true);
					ViewUtils.showToast("Enabled dev mode of Papaya Social SDK",
							Toast.LENGTH_LONG);
				}

				// launch registration panel
				final int initTimes = settingDB.kvInt("init_times", 0);
				// The counter is read before it is incremented, so the first launch sees 0.
				settingDB.kvSaveInt("init_times", (initTimes + 1), -1);

				final int timeToShowRegistration = socialConfig.timeToShowRegistration();
				// Example: with a threshold of 2, launches 0 and 1 only try to log in. From launch
				// 2 on, the welcome screen appears unless the welcome_page setting is positive or
				// a credential file exists. The cap of 3 means the welcome screen can first appear
				// by the fourth launch at the latest.
				if (initTimes >= timeToShowRegistration) {
					if (settingDB.kvInt("welcome_page", 0) > 0
							|| UrlLoginRequest.hasCredentialFile()) {
						CacheManager.getWebCache().tryLogin();
					} else {
						showWelcome(context);
					}
				} else {
					CacheManager.getWebCache().tryLogin();
				}

				LogUtils.i(
						"Papaya Social SDK (%s/%s) is initialized. LBS support (%b)",
						SocialConfig.DIST_NAME, SocialConfig.VERSION_NAME,
						false);
			}
		} catch (final Exception e) {
			Toast.makeText(context, "Failed to initialize Papaya Social",
					Toast.LENGTH_SHORT).show();
			LogUtils.e(e, "Error occurred while initializing Papaya Social SDK");
		}
	}

	public void dispose() {
		Papaya.quit();
	}

	public String getApiKey() {
		return apiKey;
	}

	public PPYSocial.Config getSocialConfig() {
		return socialConfig;
	}

	/**
	 * Element 0 selects the command, and later elements are positional arguments read with opt
	 * calls, so missing ones fall back to defaults. A null array is ignored. An exception inside a
	 * case is logged, and the rest of that case is skipped.
	 */
	public void handleResponse(JSONArray array) {
		if (array != null) {
			SocialSessionInternal session = SocialSessionInternal.getInstance();
			try {
				switch (array.optInt(0)) {
				case 0:
					// The previous UID is captured before it is overwritten, so a switch to
					// another account can be detected.
					int oldUID = session.getUID();
					/**
					 * Use the new session, logout the user on this device
					 */
					Papaya.getSession().logout();
					Papaya.papaya.close();
					// Positions read: 1 uid, 2 session key, 3 lifetime in seconds, 4 nickname, 6
					// app id, 7 dev flag, 8 default board, 9 secret, 10 receipt; index 5 is not
					// read. Expiration is the current time in seconds plus the lifetime, e.g. 1000
					// + 3600 = 4600.
					session.setUID(array.optInt(1));
					session.setSessionKey(array.optString(2));
					// 3 is the exp time length
					session.setExpirationDate(System.currentTimeMillis()
							/ 1000L + array.optInt(3));
					session.setNickname(array.optString(4));
					session.setAppID(array.optInt(6));
					session.setDev(array.optInt(7, 0) > 0);
					session.defaultBoardID = array.optString(8, null);
					session.setSessionSecret(array.optString(9, null));
					session.setSessionReceipt(array.optString(10, null));
					session.save();
					// Fires only when a user was already logged in and the UID differs, so a first
					// login does not count as an account change.
					if (oldUID > 0 && session.getUID() != oldUID) {
						fireAccountChanged(oldUID, session.getUID());
					}

					Papaya.getSession().fireDataStateChanged();
					fireSessionUpdated();
					break;
				case 1:
					Papaya.getSession().reupdateFriendList(array);
					break;
				case 2:
					break;
				case 3:
					// Keeps the current nickname when element 1 is missing.
					session.setNickname(array.optString(1, session.getNickname()));
					fireSessionUpdated();
					break;
				case 4: {
					// Element 1 is a flat list of board and score pairs, e.g. ["b1",10,"b2",5]
					// sets b1 to 10 and b2 to 5. The payload is ignored while the session is not
					// connected.
					if (session.isConnected()) {
						JSONArray scores = array.optJSONArray(1);
						for (int i = 0; i < scores.length(); i += 2) {
							session.setScore(scores.optString(i, null),
									scores.optInt(i + 1, 0));
						}
						fireScoreUpdated();
					}
					break;
				}
				case 5:
					// Defaults: a duration of 5000 at element 5, bottom gravity at element 6, and
					// 100 at element 7.
					OverlayMessage.showTitleMessage(array.optString(1),
							array.optString(2), array.optString(3),
							array.optString(4), array.optInt(5, 5000),
							ViewUtils.toGravity(array.optString(6, "bottom"), Gravity.BOTTOM),
							array.optInt(7, 100));
					break;
				case 6:
					OverlayMessage.showMessage(array.optString(1),
							array.optString(2), array.optString(3),
							array.optInt(4, 5000),
							ViewUtils.toGravity(array.optString(5, "bottom"), Gravity.BOTTOM),
							array.optInt(6, 100));
					break;
				case -3: {
					// The credential file is deleted when element 1 is missing or empty, and
					// overwritten with its bytes otherwise.
					File f = new File(Papaya.getApplicationContext().getFilesDir(),
							SocialConfig.FILE_CREDENTIAL);
					String credential = array.optString(1, null);
					if (LangUtils.isEmpty(credential)) {
						IOUtils.deleteFile(f);
					} else {
						IOUtils.writeBytesToFile(f, LangUtils.getBytes(credential));
					}
					break;
				}
				case -2:
					// Clearing autoLogin lets isForceShowWelcome return true while no session is
					// connected.
					autoLogin = false;
					break;
				case -1: {
					WebPageManager.getInstance().updatePages(array);
					break;
				}
				// Element 2 is split on '-', and its second token is the photo id, e.g. "x-42"
				// gives 42. A result of 1 means success, with element 3 carrying the new id.
				case 71: {
					int ret = array.optInt(1, 0);
					String uid = array.optString(2);
					String[] tokens = uid.split("-");
					int photoId = LangUtils.intValue(tokens[1]);
					if (ret == 1) {
						int pid = array.optInt(3);
						PotpPhotoUploadHelper.onImageUploaded(photoId, pid);
					} else {
						PotpPhotoUploadHelper.onImageUploadFailed(photoId);
					}
					break;
				}
				default:
					LogUtils.i("unknown payload cmd, %s", array.optInt(0));
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed to process payload %s", array);
			}
		}
	}

	/**
	 * Duplicates are ignored within each list. A delegate added once strongly and once weakly sits
	 * in both lists and is notified twice per event.
	 */
	public synchronized void addDelegate(PPYSocial.Delegate delegate,
			boolean weakRef) {
		if (weakRef) {
			if (!weakDelegates.contains(delegate))
				weakDelegates.add(delegate);
		} else {
			if (!delegates.contains(delegate)) {
				delegates.add(delegate);
			}
		}
	}

	/**
	 * Removes the delegate from both lists, whichever way it was added.
	 */
	public synchronized void removeDelegate(PPYSocial.Delegate delegate) {
		delegates.remove(delegate);
		weakDelegates.remove(delegate);
	}

	/**
	 * The strong list is copied under the lock, so delegates may add or remove themselves during
	 * callbacks without affecting this pass. Each callback's exception is logged and the loop
	 * continues; weak entries that read as null are skipped.
	 */
	private void fireAccountChanged(int oldUid, int newUid) {
		// strong ref
		ArrayList<PPYSocial.Delegate> cow;
		synchronized (this) { // the lock that addDelegate and removeDelegate take
			cow = new ArrayList<PPYSocial.Delegate>(delegates);
		}
		for (int i = 0; i < cow.size(); ++i) {
			try {
				cow.get(i).onAccountChanged(oldUid, newUid);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onAccountChanged");
			}
		}
		cow.clear();

		// weak ref
		WeakArrayList<PPYSocial.Delegate> wcow = new WeakArrayList<PPYSocial.Delegate>(
				weakDelegates.size());
		wcow.addAll(weakDelegates);
		for (int i = 0, size = wcow.size(); i < size; ++i) {
			try {
				PPYSocial.Delegate dd = wcow.get(i);
				if (dd != null)
					dd.onAccountChanged(oldUid, newUid);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onAccountChanged on weak ref");
			}
		}
	}

	/**
	 * Follows the same copy-then-notify pattern as fireAccountChanged, for session changes.
	 */
	private void fireSessionUpdated() {
		// strong ref
		ArrayList<PPYSocial.Delegate> cow;
		synchronized (this) { // the lock that addDelegate and removeDelegate take
			cow = new ArrayList<PPYSocial.Delegate>(delegates);
		}
		LogUtils.d("fireSessionUpdated: " + cow);
		for (int i = 0; i < cow.size(); ++i) {
			try {
				cow.get(i).onSessionUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onSessionUpdated");
			}
		}
		cow.clear();

		// weak ref
		WeakArrayList<PPYSocial.Delegate> wcow = new WeakArrayList<PPYSocial.Delegate>(
				weakDelegates.size());
		wcow.addAll(weakDelegates);
		for (int i = 0, size = wcow.size(); i < size; ++i) {
			try {
				PPYSocial.Delegate dd = wcow.get(i);
				if (dd != null)
					dd.onSessionUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onSessionUpdated on weak ref");
			}
		}
	}

	/**
	 * Follows the same copy-then-notify pattern as fireAccountChanged, for score changes.
	 */
	private void fireScoreUpdated() {
		// strong ref
		ArrayList<PPYSocial.Delegate> cow;
		synchronized (this) { // the lock that addDelegate and removeDelegate take
			cow = new ArrayList<PPYSocial.Delegate>(delegates);
		}
		for (int i = 0; i < cow.size(); ++i) {
			try {
				cow.get(i).onScoreUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onScoreUpdated");
			}
		}
		cow.clear();

		// weak ref
		WeakArrayList<PPYSocial.Delegate> wcow = new WeakArrayList<PPYSocial.Delegate>(
				weakDelegates.size());
		wcow.addAll(weakDelegates);
		for (int i = 0, size = wcow.size(); i < size; ++i) {
			try {
				PPYSocial.Delegate dd = wcow.get(i);
				if (dd != null)
					dd.onScoreUpdated();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to invoke onScoreUpdated on weak ref");
			}
		}
	}

	public SocialScoreDatabase getScoreDatabase() {
		return scoreDB;
	}

	public SocialAchievementDatabase getAchievementDatabase() {
		return achievementDB;
	}

	/**
	 * A null or empty name returns the default database. Any other name gets a database named with
	 * the default prefix plus the MD5 of the name, created on first use and cached.
	 */
	public SocialScoreDatabase getScoreDatabase(String name) {
		SocialScoreDatabase ret = null;
		if (LangUtils.isEmpty(name)) {
			ret = scoreDB;
		} else {
			ret = namedScoreDBs.get(name);
			if (ret == null) {
				ret = new SocialScoreDatabase("com.jalvedex.social.score"
						+ IOUtils.md5(name));
				namedScoreDBs.put(name, ret);
			}
		}
		return ret;
	}

	/**
	 * Id 10 goes to showLBS; any other id opens the page, tab and online flag mapped in UI_PAGES.
	 */
	public void show(Context context, int ui) {
		if (ui == 10) { // lbs need special check
			showLBS(context);
		} else {
			final PageConfig pc = UI_PAGES.get(ui);
			showWebActivity(context, pc.page, pc.tabName, pc.online);
		}
	}

	public void showHome(Context context, int userID) {
		PPYActivityManager.openHome(
				ViewUtils.contextAsActivity(context), userID);
	}

	/**
	 * allUser picks page 5, otherwise page 6, which opens offline. boardID is appended as given,
	 * without encoding, e.g. "static_leaderboard?name=b1".
	 */
	public void showLeaderboard(Context context, String boardID,
			boolean allUser) {
		final PageConfig pc = UI_PAGES.get((allUser) ? 5
				: 6);
		String page = pc.page;
		if (boardID != null)
			page += "?name=" + boardID;
		showWebActivity(context, page, pc.tabName, pc.online);
	}

	/**
	 * Never opens an LBS page: it shows the welcome screen when forced, and a toast otherwise.
	 */
	public void showLBS(Context context) {
		if (isForceShowWelcome()) {
			showWelcome(context);
		} else {
			ViewUtils.showToast("LBS is not enabled",
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * update=0 asks the server to add the value. The local session total is raised at once,
	 * without waiting for the reply, e.g. 50 plus updateScore(10) gives 60.
	 */
	public void updateScore(int score, String boardID) {
		StringBuilder url = new StringBuilder(
				"json_updatescore?update=0&value=");
		url.append(score);
		if (boardID != null)
			url.append("&name=").append(Uri.encode(boardID));
		// Signs the board and value so both can be checked together with the request.
		String sig = Uri.encode(computeScoreSignature(boardID, score));
		url.append("&sig=").append(sig);
		UrlRequest req = new UrlRequest(WebUtils.createURL(url.toString()),
				false);
		req.setDispatchable(true);
		req.start(true);

		final SocialSessionInternal es = SocialSessionInternal.getInstance();
		es.setScore(boardID, es.getScore(boardID) + score);
	}

	/**
	 * update=1 replaces the score. The value is also recorded in that board's score database and
	 * set directly on the session.
	 */
	public void setScore(int score, String boardID) {
		StringBuilder url = new StringBuilder(
				"json_updatescore?update=1&value=");
		url.append(score);
		if (boardID != null)
			url.append("&name=").append(Uri.encode(boardID));
		String sig = Uri.encode(computeScoreSignature(boardID, score));
		url.append("&sig=").append(sig);
		UrlRequest req = new UrlRequest(WebUtils.createURL(url.toString()),
				false);
		req.setDispatchable(true);
		req.start(true);

		getScoreDatabase(boardID).addScore(score);

		final SocialSessionInternal es = SocialSessionInternal.getInstance();
		es.setScore(boardID, score);
	}

	public void postNewsfeed(String message, String uri) {
		postNewsfeed(message, uri, 0);
	}

	/**
	 * A null or empty message sends nothing; uri is added only when present.
	 */
	public void postNewsfeed(@CheckForNull String message, @CheckForNull String uri, int newsfeedType) {
		if (!LangUtils.isEmpty(message)) {
			StringBuilder url = new StringBuilder("json_postnewsfeed?message=")
					.append(Uri.encode(message)).append("&type=" + newsfeedType);
			if (uri != null) {
				url.append("&uri=").append(Uri.encode(uri));
			}
			UrlRequest req = new UrlRequest(
					WebUtils.createURL(url.toString()), false);
			req.setDispatchable(true);
			req.start(true);
		}
	}

	public boolean isInitialized() {
		return (apiKey != null);
	}

	/**
	 * Starts the request and returns it, so the caller keeps a handle on the running query.
	 */
	public UrlQueryRequest submitQuery(PPYSocialQuery query) {
		UrlQueryRequest r = new UrlQueryRequest(query);
		r.start(false);
		return r;
	}

	/**
	 * Payload type 0 sends the text payload, and any other type sends the binary payload. The
	 * query is submitted here and also returned.
	 */
	public PPYSocialQuery sendChallenge(PPYSocialChallengeRecord record,
			PPYSocialQuery.QueryDelegate delegate) {
		PPYSocialQuery query = new PPYSocialQuery("w_send_challenge", delegate);
		query.put("cid", record.getChallengeDefinitionID())
				.put("rid", record.getReceiverUserID())
				.put("msg", record.getMessage());
		if (record.getPayloadType() == 0) {
			query.put("payload", record.getPayload())
					.put("type", record.getPayloadType());
		} else {
			query.put("payload", record.getPayloadBinary())
					.put("type", record.getPayloadType());
		}
		submitQuery(query);
		return query;
	}

	public PPYSocialQuery updateChallengeStatus(int rid, int status,
			PPYSocialQuery.QueryDelegate delegate) {
		PPYSocialQuery query = new PPYSocialQuery("w_update_challenge_status",
				delegate);
		query.put("rid", rid).put("status", status);
		submitQuery(query);
		return query;
	}

	public void showChat(Context context) {
		if (isForceShowWelcome()) {
			showWelcome(context);
		} else {
			// Open 'Chat' tab
			PPYActivityManager.openPRIALink(context,
					"friends://", "chat");
		}
	}

	/**
	 * Failures are logged, not thrown to the caller.
	 */
	public void showWebActivity(Context context, String uri, String tab, boolean online) {
		try {

			if (isForceShowWelcome()) {
				showWelcome(context);
			} else {
                PPYActivityManager.openPRIALink(context, uri, tab,
                        online, null);
			}
		} catch (final Exception e) {
			LogUtils.e(e, "Failed to show web activity");
		}
	}

	/**
	 * Returns null when Papaya has no application context yet. The message is built but not shown
	 * here.
	 */
	public OverlayMessage createOverlayMessage(String iconUri, String msg, View.OnClickListener listener) {
		OverlayMessage message;
		if (Papaya.getApplicationContext() != null) {
			Context context = Papaya.getApplicationContext();
			OverlayTitleMessageView<LazyImageView> view = new OverlayTitleMessageView<LazyImageView>(context,
					new LazyImageView(context));
			view.getImageView().setImageUrl(iconUri);
			view.getTextView().setText(msg);
			message = new OverlayMessage(context, view);
			message.setOnClickListener(listener);
		} else {
			message = null;
		}

		return message;
	}

	public void showURL(Context context, String uri) {
		try {
			if (LangUtils.isNotEmpty(uri)) {
				if (uri.startsWith("chat://")) {
					showChat(context);
				} else if (uri.startsWith("lbs://")) {
					showLBS(context);
				} else if (uri.startsWith("login://")) {
					showWelcome(context);
				} else {
					showWebActivity(context, uri, null, true);
				}
			}
		} catch (final Exception e) {
			LogUtils.w(e, "failed to showURL: " + uri);
		}
	}

	/**
	 * Shows the payment dialog only when the welcome screen is not forced.
	 */
	public void addPayment(Context context, PPYPayment payment) {
		if (isForceShowWelcome()) {
			showWelcome(context);
		} else {
			PaymentOverlayDialog dialog = new PaymentOverlayDialog(context,
					payment);
			dialog.show();
		}
	}

	public void getAchievementList(PPYAchievementDelegate delegate) {
		PPYUrlAchievementRequest req = new PPYUrlAchievementRequest(delegate);
		req.getAchievementList();
	}

	public void loadAchievement(int aid, PPYAchievementDelegate delegate) {
		PPYUrlAchievementRequest req = new PPYUrlAchievementRequest(delegate);
		req.loadAchievement(aid);
	}

	/**
	 * The intent is built on the application context but started through the caller's context.
	 */
	public void showWelcome(Context context) {
		PPYActivityManager.startActivity(context, new Intent(
				Papaya.getApplicationContext(),
                SocialRegistrationActivity.class));
	}

	/**
	 * True only after a -2 payload has cleared autoLogin, while no session is connected and no
	 * login is in progress.
	 */
	public boolean isForceShowWelcome() {
		return (!autoLogin && !PPYSession.getInstance().isConnected() && !CacheManager
				.getWebCache().isLoggingIn());
	}

	public void recommendMyApp(String msgPrefix) {
		RecommendOverlayDialog dialog = new RecommendOverlayDialog(
				Papaya.getApplicationContext(), msgPrefix);
		dialog.show();
	}

	public String getAvatarUrlString(int userId) {
		return PapayaConfig.DEFAULT_WEB_HOST + "getavatarhead?uid=" + userId;
	}

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static SocialInternal instance = new SocialInternal();

    public static SocialInternal getInstance() {
        return instance;
    }

	/**
	 * MD5 of "<prefix>_<board>_<score>", with a null board treated as empty, e.g. a null board and
	 * 10 hash "papaya social 1.7__10".
	 */
	private String computeScoreSignature(String boardID, int score) {
		return IOUtils.md5(LangUtils.format("%s_%s_%d", "papaya social 1.7",
				LangUtils.nullAsEmpty(boardID), score));
	}

	/**
	 * Reads each getter once and returns a config that serves those captured values. The
	 * registration threshold is capped at 3, e.g. 5 becomes 3 while 2 stays 2.
	 */
	private PPYSocial.Config copyConfig(Context context, PPYSocial.Config config) {
		final String apiKey = config.getApiKey();
		final String cnApiKey = config.getChinaApiKey();
		final PPYSNSRegion region = config.getSNSRegion();
		final String lang = config.getPreferredLanguage();
		final String mapKey = config.getAndroidMapsAPIKey();
		final int times = (config.timeToShowRegistration() > 3) ? 3
				: config.timeToShowRegistration();
		final int channels = config.getBillingChannels();
		final boolean leaderboardVisible = config.isLeaderboardVisible();
		final boolean regSkipEnabled = config.isSkipEnabledInRegistration();
		final Class rClass = config.getRClass();
		return new PPYSocial.Config() {
			@Override
			public String getApiKey() {
				return apiKey;
			}

			@Override
			public String getChinaApiKey() {
				return cnApiKey;
			}

			@Override
			public PPYSNSRegion getSNSRegion() {
				return region;
			}

			@Override
			public String getPreferredLanguage() {
				return lang;
			}

			@Override
			public String getAndroidMapsAPIKey() {
				return mapKey;
			}

			@Override
			public int timeToShowRegistration() {
				return times;
			}

			@Override
			public int getBillingChannels() {
				return channels;
			}

			@Override
			public boolean isLeaderboardVisible() {
				return leaderboardVisible;
			}

			@Override
			public boolean isSkipEnabledInRegistration() {
				return regSkipEnabled;
			}

			@Override
			public Class getRClass() {
				return rClass;
			}
		};
	}
	
	/**
	 * Missing permissions are logged and toasted, but initialization continues.
	 */
	private void validateIntegration(Context context) {
		String[] disabledPermissions = validatePermissions(context, 
				"android.permission.INTERNET",
				"android.permission.GET_ACCOUNTS",
				"android.permission.READ_PHONE_STATE");
		if (disabledPermissions.length > 0) {
			StringBuilder builder = new StringBuilder("Invalid Social SDK integration: required permissions are missing in AndroidManifest.xml");
			for (int i = 0; i < disabledPermissions.length; i++) {
				String p = disabledPermissions[i];
				builder.append("\n\t").append(p);
			}
			String msg = builder.toString();
			LogUtils.e(msg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the permissions that are not granted, in input order; the array is empty when all
	 * are granted.
	 */
	private String[] validatePermissions(Context context, String... permissions) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			int r = context.checkCallingOrSelfPermission(permission);
			if (r != PackageManager.PERMISSION_GRANTED) {
				list.add(permission);
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
}
