/*
 * Runs one RDP session for the UI. connect copies ConnectionSettings into the static
 * GlobalOptions, builds the CanvasScreen and RdpSurface, and places the view and pointer. It then
 * starts a worker thread that creates the OrderProcessor, connects and runs its main loop. The
 * input methods turn clicks and keys into numbered sendInput
 * calls and then flush the transport. The UI thread and the worker share the disconnected flag:
 * disconnect sets it before disconnecting, so later error paths stay silent.
 */
package unnamed;

public final class RdpClient implements GameControl, RdpSession {

    public OrderProcessor rdp;
    public CanvasScreen canvas;
    private ConnectionSettings settings;
    private int sequence = 0;
    private volatile boolean disconnected = true;

    public RdpClient(ConnectionSettings settings) {
        this.settings = settings;
    }

    public final void connect() {
        // Cleared first so that flush, onError and the worker's error paths report failures while
        // this session is live.
        this.disconnected = false;

        final int colorDepth = 8;

        GlobalOptions.setColorDepth(colorDepth);
        GlobalOptions.serverAddress = this.settings.address;
        GlobalOptions.serverPort = this.settings.port;
        GlobalOptions.username = this.settings.user;
        GlobalOptions.domain = this.settings.domain;
        GlobalOptions.password = this.settings.password;
        GlobalOptions.useSsh = this.settings.useSsh;
        GlobalOptions.sshHost = this.settings.sshHost;
        GlobalOptions.sshPort = this.settings.sshPort;
        GlobalOptions.sshUser = this.settings.sshUser;
        GlobalOptions.sshPassword = this.settings.sshPassword;
        GlobalOptions.redirectDrives = this.settings.redirectDrives;
        GlobalOptions.screenWidth = this.settings.width;
        GlobalOptions.screenHeight = this.settings.height;

        Log.debug("RDP init UI");

        GlobalOptions.compression = true;

        // SessionState holds static links to this client and its canvas, and both are set before
        // the worker thread starts.
        SessionState.session = this;
        this.canvas = new CanvasScreen(this);
        SessionState.sessionHandler = this.canvas;
        this.canvas.initialize();
        this.canvas.showPopup(LocalizedStrings.getString(109));
        // The surface is sized to the remote desktop while the view size comes from the canvas, so
        // the visible window can be smaller than the desktop and is moved with setViewOrigin.
        this.canvas.mapView = new RdpSurface(GlobalOptions.screenWidth, GlobalOptions.screenHeight, this.canvas.getViewWidth(), this.canvas.getViewHeight());
        this.canvas.setZoom(settings.scaleMode, 0, 0);

        // encoding picks the start position: 1 centres the view, 2 shows the bottom-left corner,
        // and anything else the top-left. For example, a 1024x768 desktop with a 240x320 view
        // centres at ((1024-240)/2, (768-320)/2) = (392, 224).
        if (this.settings.startPosition == 1) {
            this.canvas.scrollTo(
                (this.canvas.getMapWidth() - this.canvas.getViewWidth()) / 2,
                (this.canvas.getMapHeight() - this.canvas.getViewHeight()) / 2);
        } else if (this.settings.startPosition == 2) {
            this.canvas.scrollTo(
                0,
                this.canvas.getMapHeight() - this.canvas.getViewHeight());
        } else {
            this.canvas.scrollTo(0, 0);
        }

        // start with the pointer in the middle of the visible area
        this.canvas.cursorX = this.canvas.mapView.viewX + this.canvas.getViewWidth() / 2;
        this.canvas.cursorY = this.canvas.mapView.viewY + this.canvas.getViewHeight() / 2;
        // Connecting and the blocking main loop run off the UI thread, and this thread ends once
        // mainLoop returns or throws.
        new Thread(new Runnable() {
                public final void run() {
                    final CanvasScreen canvas = RdpClient.this.canvas;
                    canvas.showPopup(LocalizedStrings.getString(109));

                    Log.debug("Initializing RDP stack");

                    Log.debug("Init channels");

                    FragmentBuffer fragmentBuffer = new FragmentBuffer();

                    Log.debug("Init rdp5");

                    // rdp is only assigned here, inside the worker, so the input methods rely on
                    // this thread having got this far before they are called.
                    RdpClient.this.rdp = new OrderProcessor(fragmentBuffer);
                    SessionState.orderProcessor = RdpClient.this.rdp;

                    Log.debug("Init register drawing surface");

                    RdpClient.this.rdp.registerSurface(RdpClient.this.canvas);

                    Log.debug("Init register comm layer");

                    // Base flags for connect. The four auto-logon bits are added only when both
                    // username and domain are non-empty, so an empty domain means no auto-logon
                    // even with a user name set.
                    int flags = 51;

                    Log.debug("Connecting RDP");

                    if (GlobalOptions.username.length() > 0 && GlobalOptions.domain.length() > 0) {
                        flags |= BaseOrderHandler.AUTO_LOGON | BaseOrderHandler.AUTO_LOGON_USER | BaseOrderHandler.AUTO_LOGON_DOMAIN | BaseOrderHandler.AUTO_LOGON_PASSWORD;
                    }

                    try {
                        RdpClient.this.rdp.connect(GlobalOptions.username, GlobalOptions.serverAddress, flags, GlobalOptions.password, GlobalOptions.domain, GlobalOptions.clientName, GlobalOptions.clientDirectory);

                        boolean[] deactivated = new boolean[1];
                        int[] errorInfo = new int[1];

                        if (!GlobalOptions.fastPath) {
                            GlobalOptions.soundEnabled = false;
                        }

                        Log.debug("Connection successful");
                        canvas.showPopup(LocalizedStrings.getString(110));
                        RdpClient.this.rdp.mainLoop(deactivated, errorInfo);
                    } catch (Exception e) {
                        Log.debug("Exception in main loop");
                        Log.error(e);

                        // After disconnect runs here, disconnected is true, so the check after the
                        // catch fails and a failed session shows only one message.
                        if (!RdpClient.this.disconnected) {
                            canvas.showWarning(ErrorMessages.errorMessage(e), true);
                            disconnect();
                        }
                    }

                    // Reached when mainLoop returned or threw without disconnect having been called.
                    // It shows a closing message once and marks the client disconnected.
                    if (!RdpClient.this.disconnected) {
                        canvas.showWarning(LocalizedStrings.getString(111), true);
                        disconnect();
                    }
                }
            }).start();
    }

