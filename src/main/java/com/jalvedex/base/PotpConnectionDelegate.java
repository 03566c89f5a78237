/*
 * Callbacks for a connection being lost and being established.
 */
package com.jalvedex.base;

public interface PotpConnectionDelegate {
	void onConnectionLost();

	void onConnectionEstablished();
}
