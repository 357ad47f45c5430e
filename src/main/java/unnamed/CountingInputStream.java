/*
 * Wraps another InputStream, adds the byte count of every read to the public bytesRead counter,
 * and reports end of stream as an IOException instead of -1. A new instance can take over the
 * count from an earlier one, so the total keeps growing when the stream is replaced. On top of the
 * raw reads it offers blocking buffer fills and big-endian integer decoding. Every helper goes
 * through the overridden read methods, so all of their bytes are counted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream
{
    /**
     * Running total of the bytes returned by the read methods; it is public, so callers can read
     * it or reset it directly.
     */
    public long bytesRead = 0;
    private InputStream source;

    /**
     * When original is given, its count is copied before it is closed and any close failure is
     * ignored, so the new wrapper continues the same tally.
     */
    public CountingInputStream(InputStream source, CountingInputStream original)
    {
        this.source = source;

        if(original != null)
        {
            // We persist the bytes-read so far.
            this.bytesRead = original.bytesRead;

            // Close the original stream.
            try { original.close(); } catch(IOException jex) {}
        }
    }

    public final void readFully(byte buf[])
    throws java.io.IOException
    {
	readFully(buf, 0, buf.length);
    }

    public final void readFully(byte b[], int len)
    throws java.io.IOException
    {
	readFully(b, 0, len); 
    }

    public final void readFully(byte b[], int off, int len)
    throws java.io.IOException
    {
        // Loops until len bytes have arrived. A read that returns zero bytes is followed by a 100
        // ms pause before retrying, so an idle source does not spin the CPU.
        for(int count = 0; len > 0;)
        {
            // Try to read the data.
            if((count = read(b, off, len)) < 0) return;
            if(count == 0)
            {
                try { Thread.sleep(100); } catch(Exception jex) {}
            }

            // Don't forget to decrement.
            len -= count;

            // And advance the offset pointer.
            off += count;
        }
// Logs the cumulative count, not just this call's bytes, after every fill.
Log.debug("IN TOTAL: " + bytesRead);
    }

    public final int readInt()
    throws IOException
    {
        // Big-endian, so the first byte lands in the top eight bits: bytes 01 02 03 04 give
        // 0x01020304. Each read() throws at end of stream, so a short stream fails rather than
        // producing a partial value.
        return (((read() << 24) & 0xFF000000) +
                ((read() << 16) & 0x00FF0000) +
                ((read() <<  8) & 0x0000FF00) +
                ((read() <<  0) & 0x000000FF));
    }

    public final int readUnsignedShort()
    throws IOException
    {
        // Two bytes, high byte first, giving 0 to 65535; for example, 0x12 then 0x34 give 0x1234.
        return (((read() <<  8) & 0x0000FF00) +
                ((read() <<  0) & 0x000000FF));
    }

    public final byte readByte()
    throws IOException
    {
        // The cast keeps only the low eight bits, so 0xFF comes back as -1.
        return (byte)(read() & 0x000000FF);
    }

    public final int read()
    throws java.io.IOException
    {
        int by;
        // End of stream becomes an exception here, so callers of every read method never see -1.
        if((by = source.read()) == -1)
            throw new IOException("The server closed the connection unexpectedly.");
        if(by >= 0) bytesRead += 1;
        return by;
    }

    public final int read(byte buf[])
    throws IOException
    {
        int count = 0;
        if((count = source.read(buf)) == -1)
            throw new IOException("The server closed the connection unexpectedly.");
        if(count > 0) bytesRead += count;
        return count;
    }

    public final int read(byte buf[], int off, int len)
    throws IOException
    {
        int count = 0;
        if((count = source.read(buf, off, len)) == -1)
            throw new IOException("The server closed the connection unexpectedly.");
        if(count > 0) bytesRead += count;
        return count;
    }

    public final boolean markSupported()
    {
        return source.markSupported();
    }

    public final void mark(int atMost)
    {
        source.mark(atMost);
    }

    public final void reset()
    throws java.io.IOException
    {
        source.reset();
    }

    public final long skip(long n)
    throws java.io.IOException
    {
        n = source.skip(n);
        bytesRead += n;
        return n;
    }

    public final int available()
    throws java.io.IOException
    {
        return source.available();
    }

    public final void close()
    throws java.io.IOException
    {
        source.close();
    }
}
