package com.jalvedex.web;

/** Bridge between the web pages and the game; it keeps no state in this build, so clear has nothing to drop. */
public class PotpWebGameBridge {
	public void clear() {
	}
}
