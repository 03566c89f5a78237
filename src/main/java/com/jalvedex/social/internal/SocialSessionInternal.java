/*
 * Keeps the signed-in user's session in one shared instance: keys, expiry, user ID, nickname, app
 * ID and per-board scores. isConnected depends only on sessionKey being non-null, so clear, which
 * nulls it, also disconnects, while leaving apiKey, sessionSecret, sessionReceipt and dev
 * unchanged. Friend checks and the friend list read from Papaya.getSession(), and updateNickname
 * submits a query through SocialInternal.
 */
package com.jalvedex.social.internal;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.PPYUser;
import com.jalvedex.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialSessionInternal {

  private SocialSessionInternal() {}

  /**
   * Created when the class loads; the private constructor keeps it the only instance.
   */
  private static SocialSessionInternal sharedInstance = new SocialSessionInternal();

  public static SocialSessionInternal getInstance() {
    return sharedInstance;
  }

  private String apiKey;
  private String sessionKey;
  private String sessionReceipt;
  private String sessionSecret;
  private long   expirationDate = 0;
  private int    UID            = 0;
  private String nickname;
  /**
   * Keyed by board ID; the board-less getters and setters use defaultBoardID as the key.
   */
  private HashMap<String, Integer> scores = new HashMap<String, Integer>(4);
  private int appID;
  public String defaultBoardID;
  
  private boolean dev = false;
  
  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getSessionKey() {
    return sessionKey;
  }

  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public long getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(long expirationDate) {
    this.expirationDate = expirationDate;
  }

  public String getSessionSecret() {
    return sessionSecret;
  }

  public void setSessionSecret(String sessionSecret) {
    this.sessionSecret = sessionSecret;
  }

  public String getSessionReceipt() {
    return sessionReceipt;
  }

  public void setSessionReceipt(String sessionReceipt) {
    this.sessionReceipt = sessionReceipt;
  }

  public int getUID() {
    return UID;
  }

  /**
   * Also updates Session.SELF_CARD so both hold the same ID.
   */
  public void setUID(int uID) {
    UID = uID;
    Session.SELF_CARD.setUserID(uID);
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public int getScore() {
    return getScore(defaultBoardID);
  }

  /**
   * A null board ID falls back to defaultBoardID, and an unknown board gives 0. If defaultBoardID
   * is null too, the null key is used, which HashMap allows.
   */
  public int getScore(String boardID) {
    if(boardID == null) boardID = defaultBoardID;
    Integer score = scores.get(boardID);
    return score != null ? score.intValue() : 0;
  }
  
  /**
   * Returns a copy, so callers can't change the stored scores through it.
   */
  public HashMap<String, Integer> getScores() {
    return new HashMap<String, Integer>(scores);
  }

  public void setScore(int score) {
    setScore(defaultBoardID, score);
  }

  public void setScore(String boardID, int score) {
    if(boardID == null) boardID = defaultBoardID;
    scores.put(boardID, score);
  }

  public int getAppID() {
    return appID;
  }

  public void setAppID(int appID) {
    this.appID = appID;
  }

  public boolean isDev() {
    return dev;
  }

  public void setDev(boolean dev) {
    this.dev = dev;
  }

  public boolean isConnected() {
    return sessionKey != null;
  }

  public boolean isFriend(int uid) {
    return Papaya.getSession().getFriends().isFriend(uid);
  }

  public boolean isAppFriend(int uid) {
    return Papaya.getSession().getAppFriends().isFriend(uid);
  }

  public boolean isNonappFriend(int uid) {
    return Papaya.getSession().getNonappFriends().isFriend(uid);
  }

  public void clear() {
    sessionKey     = null;
    expirationDate = 0;
    UID            = 0;
    nickname       = null;
    scores.clear();
    appID        = 0;
    defaultBoardID = null;

    save();
  }

  public void save() {
  }

  public String toString() {
    return "PPYSession: [UID=" + UID + ", nickname=" + nickname + ", scores=" + scores + "]";
  }

  public ArrayList<PPYUser> listFriends() {
    return Papaya.getSession().getFriends().listUsers();
  }

  /**
   * Returns null and submits nothing when LangUtils.isEmpty accepts the name; otherwise it returns
   * the submitted query so the caller can track it.
   */
  public PPYSocialQuery updateNickname(String name, PPYSocialQuery.QueryDelegate delegate) {
    if (LangUtils.isEmpty(name)) return null;

    PPYSocialQuery query = new PPYSocialQuery("w_update_nickname", delegate);
    query.put("name", name);
    SocialInternal.getInstance().submitQuery(query);
    return query;
  }
}
