/*
 * What the RDP layer reports back to the session's owner (RdpClient, SessionState.session): an
 * error seen while the session runs, and a screen update to repaint.
 */
package unnamed;

public interface RdpSession
{
    public void onError(Exception e);

    public void repaint();
}