    public final long bytesTransferred() {
        return SessionState.rdpConnection.transport.getBytesTransferred();
    }

    /**
     * The flag is set before disconnect so that flush, onError and the worker thread skip their
     * own messages about the teardown.
     */
    public final void disconnect() {
        this.disconnected = true;
        this.rdp.disconnect();
    }

    public final boolean isRunning() {
        return !this.disconnected;
    }

    /**
     * Numbers start at 1 and wrap back to 1 on reaching Integer.MAX_VALUE, so neither 0 nor
     * MAX_VALUE is ever returned. For example, after 2147483646 the next value is 1.
     */
    private int nextSeq() {
        this.sequence++;

        if (this.sequence == Integer.MAX_VALUE) {
            this.sequence = 1;
        }

        return this.sequence;
    }

    // mouse event (32769): button down, then button up at the pointer position
    public final void leftClick() {
        Log.debug("Sending LEFT CLICK");
        this.rdp.sendInput(nextSeq(), 32769, 36864, canvas.cursorX, canvas.cursorY, false);
        this.rdp.sendInput(nextSeq(), 32769, 4096, canvas.cursorX, canvas.cursorY, false);
        flush();
    }

    public final void rightClick() {
        Log.debug("Sending RIGHT CLICK");

        this.rdp.sendInput(nextSeq(), 32769, 40960, canvas.cursorX, canvas.cursorY, false);
        this.rdp.sendInput(nextSeq(), 32769, 8192, canvas.cursorX, canvas.cursorY, false);
        flush();
    }

    public final void doubleClick() {
        Log.debug("Sending DOUBLE CLICK");
        // Both down/up pairs are queued before one flush, so they leave together.
        this.rdp.sendInput(nextSeq(), 32769, 36864, canvas.cursorX, canvas.cursorY, false);
        this.rdp.sendInput(nextSeq(), 32769, 4096, canvas.cursorX, canvas.cursorY, false);
        this.rdp.sendInput(nextSeq(), 32769, 36864, canvas.cursorX, canvas.cursorY, false);
        this.rdp.sendInput(nextSeq(), 32769, 4096, canvas.cursorX, canvas.cursorY, false);

        flush();
    }

