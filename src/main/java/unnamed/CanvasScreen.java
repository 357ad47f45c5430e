/*
 * Builds a MapCanvas subclass. Its constructor starts a background thread that repaints while the
 * current view is animating, and the thread runs until SessionState.session becomes null. Keys
 * without a mapping go to the controller as an RdpClient, and getSurface exposes the current view
 * as an RdpSurface.
 */
package unnamed;

public final class CanvasScreen extends MapCanvas {

    private boolean pollingStarted = false;

    public CanvasScreen(GameControl controller) {
        super(controller);

        new Thread(new Runnable() {

            public final void run() {
                // The session is checked before each pass, so the thread ends once it is null. It
                // repaints every 200 ms while the view animates and otherwise rechecks every 50
                // ms. Exceptions, interrupts included, are swallowed and the loop goes on.
                while (SessionState.session != null) {
                    try {
                        if (CanvasScreen.this.mapView != null && CanvasScreen.this.mapView.animating) {
                            CanvasScreen.this.repaint();
                            Thread.sleep(200L);
                        } else {
                            Thread.sleep(50L);
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }).start();
    }

    /** Starts the canvas without a frame and with the pointer at the origin; RdpClient sets both. */
    public final void initialize() {
        mapView = null;
        cursorX = 0;
        cursorY = 0;
    }

    public final Integer[] getSavedKeys() {
        // Each call builds a new array of fixed key codes.
        return new Integer[] {
                new Integer(-2), new Integer(-3), new Integer(-4), new Integer(-6),
                new Integer(-5), new Integer(1), new Integer(15),
                new Integer(210), new Integer(199), new Integer(207),
                new Integer(201), new Integer(209), new Integer(200),
                new Integer(208), new Integer(203), new Integer(205),
                new Integer(59), new Integer(60), new Integer(61),
                new Integer(62), new Integer(63), new Integer(64), new Integer(65),
                new Integer(66), new Integer(67), new Integer(68), new Integer(87), new Integer(88)
        };
    }

    /**
     * Casts the controller given to the constructor, so this screen must be built with an
     * RdpClient, or a ClassCastException follows.
     */
    public final void onKeyAction(int keyCode) {
        ((RdpClient) this.controller).sendUnmappedKey(keyCode);
    }

    public final void startPollingOnce() {
        // The flag makes repeated calls on one screen start polling only once.
        if (!pollingStarted) {
            pollingStarted = true;
            startPolling();
        }
    }

    public final RdpSurface getSurface() {
        // Returns null until a view is set, for example right after initialize.
        return (RdpSurface) mapView;
    }
}
