/*
 * Base for a socket or Bluetooth link. start runs run on a new thread, which opens the link and
 * hands each chunk of read bytes to the subclass's onReceive until close stops it. Live
 * connections sit in a static Vector. One shared keep-alive thread scans that list every 400 ms
 * and calls the subclass's sendKeepAlive on links idle for 54.8 s. state controls whether run tries
 * again: only a value other than 4 left by close makes it loop.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public abstract class NetworkConnection implements Runnable {

    private boolean running;
    public NetConnection socket;
    public Host listener;
    private long lastActivity;
    public static boolean slowNetwork;
    private byte state;
    public long bytesReceived;
    public int rows;
    public int columns;
    public String host;
    public int port;
    public boolean keepAlive;
    public String terminalName;
    private boolean closed;
    private int retryCount;
    private boolean firstAttempt;
    private long lastSent;
    public static String terminalType3179;
    public static String terminalType3279;
    public static String terminalTypeVt100;

    private static Vector connections;
    private static Thread keepAliveThread;

    /**
     * Java bluetooth URI scheme.
     */
    private static String bluetoothScheme = "btspp";
    public Thread thread;

    static {
        NetworkConnection.terminalType3179 = "IBM-3179-2";
        NetworkConnection.terminalType3279 = "IBM-3279-2-E";
        NetworkConnection.terminalTypeVt100 = "vt100";
        NetworkConnection.connections = new Vector();
        NetworkConnection.slowNetwork = false;
    }

    public NetworkConnection(String host, int port, int rows, int columns, boolean keepAlive, String terminalName, Host listener, NetConnection connection) {
        // The defaults for rows, columns, host, port, keepAlive and terminalName are all
        // overwritten by the arguments below.
        this.running = false;
        this.lastActivity = -1L;
        this.state = 1;
        this.rows = 24;
        this.columns = 80;
        this.host = "localhost";
        this.port = 23;
        this.keepAlive = true;
        this.terminalName = NetworkConnection.terminalTypeVt100;
        this.closed = false;
        this.retryCount = 0;
        this.firstAttempt = true;
        this.lastSent = 0L;
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.rows = rows;
        this.keepAlive = keepAlive;
        this.columns = columns;
        this.terminalName = terminalName;
        this.socket = connection;
    }

    private void updateRetryCount() {
        // Cycles with each tick: the first call clears firstAttempt and sets 0, later calls count
        // 1 to 5, and the call after 5 goes back to 0.
        if (this.retryCount < 5 && !this.firstAttempt) {
            ++this.retryCount;
        } else {
            this.firstAttempt = false;
            this.retryCount = 0;
        }
    }

    public final void start() {
        this.state = 1;
        (this.thread = new Thread(this)).start();
    }

    public final void fail(final String s) {
        this.handleError(s, null, 1);
    }

    public void handleError(final String s, final Exception ex, final int n) {
        byte b;
        // Only when bit 0 of n is set and slowNetwork is on does close get 3. For example, fail on
        // a slow network gives 3, which makes run open the link again; otherwise 4 ends the
        // thread.
        if ((n & 0x1) != 0x0) {
            b = 1;
        } else {
            b = 0;
        }
        b = (byte) (b != 0 && NetworkConnection.slowNetwork ? 3 : 4);
        this.close(s, ex, n, b);
    }

    private void close(final String s, final Exception ex, final int n, byte b) {
        // Does nothing once stopped. The first stop sets state, ends the read loop, drops this
        // connection from the keep-alive list and reports to the listener, passing true when bit 0
        // of n is set. closed is never cleared, so the report happens at most once per object.
        if (!this.running) {
            return;
        }
        this.state = b;
        this.running = false;
        if (!this.closed && this.state != 5) {
            this.closed = true;
            NetworkConnection.connections.removeElement(this);
            if ((n & 0x1) == 0x1) {
                this.listener.reportError(s, ex, true);
            } else {
                this.listener.reportError(s, ex, false);
            }
        }
        try {
            this.socket.close();
        } catch (Exception ex2) {
        }
    }

    public abstract void sendKeepAlive() throws IOException;

    public abstract void onReceive(final byte[] p0, final int p1, final int p2) throws IOException;

    public final void sendData(final byte[] array) {
        try {
            this.socket.write(array);
        } catch (IOException ex) {
            this.close(null, ex, 0, (byte) 4);
        }
    }

    public final boolean isSocketOpen() {
        return this.socket.isConnected();
    }

    public void run() {
        this.bytesReceived = 0L;
        // Each pass saves the previous state and resets it to 4. The loop repeats only when close
        // stored another value, such as 3 from handleError. In that case the link is opened again
        // and closed at once with n = 3, with no new report since closed is already set.
        while (this.state != 4) {
            this.running = true;
            final byte state = this.state;
            final String host = this.host;
            final int port = this.port;
            this.state = 4;
            try {
                // Hosts that start with the Bluetooth scheme are opened as a URL through
                // openConnection; any other host is opened by host name and port.
                if (host.startsWith(NetworkConnection.bluetoothScheme)) {
                    this.socket.openConnection(host);
                } else {
                    this.socket.openSocket(host, port, false);
                }
            } catch (Exception ex) {
                this.close(null, ex, 0, (byte) 4);
            }
            // This also covers the case where the catch above already closed the link: running is
            // then false and this close returns at once.
            if (!this.socket.isConnected() || !this.running) {
                this.close("Connection Failed", null, 0, (byte) 4);
            } else if (state == 3) {
                this.close(null, null, 3, (byte) 4);
            } else {
                this.lastActivity = System.currentTimeMillis();
                // Added only once, so the keep-alive scan visits each live connection a single
                // time.
                if (!NetworkConnection.connections.contains(this)) {
                    NetworkConnection.connections.addElement(this);
                }
                // One keep-alive thread serves every connection. A new one starts only when none
                // exists or the last one has ended, for example after the list emptied or a
                // keep-alive failed.
                if (NetworkConnection.keepAliveThread == null || !NetworkConnection.keepAliveThread.isAlive()) {
                    NetworkConnection.keepAliveThread = new Thread(new Runnable() {
                        public final void run() {
                            int size;
                            // Size is read again on each pass, and the thread ends as soon as no
                            // connection is listed.
                            while ((size = NetworkConnection.getConnections().size()) > 0) {
                                for (int i = 0; i < size; ++i) {
                                    try {
                                        NetworkConnection connection;
                                        if ((connection = (NetworkConnection) NetworkConnection.getConnections().elementAt(i)).keepAlive && !NetworkConnection.slowNetwork) {
                                            final long n;
                                            // A keep-alive goes out only when the last received
                                            // data and the last keep-alive are both at least 54800
                                            // ms old. Links with keepAlive off, or any link while
                                            // slowNetwork is set, are skipped.
                                            if ((n = System.currentTimeMillis() - connection.lastActivity) >= 54800L && System.currentTimeMillis() - connection.lastSent >= 54800L) {
                                                try {
                                                    connection.sendKeepAlive();
                                                    connection.lastSent = System.currentTimeMillis();
                                                } catch (IOException ex) {
                                                    connection.close("Sending keep-alive failed", ex, 0, (byte) 4);
                                                    // A failed keep-alive closes that connection and
                                                    // ends this thread; run starts a new one the next
                                                    // time a connection comes up.
                                                    return;
                                                }
                                            }
                                        }
                                        // Any error for one entry is swallowed, so the scan goes
                                        // on. This includes an index past the end after a close
                                        // has removed an element.
                                        connection.updateRetryCount();
                                    } catch (Exception ex2) {
                                    }
                                }
                                try {
                                    Thread.sleep(400L);
                                } catch (InterruptedException ex3) {
                                }
                            }
                        }
                    });
                    NetworkConnection.keepAliveThread.start();
                }
                byte[] c = null;
                while (this.running && this.socket.isConnected()) {
                    try {
                        c = this.socket.readAvailable();
                        this.lastActivity = System.currentTimeMillis();
                        // A null read means the peer has closed the link: close stops running, and
                        // the loop ends.
                        if (c == null) {
                            this.close("Socket closed", null, 0, (byte) 4);
                        } else {
                            this.bytesReceived += c.length;
                        }
                    } catch (Exception ex4) {
                        c = null;
                        this.close(null, ex4, 0, (byte) 4);
                    }
                    if (c == null || c.length <= 0) {
                        continue;
                    }
                    try {
                        this.onReceive(c, 0, c.length);
                    } catch (IOException ex5) {
                        // An IOException raised after the link is already closed is ignored, and
                        // the loop condition then ends reading.
                        if (!this.running) {
                            continue;
                        }
                        this.close(null, ex5, 0, (byte) 4);
                    } catch (Exception ex6) {
                        this.close("Unexpected exception", ex6, 0, (byte) 4);
                    }
                }
            }
        }
    }

    /**
     * Static accessor that gives the anonymous keep-alive thread access to the list.
     */
    public static Vector getConnections() {
        return NetworkConnection.connections;
    }
}
