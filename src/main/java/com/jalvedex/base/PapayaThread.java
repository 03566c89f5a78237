/*
 * Runs one server connection on a background thread. run loads the session's core data, connects,
 * logs in, then loops roughly every 50 ms while needquit is false, reading at most one message per
 * pass. Each message decodes into a Vector whose first element is a command code; the manager sees
 * it first, and only unclaimed codes reach this class's own switch. The paused and needquit flags
 * and host are state shared with the loop, and connector state changes are passed to the manager
 * as lost or established events.
 */
package com.jalvedex.base;

import android.graphics.Paint;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.net.vConnector;
import com.jalvedex.social.internal.PapayaThreadManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PotpPhotoUploadHelper;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

public class PapayaThread extends Thread implements vConnector.Delegate {
	/**
	 * Set once in the constructor; it gets first claim on every incoming command and receives the
	 * connection events.
	 */
	private PapayaThreadManager manager;

	public Paint font = new Paint();

	/**
	 * Ascent is negative, so descent minus ascent is the full line height; e.g. ascent -12.5 and
	 * descent 3.2 give 15.
	 */
	public int fontgetHeight() {
		return (int) (font.descent() - font.ascent());
	}

	public int fontstringWidth(String s) {
		return (int) font.measureText(s);
	}

	public int fontsubstringWidth(String s, int x, int y) {
		return (int) font.measureText(s, x, y);
	}

	public boolean paused = false;

	// rms data
	public final static String RMS_LOGIN = "papayaaccount1";
	public final static String RMS_CONTACT = "papayacontact1";
	public final static String RMS_FACT = "papayafact";
	public final static String RMS_REGISTER = "papayaregister";
	public final static String RMS_IM = "papayaim1";
	public final static String RMS_ORDER = "papayacontactorder";

	// data
	public String funFact = Papaya.getString(RR.stringID("base_fpapaya"));

	public int gender = -1;
	public String bday = null;

	/**
	 * Copied from PapayaConfig.DEFAULT_HOST when the thread is constructed, so a later changeHost
	 * does not reach an existing thread; command 201 replaces it.
	 */
	String host = PapayaConfig.DEFAULT_HOST;

	/**
	 * Shows overlay 4 while connecting and makes exactly one attempt with a fresh connector,
	 * replacing con; it succeeds only when the connector reports state 2, the state
	 * onConnectionStateUpdated treats as established.
	 */
	boolean connect() {
		PPYActivityManager.showOverlayDialog(4);

		int reclaimCount = 0;
		while (reclaimCount < 1) {
			con = vConnector.getConnector(0, this);
			con.connect(host, serverport);
			reclaimCount++;
			if (con.state() == 2) {
				break;
			}
		}

		PPYActivityManager.removeOverlayDialog(4);

		return con.state() == 2;
	}

	public final static int serverport = 1237;
	public vConnector con;
	static int tick = 0;

	public void updateProgress(int per) {
	}

	/**
	 * sends the data in 512-byte chunks except for the last part, which is
	 * returned to the caller
	 */
	byte[] sendlarge(byte[] s) {
		int pos = 0;

		// The test is strictly greater than 512, so a 512-byte input is returned whole; e.g. 1300
		// bytes sends two 512-byte chunks under code 20 and returns the last 276.
		while (s.length - pos > 512) {
			byte[] t = new byte[512];
			System.arraycopy(s, pos, t, 0, 512);
			pos += 512;
			send(20, t);
		}
		byte[] t = null;
		// When no chunk was sent, the caller gets back the same array rather than a copy.
		if (pos == 0) {
			return s;
		} else {
			t = new byte[s.length - pos];
		}

		System.arraycopy(s, pos, t, 0, s.length - pos);
		return t;
	}

	public boolean needquit = false;

