/*
 * Process-wide holder for one byte array that any code can set or read.
 */
package unnamed;

public final class SharedBuffer
{
    private static byte data[] = null;

    public static byte[] getData()
    {
        return data;
    }

    public static void setData(byte data[])
    {
        SharedBuffer.data = data;
    }
}
