/*
 * Runnable that calls openConnection on its VncConnection, so connection setup and the handshake
 * run on their own thread.
 */
package unnamed;

public final class ConnectTask implements Runnable
{

    public final VncConnection owner;

    public ConnectTask(VncConnection owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        owner.openConnection();
    }
    
}
