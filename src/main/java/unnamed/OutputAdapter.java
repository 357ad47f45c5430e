/*
 * Turns OutputStream writes into PacketSink.send calls, one send per write with no buffering,
 * which is why flush does nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class OutputAdapter extends OutputStream
{
    private PacketSink sink;

    public OutputAdapter(PacketSink sink)
    {
        this.sink = sink;
    }

    public void write(int b)
    throws IOException
    {
        byte[] data = new byte[1];
        data[0] = (byte)b;
		sink.send(data);
    }

    public void write(byte[] b)
    throws IOException
    {
		sink.send(b);
    }

    public void write(byte[] b, int off, int len)
    throws IOException
    {
        byte[] source = b;
        // Only a partial range is copied: off 2 and len 3 send a new 3-byte array, while a whole
        // array is passed through as is.
        if(off > 0 || len < b.length)
        {
            b = new byte[len];
            System.arraycopy(source, off, b, 0, b.length);
        }

        // Done.
		sink.send(b);
    }

    public void flush()
    throws IOException
    {
        // No-op.
    }

    public void close()
    throws IOException
    {
        this.sink = null;
    }
}
