/*
 * An immutable achievement: the constructor fixes the id, title, description, secret flag and
 * unlocked flag, which are then only read through getters.
 */
package com.jalvedex.achievement;

public class PPYAchievement {
  private final int id;
  private final String title;
  private final String desc;
  private final boolean secret;
  private final boolean unlocked;

  public PPYAchievement(int id, String title, String desc, boolean secret, boolean unlocked) {
    this.id = id;
    this.title = title;
    this.desc = desc;
    this.secret = secret;
    this.unlocked = unlocked;
  }

  public int getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getDesc() {
    return desc;
  }

  public boolean isSecret() {
    return secret;
  }

  public boolean isUnlocked() {
    return unlocked;
  }
}
