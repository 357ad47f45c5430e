/*
 * Draws a map view with a cursor over it, moves that cursor by keys, repeats or pointer, scrolls
 * the view to keep it visible, and routes menu commands and key choices to a GameControl. Key
 * presses pass through mapKey, then pan updates cursorX/cursorY in map coordinates and the mapView
 * offset; paint turns them back into screen positions by dividing by zoom. startPolling runs a
 * background loop that shares the last* fields with pan: it calls controller.load after the cursor
 * settles and controller.save after the view settles. mapView must be assigned before pan, pointer
 * events, scrollTo or polling run; subclasses supply getSavedKeys.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public abstract class MapCanvas extends Canvas implements CommandListener {
    public GameControl controller;
    public BitmapDecoderBase mapView = null;

    private Cursor cursor = null;

    /**
     * Cursor position in map pixels, not screen pixels: a screen point times zoom plus the view
     * offset. pan clamps it to 0..mapWidth and 0..mapHeight.
     */
    public int cursorX = 0;
    public int cursorY = 0;

    /**
     * Timestamps in milliseconds: lastInputTime sets the pan step size and the load delay, and
     * lastScrollTime sets the save delay and how long the minimap stays visible.
     */
    public long lastInputTime = 0;
    public long lastScrollTime = 0;
    /**
     * Values last handed to controller.save or controller.load by the polling loop; a difference
     * from the live values is what starts a new call.
     */
    public int lastViewX = 0;
    public int lastViewY = 0;
    public int lastCursorX = 0;
    public int lastCursorY = 0;

    /**
     * Scale factor from screen to map pixels: at zoom 2 a 240-pixel-wide canvas covers 480 map
     * pixels.
     */
    public int zoom = 1;

    private Command quitCommand;
    private Command sendTextCommand;
    private Command zoomOutCommand;
    private Command zoomInCommand;
    private Command ctrlAltDelCommand;
    private Command keysCommand;

    private Command fullScreenOnCommand;
    private Command fullScreenOffCommand;
    private Command statsCommand;
    private Command aboutCommand;

    public Dialog popup;


    // Key remapping for the Nokia E61: { received key code, mapped key code, shift state }
    private final static int[][] keyMap = {
            { '1', 'r', 0 },
            { '2', 't', 0 },
            { '3', 'y', 0 },
            { '*', 'u', 0 },
            { '4', 'f', 0 },
            { '5', 'g', 0 },
            { '6', 'h', 0 },
            { '#', 'j', 0 },
            { '7', 'v', 0 },
            { '8', 'b', 0 },
            { '9', 'n', 0 },
            { '0', 'm', 0 },
            { '!', 'R', 1 },
            { '"', 'T', 1 },
            { '£', 'Y', 1 },
            { '*', 'U', 1 },
            { '$', 'F', 1 },
            { '€', 'G', 1 },
            { '%', 'H', 1 },
            { '~', 'J', 1 },
            { '&', 'V', 1 },
            { '(', 'N', 1 },
            { ')', 'M', 1 },
            { (char)128, '4', 0 },
            { '^', '5', 0 },
            { '_', '6', 0 },
            { '[', '9', 0 },
            { ']', '0', 0 }
    };

    /**
     * 1 while key code -50 is held down; mapKey matches it against the third keyMap column, so
     * shifted rows apply only then.
     */
    private int keyHeld = 0;

    /**
     * Evaluated once when the class loads; both substrings must appear in the platform property
     * for keyMap to be used.
     */
    private static final boolean isNokiaE61 = System.getProperty("microedition.platform").indexOf("NokiaE61") >= 0
            && System.getProperty("microedition.platform").indexOf("610.04.04") >= 0;

    /**
     * One-character entry box: with withAlt true the character goes to sendAltKey, otherwise
     * to sendCtrlKey, and the title string differs to match.
     */
    final class CharBox extends TextBox implements CommandListener {
        private boolean withAlt = true;
        private Command sendCommand;
        private Command cancelCommand;

        public CharBox(boolean withAlt) {
            super(withAlt ? LocalizedStrings.getString(158) : LocalizedStrings.getString(159), "", 1, TextField.ANY);
            this.withAlt = withAlt;

            sendCommand = new Command(LocalizedStrings.getString(156), Command.OK, 1);
            addCommand(sendCommand);

            cancelCommand = new Command(LocalizedStrings.getString(4), Command.CANCEL, 3);
            addCommand(cancelCommand);

            setCommandListener(this);
        }

        public final void commandAction(Command c, Displayable d) {
            // Cancel or an empty box sends nothing; every command returns to the map canvas.
            if ((c == sendCommand) && (getString().length() > 0)) {
                if (withAlt) controller.sendAltKey(getString().charAt(0));
                else controller.sendCtrlKey(getString().charAt(0));
            }
            MobileDesktop.setDisplay(MapCanvas.this);
        }
    }

    /**
     * Free-text entry of up to 2000 characters; send passes the text unchanged, append adds a
     * trailing newline, and cancel only returns to the canvas.
     */
    final class MessageBox extends TextBox implements CommandListener {
        private Command sendCommand;
        private Command appendCommand;
        private Command cancelCommand;

        public MessageBox() {
            super(LocalizedStrings.getString(155), "", 2000, TextField.ANY);

            sendCommand = new Command(LocalizedStrings.getString(156), Command.OK, 1);
            addCommand(sendCommand);
            appendCommand = new Command(LocalizedStrings.getString(157), Command.OK, 2);
            addCommand(appendCommand);
            cancelCommand = new Command(LocalizedStrings.getString(4), Command.CANCEL, 3);
            addCommand(cancelCommand);

            setCommandListener(this);
        }

        public final void commandAction(Command c, Displayable d) {
            if (c == sendCommand) {
                controller.sendText(getString());
            } else if (c == appendCommand) {
                controller.sendText(getString() + "\n");
            }
            MobileDesktop.setDisplay(MapCanvas.this);
        }
    }


    /**
     * If the default pointer image fails to load, the failure is logged and cursor stays null, so
     * paint draws no cursor and pan would fail on cursor.width.
     */
    public MapCanvas(GameControl c) {
        controller = c;
        try {
            setCursor(new Cursor(Image.createImage("/img/pointer.png"), 0, 0));
        } catch (Exception ignored) {
            Log.log("Failed to load default cursor");
        }
        // Dismissing the popup disconnects and returns to the main canvas, the same
        // path as closeSession.
        popup = new Dialog(new ScreenListener() {
            public final void screenDone(Displayable d) {
                controller.disconnect();
                MobileDesktop.showMainCanvas();
            };
        });

        sendTextCommand = new Command(LocalizedStrings.getString(124), Command.SCREEN, 1);
        addCommand(sendTextCommand);
        quitCommand = new Command(LocalizedStrings.getString(125), Command.CANCEL, 2);
        addCommand(quitCommand);
        ctrlAltDelCommand = new Command(LocalizedStrings.getString(126), Command.SCREEN, 3);
        addCommand(ctrlAltDelCommand);
        keysCommand = new Command(LocalizedStrings.getString(127), Command.SCREEN, 5);
        addCommand(keysCommand);
        zoomInCommand = new Command(LocalizedStrings.getString(128), Command.SCREEN, 4);
        addCommand(zoomInCommand);
        // Created but not added, because zoom starts at 1; setZoom and the zoom threads swap it in
        // and out with zoomInCommand.
        zoomOutCommand = new Command(LocalizedStrings.getString(129), Command.SCREEN, 4);
        statsCommand = new Command(LocalizedStrings.getString(118), Command.SCREEN, 6);
        addCommand(statsCommand);
        fullScreenOnCommand = new Command(LocalizedStrings.getString(130), Command.SCREEN, 7);
        addCommand(fullScreenOnCommand);
        // Added only while full-screen mode is on, replacing fullScreenOnCommand.
        fullScreenOffCommand = new Command(LocalizedStrings.getString(131), Command.SCREEN, 7);
        aboutCommand = new Command(LocalizedStrings.getString(119), Command.HELP, 8);
        addCommand(aboutCommand);
        setCommandListener(this);
    }

    public void sizeChanged(int w, int h) {
        // Takes getWidth/getHeight instead of the w and h arguments.
        if (mapView != null) mapView.resize(getWidth(), getHeight());
    }

    public final void show() {
        MobileDesktop.setDisplay(this);
    }

    public final void showPopup(String message) {
        // The message is set before the dialog is displayed and shown.
        popup.setMessage(message);
        MobileDesktop.setDisplay(popup);
        popup.show();
    }

    public final void closeSession() {
        MobileDesktop.showMainCanvas();
        controller.disconnect();
    }

    public final void scrollTo(int x, int y) {
        mapView.setOffset(x, y);
    }

    /**
     * Does nothing when the level is unchanged; otherwise the menu shows zoom-in at level 1 and
     * zoom-out at any other level, and mapView is rescaled around (cx, cy) if present.
     */
    public final void setZoom(int newZoom, int cx, int cy) {
        if (zoom != newZoom) {
            zoom = newZoom;
            addCommand((zoom == 1) ? zoomInCommand : zoomOutCommand);
            removeCommand((zoom == 1) ? zoomOutCommand : zoomInCommand);

            if (mapView != null) mapView.setZoom(newZoom, cx, cy);
        }
    }

    /**
     * Read straight from mapView, so mapView must be non-null.
     */
    public final int getMapWidth() {
        return mapView.mapWidth;
    }

    public final int getMapHeight() {
        return mapView.mapHeight;
    }

    /**
     * Width of the visible region in map pixels.
     */
    public final int getViewWidth() {
        return (getWidth() * zoom);
    }

    public final int getViewHeight() {
        return (getHeight() * zoom);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == quitCommand) {
            confirmQuit();
        } else if ((c == zoomOutCommand) || (c == zoomInCommand)) {
            if (zoom > 1) {
                final int newLevel = zoom - 1;
                new Thread(new Runnable() {
                    private int level = newLevel;

                    public final void run() {
                        Log.log("Changing zoom level");
                        try {
                            zoom = level;
                            // The view is clamped in three steps: pull it back to the cursor's
                            // top-left, push it so the cursor's whole size fits, then pull it
                            // inside the map. Example: cursorX 500, cursor width 16, view width
                            // 480, viewX 0 gives 516 > 480, so viewX becomes 36.
                            if (mapView.viewX > cursorX) mapView.viewX = cursorX;
                            if (mapView.viewY > cursorY) mapView.viewY = cursorY;
                            if ((cursorX + cursor.width) > (mapView.viewX + getViewWidth())) mapView.viewX = (cursorX + cursor.width) - getViewWidth();
                            if ((cursorY + cursor.height) > (mapView.viewY + getViewHeight())) mapView.viewY = (cursorY + cursor.height) - getViewHeight();
                            if ((mapView.viewX + getViewWidth()) > mapView.mapWidth) mapView.viewX = mapView.mapWidth - getViewWidth();
                            if ((mapView.viewY + getViewHeight()) > mapView.mapHeight) mapView.viewY = mapView.mapHeight - getViewHeight();
                            mapView.setZoom(level, mapView.viewX, mapView.viewY);
                            repaint();
                            controller.noteInput();
                        } catch (Exception e) {
                            Log.log(e);
                        }
                        // Runs after the try block, so the menu is updated even if the zoom change
                        // threw.
                        addCommand((zoom == 1) ? zoomInCommand : zoomOutCommand);
                        removeCommand((zoom == 1) ? zoomOutCommand : zoomInCommand);
                        Log.log("Done change zoom level");
                    }
                }).start();
            } else {
                final int newLevel = zoom + 1;
                new Thread(new Runnable() {
                    private int level = newLevel;

                    public final void run() {
                        Log.log("Changing zoom level");
                        // Same clamping and rescale as the branch above, with the level raised by
                        // one.
                        try {
                            zoom = level;
                            if (mapView.viewX > cursorX) mapView.viewX = cursorX;
                            if (mapView.viewY > cursorY) mapView.viewY = cursorY;
                            if ((cursorX + cursor.width) > (mapView.viewX + getViewWidth())) mapView.viewX = (cursorX + cursor.width) - getViewWidth();
                            if ((cursorY + cursor.height) > (mapView.viewY + getViewHeight())) mapView.viewY = (cursorY + cursor.height) - getViewHeight();
                            if ((mapView.viewX + getViewWidth()) > mapView.mapWidth) mapView.viewX = mapView.mapWidth - getViewWidth();
                            if ((mapView.viewY + getViewHeight()) > mapView.mapHeight) mapView.viewY = mapView.mapHeight - getViewHeight();
                            mapView.setZoom(level, mapView.viewX, mapView.viewY);
                            repaint();
                            controller.noteInput();
                        } catch (Exception e) {
                            Log.log(e);
                        }
                        addCommand((zoom == 1) ? zoomInCommand : zoomOutCommand);
                        removeCommand((zoom == 1) ? zoomOutCommand : zoomInCommand);
                        Log.log("Done change zoom level");
                    }
                }).start();
            }
        } else if (c == sendTextCommand) {
            MobileDesktop.setDisplay(new MessageBox());
        } else if (c == ctrlAltDelCommand) {
            controller.sendCtrlAltDel();
        } else if (c == keysCommand) {
            showKeyMenu();
        } else if (c == statsCommand) {
            showStatistics();
        } else if (c == fullScreenOnCommand) {
            setFullScreenMode(true);
            removeCommand(fullScreenOnCommand);
            addCommand(fullScreenOffCommand);

            removeCommand(quitCommand);
            quitCommand = new Command(LocalizedStrings.getString(125), Command.SCREEN, 2);
            addCommand(quitCommand);
        } else if (c == fullScreenOffCommand) {
            setFullScreenMode(false);
            removeCommand(fullScreenOffCommand);
            addCommand(fullScreenOnCommand);

            removeCommand(quitCommand);
            quitCommand = new Command(LocalizedStrings.getString(125), Command.CANCEL, 2);
            addCommand(quitCommand);
        } else if (c == aboutCommand) {
            showAbout();
        }
    }

    public final void showAbout() {
        Form f = new Form(LocalizedStrings.getString(122));
        f.append(LocalizedStrings.getString(190));
        f.addCommand(new Command(LocalizedStrings.getString(0), Command.CANCEL, 1));
        f.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                MobileDesktop.setDisplay(MapCanvas.this);
            }
        });
        MobileDesktop.setDisplay(f);
    }

    public final void showStatistics() {
        // Bytes this session has moved both ways (what bytesTransferred gives), passed through
        // formatSize and shown until dismissed.
        Alert a = new Alert(LocalizedStrings.getString(112), LocalizedStrings.getStringWithArg(132, formatSize(controller.bytesTransferred())), null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        MobileDesktop.setDisplay(a);
    }

    /**
     * Picks a unit by thresholds: below 10000 the raw value, below 10,000,000 divided by 1024,
     * below 10,000,000,000 divided by 1024², otherwise by 1024³. Example: 5,000,000 gives 4882 in
     * string 134.
     */
    public static String formatSize(long n) {
        if (n < 10000) return LocalizedStrings.getStringWithArg(133, "" + n);
        if (n < 10000000) return LocalizedStrings.getStringWithArg(134, "" + (n / 1024));
        if (n < 10000000000L) return LocalizedStrings.getStringWithArg(135, "" + (n / (1024 * 1024)));
        return LocalizedStrings.getStringWithArg(136, "" + (n / (1024 * 1024 * 1024)));
    }

    private void confirmQuit() {
        // Quit does nothing unless the controller is running; confirming disconnects
        // and cancelling returns here.
        if (controller.isRunning()) {
            ConfirmDialog d = new ConfirmDialog(LocalizedStrings.getString(137)) {
                public final void onConfirm() {
                    controller.disconnect();
                    MobileDesktop.showMainCanvas();
                }

                public final void onCancel() {
                    MobileDesktop.setDisplay(MapCanvas.this);
                }
            };
            MobileDesktop.setDisplay(d);
        }
    }

    public abstract Integer[] getSavedKeys();

    private void showKeyMenu() {
        // Sixteen localized entries followed by F1 to F12, paired with the codes from
        // getSavedKeys.
        String[] menu = new String[] { LocalizedStrings.getString(138), LocalizedStrings.getString(139), LocalizedStrings.getString(140), LocalizedStrings.getString(141), LocalizedStrings.getString(142), LocalizedStrings.getString(143), LocalizedStrings.getString(144), LocalizedStrings.getString(145), LocalizedStrings.getString(146), LocalizedStrings.getString(147), LocalizedStrings.getString(148), LocalizedStrings.getString(149), LocalizedStrings.getString(150), LocalizedStrings.getString(151), LocalizedStrings.getString(152), LocalizedStrings.getString(153), "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12" };
        Integer[] keys = getSavedKeys();
        MobileDesktop.setDisplay(new MenuCanvas(menu, keys, MobileDesktop.getMidletDisplay(), new ScreenListener() {
            public final void screenDone(Displayable d) {
                // The result is read first, then the display returns to this canvas, so a CharBox
                // opened below replaces it. Codes -2 to -6 map to controller actions; null means
                // nothing was chosen, and any other code goes to onKeyAction.
                Object x = ((MenuCanvas)d).result;
                MobileDesktop.setDisplay(MapCanvas.this);
                if (x != null) {
                    int n = ((Integer)x).intValue();
                    if (n == -2) controller.leftClick();
                    else if (n == -3) controller.rightClick();
                    else if (n == -4) controller.doubleClick();
                    else if (n == -6) MobileDesktop.setDisplay(new CharBox(false));
                    else if (n == -5) MobileDesktop.setDisplay(new CharBox(true));
                    else onKeyAction(n);
                }
            }
        }));
    }

    public void onKeyAction(int n) {
        controller.sendKey(n);
    }

    public final void setCursor(Cursor c) {
        // A null cursor is ignored and the current one kept.
        if (c != null) cursor = c;
    }

    public final void setCursorData(int[] rgb, int hotx, int hoty, int w, int h) {
        // An empty pixel array is ignored; the Cursor constructor takes width and height before
        // the hotspot, unlike this method's parameter order.
        if (rgb.length > 0) cursor = new Cursor(rgb, w, h, hotx, hoty);
    }

    public void keyRepeated(int keyCode) {
        // A held direction key moves a fixed 30 × zoom map pixels per repeat, with no timing ramp.
        if ((getGameAction(keyCode) == Canvas.UP) || (getGameAction(keyCode) == Canvas.DOWN) || (getGameAction(keyCode) == Canvas.LEFT) || (getGameAction(keyCode) == Canvas.RIGHT)) {
            pan(getGameAction(keyCode), 30 * zoom);
        }
    }

    public void keyReleased(int keyCode) {
        // Only key -50 is tracked, as the shift state for mapKey.
        if (keyCode == -50) keyHeld = 0;
    }

    public void keyPressed(int keyCode) {
        if (keyCode == -50) keyHeld = 1;
        int gameAction = 0, nk = 0;
        long ctime = System.currentTimeMillis();
        Log.log("time:" + (ctime - lastInputTime));
        Log.log("keyCode:" + keyCode);
        gameAction = getGameAction(keyCode);
        Log.log("gameAction:" + gameAction);
        // A mapped code in 1..127 goes straight to sendKey. Otherwise directions pan with a step
        // set by the time since the last input: under 200 ms 20 × zoom, under 400 ms 10 × zoom,
        // else 1 × zoom. Example: at zoom 2, a press 150 ms after the last moves 40 map pixels.
        if ((nk = mapKey(keyCode)) <= 0 || nk >= 128) {
            if ((gameAction == Canvas.UP) || (gameAction == Canvas.DOWN) || (gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)) {
                if ((ctime - lastInputTime) < 200) {
                    pan(gameAction, 20 * zoom);
                } else if ((ctime - lastInputTime) < 400) {
                    pan(gameAction, 10 * zoom);
                } else {
                    pan(gameAction, 1 * zoom);
                }
            } else if (gameAction == Canvas.FIRE) {
                controller.leftClick();
            } else if (nk == -8) controller.sendKey(8);
            else controller.sendKey(nk);
        } else controller.sendKey(nk);
    }

    /**
     * Moves and clamps the cursor, then scrolls only along an axis where the map is larger than
     * the view. The offset and lastScrollTime change only when the view actually moves;
     * lastInputTime is always refreshed.
     */
    private void pan(int direction, int diff) {
        if (direction == Canvas.UP) cursorY -= diff;
        else if (direction == Canvas.DOWN) cursorY += diff;
        else if (direction == Canvas.LEFT) cursorX -= diff;
        else if (direction == Canvas.RIGHT) cursorX += diff;
        if (cursorY < 0) cursorY = 0;
        else if (cursorY > mapView.mapHeight) cursorY = mapView.mapHeight;
        if (cursorX < 0) cursorX = 0;
        else if (cursorX > mapView.mapWidth) cursorX = mapView.mapWidth;
        int scrollX = mapView.viewX;
        int scrollY = mapView.viewY;
        if (mapView.mapWidth > mapView.viewWidth()) {
            // Example: cursorX 700, scrollX 0, cursor width 16, zoom 2, view width 480: 700 + 32 >
            // 480, so scrollX = 700 − 480 + 32 = 252.
            if (((cursorX - scrollX) + (cursor.width * zoom)) > getViewWidth()) scrollX = (cursorX - getViewWidth()) + (cursor.width * zoom);
            if (cursorX < scrollX) scrollX = cursorX;
            if ((scrollX + getViewWidth()) > mapView.mapWidth) scrollX = mapView.mapWidth - getViewWidth();
        }
        if (mapView.mapHeight > mapView.viewHeight()) {
            if (((cursorY - scrollY) + (cursor.height * zoom)) > getViewHeight()) scrollY = (cursorY - getViewHeight()) + (cursor.height * zoom);
            if (cursorY < scrollY) scrollY = cursorY;
            if ((scrollY + getViewHeight()) > mapView.mapHeight) scrollY = mapView.mapHeight - getViewHeight();
        }
        if ((scrollY != mapView.viewY) || (scrollX != mapView.viewX)) {
            lastScrollTime = System.currentTimeMillis();
            mapView.setOffset(scrollX, scrollY);
        }
        lastInputTime = System.currentTimeMillis();
        repaint();
    }

    public void pointerPressed(int x, int y) {
        // Screen to map: x 100 at zoom 2 with viewX 252 gives 452. Pointer handlers leave
        // lastInputTime unchanged, so the polling loop's delay counts from the last key pan; only
        // a press also pauses.
        cursorX = (x * zoom) + mapView.viewX;
        cursorY = (y * zoom) + mapView.viewY;
        controller.leftClick();
        repaint();
    }

    public void pointerDragged(int x, int y) {
        cursorX = (x * zoom) + mapView.viewX;
        cursorY = (y * zoom) + mapView.viewY;
        repaint();
    }

    public void pointerReleased(int x, int y) {
        cursorX = (x * zoom) + mapView.viewX;
        cursorY = (y * zoom) + mapView.viewY;
        repaint();
    }

    /**
     * The cursor is placed at its map position minus the view offset, divided by zoom, minus the
     * hotspot; anchor 20 is TOP|LEFT. The minimap shows for 3 seconds after the last scroll.
     */
    public void paint(Graphics g) {
        if (mapView != null) {
            mapView.draw(g);
            if (cursor != null) {
                int cx = ((cursorX - mapView.viewX) / zoom) - cursor.hotX;
                int cy = ((cursorY - mapView.viewY) / zoom) - cursor.hotY;
                g.drawImage(cursor.image, cx, cy, Graphics.TOP | Graphics.LEFT);
            }
            if (lastScrollTime + 3000 > System.currentTimeMillis()) drawMinimap(g);
        }
    }

    /**
     * A 100-pixel-wide box, 110 pixels from the right edge and 10 from the top, with the view
     * rectangle inside it. Both axes scale by mapWidth to keep the aspect ratio: a 2000×1000 map
     * gives a 100×50 box, and viewX 1000 puts the view rectangle 50 pixels in.
     */
    private void drawMinimap(Graphics g) {
        int x = getWidth() - 110;
        fillRectColor(g, 0x77040499, x, 10, 100, (mapView.mapHeight * 100) / mapView.mapWidth);
        fillRectColor(g, 0x77F6FF00, x + ((mapView.viewX * 100) / mapView.mapWidth), 10 + ((mapView.viewY * 100) / mapView.mapWidth), (getViewWidth() * 100) / mapView.mapWidth, (getViewHeight() * 100) / mapView.mapWidth);
    }

    private static void fillRectColor(Graphics g, int color, int x, int y, int w, int h) {
        // Builds a w×h array of one ARGB value and draws it with alpha processing on.
        int[] bpix = new int[w * h];
        for (int j = 0; j < bpix.length; j++) bpix[j] = color;
        g.drawRGB(bpix, 0, w, x, y, w, h, true);
    }

    public final void showWarning(final String message, final boolean returnToMain) {
        // Runs on the UI thread. When returnToMain is true, the OK command leads to the main
        // canvas; otherwise no listener is set.
        MobileDesktop.runOnUiThread(new Runnable() {
            private String messageText = message;
            private boolean mainOnClose = returnToMain;

            public final void run() {
                Alert a = new Alert(LocalizedStrings.getString(154), messageText, null, AlertType.WARNING);
                a.setTimeout(Alert.FOREVER);
                a.addCommand(new Command(LocalizedStrings.getString(3), Command.OK, 1));
                if (mainOnClose) {
                    a.setCommandListener(new CommandListener() {
                        public final void commandAction(Command c, Displayable d) {
                            MobileDesktop.showMainCanvas();
                        }
                    });
                }
                MobileDesktop.setDisplay(a);
            }
        });
    }

    /**
     * Shows the canvas and hides the popup, then polls every 100 ms while the controller runs.
     * onCursorStill fires once the cursor has been still for 800 ms since the last input, and onViewStill once the
     * view has been still for 800 ms since the last scroll.
     */
    public final void startPolling() {
        show();
        popup.hide();
        new Thread(new Runnable() {
            public void run() {
                while (controller.isRunning()) {
                    if ((lastCursorX != cursorX) || (lastCursorY != cursorY)) {
                        if ((lastInputTime + 800) < System.currentTimeMillis()) {
                            lastCursorX = cursorX;
                            lastCursorY = cursorY;
                            controller.onCursorStill();
                        }
                    }
                    if ((lastViewX != mapView.viewX) || (lastViewY != mapView.viewY)) {
                        if ((lastScrollTime + 800) < System.currentTimeMillis()) {
                            lastViewX = mapView.viewX;
                            lastViewY = mapView.viewY;
                            controller.onViewStill();
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    private int mapKey(final int kc) {
        // Only on the matching platform: the first row whose received code and shift state both
        // match wins, so '*' maps to 'u' or 'U' depending on keyHeld. Unmatched codes pass through
        // unchanged.
        if (isNokiaE61) {
            for (int j = 0; j < keyMap.length; j++) {
                if (keyMap[j][0] == kc) {
                    if (keyMap[j][2] == keyHeld) {
                        return keyMap[j][1];
                    }
                }
            }
        }
        return kc;
    }

    /**
     * Lets BitmapOrderHandler keep the cursor it has just set.
     */
    public final Cursor getCursor() {
        return cursor;
    }
}
