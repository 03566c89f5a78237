// Stand-in for the SDK's socket server (port 1237), for tests only.
// Frames are a 4-byte big-endian length and util.dumps(Vector), as vSocketConnector sends them.
package com.jalvedex.stubserver;

import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Accepts loopback connections on one accept thread and serves each client on its own daemon
 * thread, recording every decoded Vector in received and answering a command whose first element
 * is 1 with [19, "Welcome " plus its second element]. push writes to all tracked clients, and stop
 * closes the listener and each socket, which ends those threads through their IOException
 * handlers.
 */
public class StubSocketServer {
	public static final int PORT = PapayaThread.serverport;

	private static ServerSocket server;
	private static final List<Socket> clients = new ArrayList<Socket>();
	private static final List<Vector> received = new ArrayList<Vector>();

	/** Listens on 127.0.0.1:1237 and forgets earlier commands; does nothing when already running. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		synchronized (received) {
			received.clear();
		}
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		server = ss;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = ss.accept();
						synchronized (clients) {
							clients.add(s);
						}
						Thread r = new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "StubSocketServer-client");
						r.setDaemon(true);
						r.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "StubSocketServer-accept");
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
		}
		server = null;
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
	}

	/** Sends cmd to every connected client. */
	public static void push(Vector cmd) {
		synchronized (clients) {
			for (Socket s : new ArrayList<Socket>(clients))
				send(s, cmd);
		}
	}

	/** [1000, 1, zlib(util.dumps(inner))]: the compressed wrapper of a command. */
	public static Vector wrapZlib(Vector inner) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(bos)) {
			z.write(util.dumps(inner));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Vector<Object> v = new Vector<Object>();
		v.add(1000);
		v.add(1);
		v.add(bos.toByteArray());
		return v;
	}

	public static List<Vector> received() {
		synchronized (received) {
			return new ArrayList<Vector>(received);
		}
	}

	public static int clientCount() {
		synchronized (clients) {
			return clients.size();
		}
	}

	private static void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] buf = new byte[in.readInt()];
				in.readFully(buf);
				Object o = util.loads(buf);
				if (!(o instanceof Vector))
					continue;
				Vector cmd = (Vector) o;
				synchronized (received) {
					received.add(cmd);
				}
				if (LangUtils.sgetInt(cmd, 0) == 1) {
					// login [1, uid, session key, version]
					Vector<Object> reply = new Vector<Object>();
					reply.add(19);
					reply.add("Welcome " + LangUtils.sgetInt(cmd, 1));
					send(s, reply);
				}
			}
		} catch (IOException e) {
			// client gone or server stopped
		}
		synchronized (clients) {
			clients.remove(s);
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static void send(Socket s, Vector cmd) {
		byte[] buf = util.dumps(cmd);
		synchronized (s) {
			try {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(buf.length);
				out.write(buf);
				out.flush();
			} catch (IOException e) {
			}
		}
	}
}
