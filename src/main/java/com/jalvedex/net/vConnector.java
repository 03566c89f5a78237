package com.jalvedex.net;

/**
 * Base of the connectors. States: 0 none, 1 connecting, 2 connected, 3 closing.
 */
public abstract class vConnector {
  public interface Delegate {
    void onConnectionStateUpdated(int before, int after);
  }

  protected Delegate delegate;
  protected int state = 0;
  public long connected_time = 0;

  public vConnector(Delegate d) {
    delegate = d;
  }

  /** Stores the new state, then tells the delegate the old and the new one. */
  public void setState(int s) {
    int before = state;
    state = s;
    if (delegate != null)
      delegate.onConnectionStateUpdated(before, s);
  }

  /** Type 0 is the socket connector; other types have none. */
  public static vConnector getConnector(int type, Delegate d) {
    return type == 0 ? new vSocketConnector(d) : null;
  }

  public abstract void connect(String host, int port);

  public abstract int state();

  public abstract byte[] recv();

  public abstract void close();

  public abstract boolean send(Object data);
}
