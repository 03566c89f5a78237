package com.jalvedex.base;

import java.util.Vector;

/**
 * Handles one or more socket commands registered with PapayaThreadManager.registerCmds.
 */
public interface CmdHandler {
	void handleServerResponse(Vector s);
}
