/*
 * Holds a public byte array paired with a public int length.
 */
package unnamed;

public final class ChunkHolder
{
    public byte[] data = null;
    public int length = 0;

    public ChunkHolder(int length, byte[] data)
    {
        this.length = length;
        this.data = data;
    }

}
