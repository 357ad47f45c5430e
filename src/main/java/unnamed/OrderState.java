/*
 * Remembers the last position, length and flags plus an eight-byte buffer; reset returns it to the
 * state the constructor sets up.
 */
package unnamed;

public final class OrderState
{
    public void reset()
    {
        this.lastPosition = 0;
        this.lastLength = 0;
        this.lastFlags = 0;
        // This allocates a new array, so references to the old buffer no longer see changes.
        this.lastBytes = new byte[8];
    }

    public int         lastPosition;
    public int         lastLength;
    public int         lastFlags;
    public byte[]      lastBytes;

    public OrderState()
    {
        this.lastPosition = 0;
        this.lastLength = 0;
        this.lastFlags = 0;
        this.lastBytes = new byte[8];
    }
}
