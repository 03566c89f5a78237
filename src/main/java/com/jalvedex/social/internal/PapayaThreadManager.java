/*
 * Owns the PapayaThread and routes traffic between it and the rest of the SDK: send forwards
 * outgoing commands, dispatchCmd finds the handler registered for an incoming command number, and
 * the fire methods notify connection delegates. start creates and starts a thread only when none
 * exists. close flags the thread to quit, closes its connection and drops it, and a delayed
 * DisconnectTask calls close unless start or cancelDisconnectTask cancels it first. Handlers and
 * delegates that implement MainThreadCallback go through ViewUtils.runInHandlerThread, and the
 * rest are called on the caller's thread.
 */
package com.jalvedex.social.internal;

import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.utils.CancelableTask;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PapayaThreadManager {
	
	/**
	 * False before start and after close, since close sets needquit and then drops the thread.
	 */
	public boolean isRunning() {
		return papaya != null && !papaya.needquit;
	}
	
	@CheckForNull
	private PapayaThread papaya;
	/**
	 * One handler per command number; registering the same number again replaces the earlier
	 * handler.
	 */
	private final HashMap<Integer, CmdHandler> cmdHandlerMap = new HashMap<Integer, CmdHandler>(100);
	private DisconnectTask disconnectTask;
	/**
	 * Entries read back may be null, which the fire methods skip.
	 */
	private final WeakArrayList<PotpConnectionDelegate> connectionDelegates = new WeakArrayList<PotpConnectionDelegate>(8);
	
	/**
	 * Calling it while a thread exists only cancels a pending disconnect.
	 */
	public void start() {
		if(papaya == null) { 
			papaya = new PapayaThread(this);
			papaya.start();
		}
		cancelDisconnectTask();
	}
	
	/**
	 * Afterwards send and setPaused do nothing, and getFunFact returns the wait text until start
	 * runs again.
	 */
	public void close() {
		if(papaya != null)
			papaya.needquit = true;

		if(papaya != null && papaya.con != null) { 
			papaya.con.close();  
			papaya.con = null; 
		}
		
		papaya = null;
	}
	
	public void send(int cmd, Object... args) {
		if(papaya != null) 
			papaya.send(cmd, args);
	}
	
	public void send(List o) {
		if(papaya != null)
			papaya.send(o);
	}
	
	public void registerCmds(CmdHandler handler, Integer... cmds) {
		synchronized(cmdHandlerMap) {
			for(int i = 0; i < cmds.length; i++) {
				Integer cmd = cmds[i];
				cmdHandlerMap.put(cmd, handler);
			}
		}
	}
	
	/**
	 * With no cmds it removes every mapping to handler, iterating a copy of the key set so removal
	 * doesn't disturb the loop. A command now mapped to another handler is left alone.
	 */
	public void unregisterCmd(CmdHandler handler, Integer... cmds) {
		synchronized(cmdHandlerMap) { 
			if(cmds.length == 0) {
				for(int cmd : new ArrayList<Integer>(cmdHandlerMap.keySet())) {
					if(cmdHandlerMap.get(cmd) == handler)
						cmdHandlerMap.remove(cmd);
				}
			} else { 
				for(int i = 0; i < cmds.length; i++) {
					Integer cmd = cmds[i];
					if(cmdHandlerMap.get(cmd) == handler)
						cmdHandlerMap.remove(cmd);
				}
			}
		}
	}
	
	public void addConnectionDelegate(PotpConnectionDelegate delegate) {
		if(delegate != null) { 
			synchronized(connectionDelegates) {
				if(!connectionDelegates.contains(delegate))
					connectionDelegates.add(delegate);
			}
		}
	}
	
	public void removeConnectionDelegate(PotpConnectionDelegate delegate) {
		if(delegate != null) {
			synchronized(connectionDelegates) {
				connectionDelegates.remove(delegate);
			}
		}
	}
	
	public String getFunFact() {
		return papaya != null ? papaya.funFact : Papaya.getString("base_entry_wait");
	}
	
	public void setPaused(boolean paused) {
		if(papaya != null)
			papaya.paused = paused;
	}
	
	/**
	 * Returns whether a handler was found, not whether it succeeded; the map lock is released
	 * before the handler is called.
	 */
	public boolean dispatchCmd(int cmd, final Vector s) {
		CmdHandler handler = null;
		synchronized(cmdHandlerMap) {
			handler = cmdHandlerMap.get(cmd);
		}
		
		if(handler != null) {
			if(handler instanceof MainThreadCallback) { 
				final CmdHandler h = handler;
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						h.handleServerResponse(s);
					}
				});
			} else { 
				handler.handleServerResponse(s);
			}
			return true;
		} else { 
			return false;
		}
	}
	
	/**
	 * Holds the delegate lock while notifying, so direct (non-main-thread) delegates run under it.
	 */
	public void fireConnectionLost() {
		synchronized(connectionDelegates) {
			int size = connectionDelegates.size();
			for(int i = 0; i < size; i++) {
				final PotpConnectionDelegate d = connectionDelegates.get(i);
				if(d != null) {
					if(d instanceof MainThreadCallback) {
						ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								d.onConnectionLost();
							}
						});
					} else {
						d.onConnectionLost();
					}
				}
			}
		}
	}
	
	public void fireConnectionEstablished() {
		synchronized(connectionDelegates) {
			int size = connectionDelegates.size();
			for(int i = 0; i < size; i++) {
				final PotpConnectionDelegate d = connectionDelegates.get(i);
				if(d != null) {
					if(d instanceof MainThreadCallback) {
						ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								d.onConnectionEstablished();
							}
						});
					} else {
						d.onConnectionEstablished();
					}
				}
			}
		}
	}
	
	public void cancelDisconnectTask() {
		CancelableTask.cancelTask(disconnectTask);
		disconnectTask = null;
	}
	
	/**
	 * Replaces any pending task; with no thread nothing is scheduled. DISCONNECT_INTERVAL is
	 * 180000 ms, or three minutes.
	 */
	public void startDisconnectTask() {
		CancelableTask.cancelTask(disconnectTask);
		if(papaya != null) { 
			disconnectTask = new DisconnectTask();
			ViewUtils.postDelayed(disconnectTask, DISCONNECT_INTERVAL);
		}
	}
	
	private static final int DISCONNECT_INTERVAL = 180000;  
	
	/**
	 * Closes the outer manager when the delay elapses without a cancel.
	 */
	private class DisconnectTask extends CancelableTask {
		protected void runTask() {
			PapayaThreadManager.this.close();
		}
	}
}
