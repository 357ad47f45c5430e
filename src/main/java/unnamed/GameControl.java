/*
 * The remote session that the screen drives (VncConnection, RdpClient): disconnecting, clicks
 * at the pointer, keys and text, the bytes moved, and the pointer or view coming to rest.
 */
package unnamed;

public interface GameControl
{
    public void disconnect();

    public boolean isRunning();

    public void leftClick();

    public void rightClick();

    public void doubleClick();

    public void sendKey(final int vol);

    public void sendText(final String message);

    public void sendCtrlAltDel();

    public void sendCtrlKey(final int playSpeedFactor);

    public void sendAltKey(final int diff);

    public void noteInput();

    public long bytesTransferred();

    public void onViewStill();

    public void onCursorStill();
}