    // key events (4): flag 0 presses, 49152 releases
    public final void sendKey(int ascii) {
        // No flush here: sendText sends a whole string through this method and flushes once at
        // the end, so a lone call leaves its events waiting for the next flush.
        Log.debug(new StringBuffer().append("Sending key: ").append(ascii).toString());

        // Index 1 of the looked-up array holds the code that is sent, and index 2 equals 1 when
        // shift must be held around it.
        int[] codes = KeyMap.lookup(ascii);

        if (codes[2] == 1) {
            // hold shift (42) around the key
            this.rdp.sendInput(this.nextSeq(), 4, 0, 42, 0, false);
            this.rdp.sendInput(this.nextSeq(), 4, 0, codes[1], 0, false);
            this.rdp.sendInput(this.nextSeq(), 4, 49152, codes[1], 0, false);
            this.rdp.sendInput(this.nextSeq(), 4, 49152, 42, 0, false);
        } else {
            this.rdp.sendInput(this.nextSeq(), 4, 0, codes[1], 0, false);
            this.rdp.sendInput(this.nextSeq(), 4, 49152, codes[1], 0, false);
        }
    }

    public final void sendUnmappedKey(int key) {
        // Sends key as a raw code with no KeyMap lookup and, like sendKey, does not flush.
        Log.debug(new StringBuffer().append("Sending key unmapped: ").append(key).toString());

        rdp.sendInput(nextSeq(), 4, 0, key, 0, false);
        rdp.sendInput(nextSeq(), 4, 49152, key, 0, false);
    }

    public final void sendText(String s) {
        for (int i = 0; i < s.length(); i++) {
            this.sendKey(s.charAt(i));
        }

        flush();
    }

    public final void sendCtrlAltDel() {
        // send ctrl+alt+del
        this.rdp.sendInput(this.nextSeq(), 4, 0, 29, 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 0, 56, 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 0, 211, 0, false);
        // Releases run in the reverse order of the presses, so 29 and 56 stay held while 211 goes
        // down and up.
        this.rdp.sendInput(this.nextSeq(), 4, 49152, 211, 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 49152, 56, 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 49152, 29, 0, false);
        flush();
    }

    public final void sendCtrlKey(int ascii) {
        Log.debug(new StringBuffer().append("Sending CTRL+: ").append(ascii).toString());
        // 29 is pressed first and released last around the looked-up code; codes[2] is not
        // consulted here, so no shift is added.
        int[] codes = KeyMap.lookup(ascii);
        this.rdp.sendInput(this.nextSeq(), 4, 0, 29, 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 0, codes[1], 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 49152, codes[1], 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 49152, 29, 0, false);
        flush();
    }

    public final void sendAltKey(int ascii) {
        Log.debug(new StringBuffer().append("Sending ALT+: ").append(ascii).toString());
        // Same pattern as sendCtrlKey, with 56 held around the key instead of 29.
        int[] codes = KeyMap.lookup(ascii);
        this.rdp.sendInput(this.nextSeq(), 4, 0, 56, 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 0, codes[1], 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 49152, codes[1], 0, false);
        this.rdp.sendInput(this.nextSeq(), 4, 49152, 56, 0, false);
        flush();
    }

    public final void noteInput() {
    }

    public final void onViewStill() {
    }

    // pointer move to the current position, not flushed
    public final void onCursorStill() {
        this.rdp.queueInput(this.nextSeq(), 32769, 2048, canvas.cursorX, canvas.cursorY);
    }

    private void flush() {
        // A failed flush is shown once and ends the session while it is live; after disconnect it is
        // dropped.
        try {
            SessionState.rdpConnection.transport.flush();
        } catch (Exception e) {
            if (!this.disconnected) {
                canvas.showWarning(ErrorMessages.errorMessage(e), true);
                this.disconnected = true;
                this.rdp.disconnect();
            }
        }
    }

    public final void onError(Exception e) {
        // Same rule as flush: the first error while connected is shown and disconnects, and any
        // later error, or one after disconnect, is ignored.
        if (!this.disconnected) {
            canvas.showWarning(ErrorMessages.errorMessage(e), true);
            this.disconnected = true;
            this.rdp.disconnect();
        }
    }

    public final void repaint() {
        repaintCanvas();
    }

    private void repaintCanvas() {
        this.canvas.repaint();
    }
}