	/**
	 * Nothing is read once needquit is set, and a null buffer or a failed decode just ends the
	 * pass; exceptions are logged, not rethrown, so one bad message does not stop the loop.
	 */
	private void process_commands() throws Exception {
		byte[] buf;
		Vector s;
		try {
			if (needquit == false && (buf = con.recv()) != null && (s = (Vector) util.loads(buf)) != null) {
				handleCommand(s);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Error in process_commands");
		}
	}

	/**
	 * Element 0 must be an Integer; each case catches Throwable, so a malformed message is only
	 * logged.
	 */
	private void handleCommand(Vector s) {
		int cmd = (Integer) s.elementAt(0);
		if (manager.dispatchCmd(cmd, s)) {
			return;
		}
		switch (cmd) {
		case 19:
			try {
				PPYActivityManager.showInfo((String) s.elementAt(1));
			} catch (Throwable e) {
				LogUtils.e(e, "process_commands");
			}
			break;
		case 36:
			try {
				funFact = (String) s.elementAt(1);
			} catch (Throwable t) {
				LogUtils.e(t, "process_commands");
			}
			break;
		case 63:
			try {
				showPmailnum((Vector) s.elementAt(1));
			} catch (Throwable t) {
				LogUtils.e(t, "process_commands");
			}
			break;
		case 71:
            try {
                // Element 1 is the result (positive means uploaded), element 2 the upload id, and
                // element 3 the photo id, read only when the message has more than four elements,
                // otherwise 0.
                final int ret = LangUtils.sgetInt(s, 1);
                final Object uploadId = LangUtils.sget(s, 2);
                final int pid;
                if (uploadId instanceof Number) {
                    pid = s.size() > 4 ? LangUtils.intValue(s.get(3)) : 0;
                    if (ret > 0) {
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                PotpPhotoUploadHelper.onImageUploaded(((Number)uploadId).intValue(), pid);
                            }
                        });
                    } else {
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                PotpPhotoUploadHelper.onImageUploadFailed(((Number)uploadId).intValue());
                            }
                        });
                    }
                } else if (uploadId instanceof String) {
                    // A string id has the form "hash-uploadId"; only exactly two parts notify, and
                    // one without a dash lands in the catch below and is just logged.
                    String[] tokens = ((String)uploadId).split("-");
                    final int hashCode = LangUtils.intValue(tokens[0]);
                    final int actualUploadId = LangUtils.intValue(tokens[1]);
                    pid = s.size() > 4 ? LangUtils.intValue(s.get(3)) : 0;
                    if (tokens.length == 2) {
                        if (ret > 0) {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    PotpPhotoUploadHelper.fireImageUploaded(hashCode, actualUploadId, pid);
                                }
                            });
                        } else {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    PotpPhotoUploadHelper.fireImageUploadFailed(hashCode, actualUploadId);
                                }
                            });
                        }
                    }
                }
            } catch (Throwable t) {
                LogUtils.e(t, "process_commands");
            }
			break;
		case 99:
			try {
				PPYActivityManager.showInfo((String) s.get(2));
			} catch (Throwable t) {
				LogUtils.e(t, "process_commands");
			}
			break;
		// Command 1000 wraps another message: element 1 is the compression type, with only 1
		// (zlib) handled, and element 2 holds bytes that decode to a complete command Vector,
		// handled recursively so the manager sees it first too.
		case 1000:
			try {
				int compressType = LangUtils.intValue(s.get(1));
				if (compressType == 1) {
					byte[] bytes = (byte[]) s.get(2);
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					byte[] bytes1 = IOUtils.decompressZlib(bis);
					if (bytes1 != null) {
						Vector v = (Vector) util.loads(bytes1);
						handleCommand(v);
					} else {
						LogUtils.w("failed to decompress %s", s);
					}
				} else {
					LogUtils.w("unknown compress type %d", compressType);
				}
			} catch (Throwable t) {
				LogUtils.e(t, "process_commands");
			}
			break;
		case 201: {
            // switch to the new server host and log in again
            try {
                // Errors from closing the old connector are ignored because connect builds a new
                // one; login follows only a successful reconnect, and after a failure the main
                // loop sees a state other than 2 on its next pass.
                host = (String) s.elementAt(1);
                try {
                    con.close();
                } catch (Exception e) {
                }
                boolean ret = connect();
                if (ret) {
                    Papaya.getSession().login();
                }
            } catch (Throwable t) {
                LogUtils.e(t, "process_commands");
            }
		}
			break;
		case 109:
			try {
				// The message is handed as a whole to the handler thread; commands 107 and 108
				// follow the same pattern.
				final Vector d = s;
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						WebDatabaseManager.getInstance().updateFeatureVisible(d);
					}
				});
			} catch (Throwable t) {
				LogUtils.e(t, "process_commands");
			}
			break;
        case 602: {
            try {
                // Stores the string in element 2 under the integer key in element 1, then notifies
                // listeners of the change.
                Papaya.appUrlInfo.put(LangUtils.sgetInt(s, 1), (String) LangUtils.sget(s, 2));
                Papaya.appUrlInfo.fireDataStateChanged();
            } catch (Throwable e) {
                LogUtils.e(e, "process_commands");
            }
        }
            break;
		case 108:
			try {
				final Vector d = s;
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						WebDatabaseManager.getInstance().serverPushedUpdate(d);
					}
				});
			} catch (Throwable t) {
				LogUtils.e(t, "process_commands");
			}
			break;

		case 107:
			try {
				final Vector d = s;
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						WebPageManager.getInstance().checkUpdateRequest(d);
					}
				});
			} catch (Throwable t) {
				LogUtils.e(t, "process_commands");
			}
			break;
		default:
			break;
		}
	}

    /**
     * Sends [cmd, args...]; e.g. requestImage(5, 2, 0) sends [71, 5, 2, 0]. Before the first
     * connect there is no connector and the message is dropped.
     */
    public void send(int cmd, Object... args) {
    	if (con != null) {
	    	Vector<Object> s = new Vector<Object>();
	    	s.add(cmd);
	        for (int i = 0; i < args.length; ++i) {
	        	s.add(args[i]);
	        }
	        con.send(s);
    	}
    }

    public void send(List list) {
    	if (con != null) {
    		con.send(list);
    	}
    }

	public void requestImage(int id, int dbversion, int idx) {
		send(71, id, dbversion, idx);
	}

	public void showPmailnum(Vector t) {

	}

	long lastLoopTime = 0;

	/**
	 * Restores funFact from the first element of the stored RMS_FACT Vector; a decode failure
	 * leaves it empty, and with no record the localized default from the field stays.
	 */
	public PapayaThread(PapayaThreadManager manager) {
		this.manager = manager;
		if (util.exist(RMS_FACT)) {
			byte[] data = util.read(RMS_FACT);
			if (data != null) {
				try {
					Vector t = (Vector) util.loads(data);
					funFact = (String) t.elementAt(0);
				} catch (Exception e) {
					funFact = "";
				}
			}
		}
	}

	@Override
	public void run() {
		// Core data is loaded before connecting; if the first connect fails the loop starts paused
		// behind overlay 6, and nothing in this class clears paused again.
		Papaya.getSession().loadCoreData();
		try {
			if (connect()) {
				Papaya.getSession().login();
			} else {
				paused = true;
				PPYActivityManager.showOverlayDialog(6);
			}

			while (!needquit) {
				if (paused) {
					LangUtils.safeSleep(100);
					continue;
                }

				if (con.state() != 2) {
					// Within 5 seconds of connected_time no reconnect is tried, thanks to the
					// short-circuit, and the loop pauses; after that one attempt is made, logging
					// in again if it succeeds.
					if (System.currentTimeMillis() - con.connected_time < 5000 || !connect()) {
						PPYActivityManager.showOverlayDialog(6);
						paused = true;
					} else {
						Papaya.getSession().login();
					}
				}

				tick++;
				process_commands();

				CacheManager.getWebCache().poll();
				ImageVersion media = CacheManager.getImageVersion();
				if (media != null) {
					media.poll();
				}

				Thread.yield();
				// Paces passes to about 50 ms: if the last pass ended at 1000 and now is 1030, it
				// sleeps 20; past 1050 it sleeps the 1 ms minimum, as on the first pass while
				// lastLoopTime is 0.
				long sleepTime = lastLoopTime + 50;
				long t = System.currentTimeMillis();

				sleepTime = Math.max(1, sleepTime - t);
				LangUtils.safeSleep(sleepTime);
				lastLoopTime = System.currentTimeMillis();
			}
		}catch(Exception e)
		{
			LogUtils.e(e, "exception in PapayaThread");
		}
		LogUtils.i("PapayaThread exits");
	}

	@Override
	public void onConnectionStateUpdated(int before, int after) {
		// Repeated reports of the same state are skipped; state 0 fires lost, state 2 fires
		// established, and any other state is ignored.
		if (before != after) {
			if (after == 0) {
				manager.fireConnectionLost();
			} else if (after == 2) {
				manager.fireConnectionEstablished();
			}
		}
	}


}
