/*
 * Callbacks for achievement listing, loading, unlocking and icon download; only listing reports
 * failure.
 */
package com.jalvedex.achievement;

import android.graphics.Bitmap;

import java.util.List;

public interface PPYAchievementDelegate {
  void onListSuccess(List<PPYAchievement> achievements);

  void onListFailed();

  void onLoadSuccess(PPYAchievement achievement);

  void onUnlockSuccess(boolean unlocked);

  void onDownloadIconSuccess(Bitmap icon);
}
