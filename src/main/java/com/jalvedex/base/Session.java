package com.jalvedex.base;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYUser;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The socket session: own card, friend lists and the records kept between runs.
 * Socket commands sent here: 1 = login [1, uid, session key, client version], 2 = logout [2].
 */
public class Session {
	private static final int CMD_LOGIN = 1;
	private static final int CMD_LOGOUT = 2;

	public static final PPYUser SELF_CARD = new PPYUser(0, null);

	private final UserList friends = new UserList();
	private final UserList appFriends = new UserList();
	private final UserList nonappFriends = new UserList();

	public void initialize() {
		clearFriends();
	}

	public void login() {
		Papaya.send(CMD_LOGIN, SELF_CARD.getUserID(), SocialSessionInternal.getInstance().getSessionKey(),
				PapayaConfig.VERSION);
	}

	public void logout() {
		Papaya.send(CMD_LOGOUT);
		clearFriends();
	}

	/**
	 * Reads back the uid of the login record saved by quit, only while SELF_CARD has none, so a
	 * login that already happened in this run is not overwritten by an older record.
	 */
	public void loadCoreData() {
		if (!util.exist(PapayaThread.RMS_LOGIN))
			return;
		Object o = util.loads(util.read(PapayaThread.RMS_LOGIN));
		if (o instanceof Vector && SELF_CARD.getUserID() == 0)
			SELF_CARD.setUserID(LangUtils.sgetInt((Vector<?>) o, 0));
	}

	/**
	 * Saves [uid, nickname] under RMS_LOGIN and, while the channel runs, [fun fact] under RMS_FACT
	 * (without a thread getFunFact is the waiting text, so the earlier record is kept).
	 */
	public void quit() {
		Vector<Object> login = new Vector<Object>();
		login.add(SELF_CARD.getUserID());
		login.add(SocialSessionInternal.getInstance().getNickname());
		util.write(PapayaThread.RMS_LOGIN, util.dumps(login));

		if (Papaya.papaya.isRunning()) {
			Vector<Object> fact = new Vector<Object>();
			fact.add(Papaya.papaya.getFunFact());
			util.write(PapayaThread.RMS_FACT, util.dumps(fact));
		}
	}

	/** Payload 1: [1, [[uid, nickname, isApp(0/1)], ...]]; replaces all three lists. */
	public void reupdateFriendList(JSONArray payload) {
		clearFriends();
		JSONArray list = payload.optJSONArray(1);
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONArray f = list.optJSONArray(i);
				if (f == null)
					continue;
				PPYUser user = new PPYUser(f.optInt(0), f.optString(1, null));
				friends.add(user);
				(f.optInt(2) != 0 ? appFriends : nonappFriends).add(user);
			}
		}
		fireDataStateChanged();
	}

	public void fireDataStateChanged() {
		LogUtils.d("session data changed");
	}

	public UserList getFriends() {
		return friends;
	}

	public UserList getAppFriends() {
		return appFriends;
	}

	public UserList getNonappFriends() {
		return nonappFriends;
	}

	private void clearFriends() {
		friends.clear();
		appFriends.clear();
		nonappFriends.clear();
	}

	/** Users by uid, in the order the server sent them. */
	public static class UserList {
		private final LinkedHashMap<Integer, PPYUser> users = new LinkedHashMap<Integer, PPYUser>();

		public synchronized boolean isFriend(int uid) {
			return users.containsKey(uid);
		}

		public synchronized ArrayList<PPYUser> listUsers() {
			return new ArrayList<PPYUser>(users.values());
		}

		synchronized void add(PPYUser user) {
			users.put(user.getUserID(), user);
		}

		synchronized void clear() {
			users.clear();
		}
	}
}
