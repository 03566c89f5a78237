/*
 * Runs a TCP client that exchanges length-prefixed frames on its own reader thread. connect closes
 * any current link, waits for the old thread to finish, opens the socket and starts run, which
 * reads 4-byte big-endian lengths and payloads into recvbuffer for recv to poll. send serializes
 * with util.dumps and queues header and payload in sendbuffer; checksend writes them from both
 * send and the reader loop. The inherited state moves 1 to 2 on connect, 3 on close or error, then
 * 0 when the thread exits.
 */
package com.jalvedex.net;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class vSocketConnector extends vConnector implements Runnable {
  protected String host;
  protected int port;
  /**
   * True while a reader thread is inside run; connect spins on it so a new link waits for the old
   * thread to exit.
   */
  protected volatile boolean running = false;
  /**
   * recvbuffer holds whole frame payloads oldest first; sendbuffer holds header and payload arrays
   * in write order.
   */
  protected Vector<byte[]> recvbuffer = new Vector<byte[]>(), sendbuffer = new Vector<byte[]>();
  private OutputStream os;
  private InputStream is;
  private Socket conn;

  public vSocketConnector(Delegate d) {
    super(d);
  }

  // states: 0 none, 1 connecting, 2 connected, 3 closing
  public void connect(String host, int port) {
    // close sets state 3, which ends the reader loop; the wait then polls every 10 ms until run
    // clears running.
    close();
    while (running)
      LangUtils.safeSleep(10);
    this.host = host;
    this.port = port;
    setState(1);
    // State 2 is set before the thread starts, because run loops only while state is 2.
    if (_connect()) {
      setState(2);
      new Thread(this).start();
    } else {
      setState(0);
    }
  }

  public int state() {
    return state;
  }

  /**
   * Returns null when not connected or when nothing is queued; otherwise removes and returns the
   * oldest frame.
   */
  public byte[] recv() {
    if (state != 2)
      return null;
    try {
      return recvbuffer.size() == 0 ? null : recvbuffer.remove(0);
    } catch (Exception e) {
      return null;
    }
  }

  public void close() {
    if (state != 0) {
      try {
        setState(3);
        _close();
        recvbuffer.removeAllElements();
        sendbuffer.removeAllElements();

        host = null;
      } catch (Exception e) {
      }
    }
  }

  protected boolean _connect() {
    try {
      conn = new Socket(host, port);
      // The 100 ms timeout makes reads return regularly so the loop can check state, flush output
      // and count idle time.
      conn.setSoTimeout(100);
      is = conn.getInputStream();
      os = conn.getOutputStream();
      return true;
    } catch (SecurityException e) {
    } catch (Exception e) {
    }
    return false;
  }

  public void run() {
    byte[] content = null, head;
    // idlecnt counts passes with no bytes read; pos is the fill offset into head while content is
    // null, otherwise into content.
    int idlecnt = 0, len, pos, ret;

    connected_time = System.currentTimeMillis();
    running = true;

    head = new byte[4];
    try {
      content = null;
      pos = 0;

      while (state == 2) {
        try {
          if (!conn.isConnected()) {
            setState(3);
            break;
          }

          idlecnt++;
          // ret stays 0 when the read times out, which counts as an idle pass.
          ret = 0;
          try {
            if (content == null)
              ret = is.read(head, pos, 4 - pos);
            else
              ret = is.read(content, pos, content.length - pos);
          } catch (SocketTimeoutException e) {
          }
          if (ret < 0) {
            LogUtils.i("read failed ret=%d, closing the channel", ret);
            setState(3);
            break;
          }

          if (ret > 0) {
            idlecnt = 0;
            pos += ret;
            if (content == null) {
              if (pos >= 4) {
                // Big-endian: bytes 00 01 00 00 give 65536.
                len = (head[3] & 0xff) | ((head[2] & 0xff) << 8) | ((head[1] & 0xff) << 16)
                    | ((head[0] & 0xff) << 24);
                // Lengths above 1048576 or negative ones close the channel; a zero length queues
                // an empty payload at once without reading a body.
                if (len > 1 << 20 || len < 0) {
                  LogUtils.i("read package length=%d, closing the channel", len);
                  setState(3);
                  break;
                }
                if (len == 0)
                  recvbuffer.add(new byte[0]);
                else
                  content = new byte[len];
                pos = 0;
              }
            } else {
              // Once the body is full it is queued and reading returns to the next header.
              if (pos >= content.length) {
                recvbuffer.add(content);
                content = null;
                pos = 0;
              }
            }
          }

          // With 100 ms read timeouts, 600 idle passes come to about a minute of silence before a
          // keep-alive goes out.
          if (idlecnt >= 600) {
            idlecnt = 0;
            Vector<Object> packet = new Vector<Object>();
            packet.add(9999); // KEEP ALIVE PACKET
            send(packet);
          }
          // Runs on every pass, so output left after an earlier write failure is retried here.
          checksend();
        } catch (Exception ex) {
          LogUtils.e(ex, "other error in run of vSocketConnector");
          setState(3);
          break;
        }
      }
    } catch (Exception ex) {
      LogUtils.e(ex, "error in run of vSocketConnector");
    }
    // state is reset before running is cleared, so a waiting connect sees state 0 when it
    // continues.
    if (conn != null)
      _close();
    setState(0);
    running = false;
  }

  /**
   * Stops at the first failed write and puts the array back at the front, keeping frames in order.
   */
  private synchronized void checksend() {
    if (os == null)
      return;
    while (sendbuffer.size() > 0) {
      byte[] buf = sendbuffer.remove(0);
      try {
        os.write(buf);
      } catch (Exception e) {
        sendbuffer.add(0, buf); // retried on the next call
        LogUtils.e(e, "error in send");
        break;
      }
    }
  }

  /**
   * Null data queues nothing and reports whether output is still pending. The header holds the
   * serialized length, so 300 bytes gives 00 00 01 2C. Synchronized so that a header and its
   * payload are queued together, with no other sender's frame between them.
   */
  public synchronized boolean send(Object data) {
    if (data == null)
      return sendbuffer.size() > 0;
    byte[] buf = util.dumps(data);
    byte[] head = new byte[] {(byte) (buf.length >> 24), (byte) (buf.length >> 16),
        (byte) (buf.length >> 8), (byte) (buf.length)};
    sendbuffer.addElement(head);
    sendbuffer.addElement(buf);
    checksend();
    return true;
  }

  /**
   * Each resource is closed in its own try, so a failure on one still closes the rest; a field is
   * nulled only if its close succeeds.
   */
  protected void _close() {
    try {
      is.close();
      is = null;
    } catch (Exception e) {
    }
    try {
      os.close();
      os = null;
    } catch (Exception e) {
    }
    try {
      conn.close();
      conn = null;
    } catch (Exception e) {
    }
  }
}
