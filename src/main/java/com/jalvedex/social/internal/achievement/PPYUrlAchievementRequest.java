/*
 * Sends achievement requests to the server and turns each response into a PPYAchievementDelegate
 * callback. Each starter method sets url and starts the request; connectionFinished then works out
 * the response kind from substrings of the request's URL. Unlocks are written to the shared
 * achievement database before the request and removed once the server answers. getAchievementList
 * sends that database's list in the unlock parameter and clears the database when the list
 * arrives.
 */
package com.jalvedex.social.internal.achievement;

import android.graphics.Bitmap;

import com.jalvedex.CacheManager;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYUrlAchievementRequest extends UrlRequest implements UrlConnection.Delegate,
    MainThreadCallback {

  private PPYAchievement achievement;
  private PPYAchievementDelegate aDelegate;

  /**
   * Without an achievement, unlock and downloadicon do nothing, so only getAchievementList and
   * loadAchievement are usable.
   */
  public PPYUrlAchievementRequest(PPYAchievementDelegate delegate) {
    aDelegate = delegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }

  public PPYUrlAchievementRequest(PPYAchievement achieve,
      PPYAchievementDelegate delegate) {
    achievement = achieve;
    aDelegate = delegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }

  public void getAchievementList() {
    url = WebUtils.createURL("json_achievementlist?all=1&unlock="
        + SocialInternal.getInstance().getAchievementDatabase().stringList());
    start(true);
  }

  public void loadAchievement(int aid) {
    url = WebUtils.createURL("json_loadachievement?aid=" + aid);
    start(true);
  }

  /**
   * The id is stored locally first, so if the request fails it stays in the database whose list
   * getAchievementList sends.
   */
  public void unlock() {
    if (achievement != null) {
      SocialInternal.getInstance().getAchievementDatabase()
          .addAchievement(achievement.getId());
      url = WebUtils.createURL("json_unlock?aid=" + achievement.getId());
      start(true);
    }
  }

  public void downloadicon() {
    if (achievement != null) {
      url = WebUtils.createURL("achievementicon?id=" + achievement.getId());
      start(true);
    }
  }

  /**
   * Every request kind, including load, unlock and icon, reports failure through onListFailed, and
   * the status code is not passed on.
   */
  public void connectionFailed(UrlConnection connection, int statusCode) {
    if (aDelegate != null)
      aDelegate.onListFailed();
  }

  @Override
  public void connectionFinished(UrlConnection connection) {
    try {
      if (aDelegate != null) {
        String d;
        JSONObject j;
        PPYAchievement achie;
        // Takes the URL from the connection's request, not from the url field, to tell which call
        // this response answers.
        String url = connection.getRequest().getUrl().toString();
        if (url.contains("json_achievementlist")) {
          // The database is cleared before parsing, so a malformed list body still empties it and
          // then ends in the catch block.
          SocialInternal.getInstance().getAchievementDatabase()
              .clearAchievements();
          d = LangUtils.utf8String(connection.getData(), null);
          j = WebUtils.parseJsonObject(d);
          JSONArray items = j.getJSONArray("items");
          ArrayList<PPYAchievement> list = new ArrayList<PPYAchievement>();
          for (int i = 0; i < items.length(); i++) {
            j = items.getJSONObject(i);
            // secret and unlock arrive as integers, and any non-zero value means true; for
            // example, unlock 2 gives an unlocked achievement.
            achie = new PPYAchievement(j.getInt("aid"), j.getString("title"),
                j.getString("desc"), j.getInt("secret") != 0, j
                    .getInt("unlock") != 0);
            list.add(achie);
          }
          aDelegate.onListSuccess(list);
        } else if (url.contains("json_loadachievement")) {
          d = LangUtils.utf8String(connection.getData(), null);
          j = WebUtils.parseJsonObject(d);
          achie = new PPYAchievement(j.getInt("aid"), j.getString("title"),
              j.getString("desc"), j.getInt("secret") != 0,
              j.getInt("unlock") != 0);
          aDelegate.onLoadSuccess(achie);
        } else if (achievement != null) {
          if (url.contains("achievementicon")) {
            Bitmap bitmap = connection.getBitmap();
            aDelegate.onDownloadIconSuccess(bitmap);
            // The delegate receives the decoded bitmap before the raw bytes are cached under the
            // key achievementicon?id= plus the id.
            CacheManager.getWebCache().saveCacheWebFile(
                "achievementicon?id=" + achievement.getId(),
                connection.getData());
          } else if (url.contains("json_unlock")) {
            // The local record is removed as soon as any response arrives, even when ret is 0 and
            // onUnlockSuccess gets false.
            SocialInternal.getInstance().getAchievementDatabase()
                .deleteAchievement(achievement.getId());
            d = LangUtils.utf8String(connection.getData(), null);
            j = WebUtils.parseJsonObject(d);
            aDelegate.onUnlockSuccess(j.getInt("ret") != 0);
          }
        }
      }
    } catch (Exception e) {
      // A missing JSON field or unreadable data ends here: it is logged and reported as a failure.
      LogUtils.e(e, "Failed in PPYUrlAchievementRequest");
      if (aDelegate != null)
        aDelegate.onListFailed();
    }
  }
}
