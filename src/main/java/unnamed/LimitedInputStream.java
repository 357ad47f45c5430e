/*
 * Wraps another stream and stops reading after a set number of bytes, counting what has passed
 * through. The same object can be reused for several sources through setSource. The constructor
 * leaves no source, so setSource must be called before any read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream
{
    public void setSource(InputStream source, int limit)
    {
        this.bytesRead = 0;
        this.limit = limit;
        this.source = source;
    }

    public LimitedInputStream()
    {
        this.bytesRead = 0;
        this.limit = 0;
    }

    public int read() throws IOException
    {
        // At the limit, -1 is returned without touching the source.
        if (this.bytesRead >= this.limit)
        {
            return -1;
        }
        else
        {
            int val = this.source.read();
            if (val >= 0)
                ++this.bytesRead;
            return val;
        }
    }

    public int read(byte[] buffer) throws IOException
    {
        return this.read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int remaining;
        if ((remaining = this.limit - this.bytesRead) <= 0)
        {
            return -1;
        }
        else
        {
            // Asks the source for at most the remaining bytes: with limit 10, 4 already read and 8
            // requested, only 6 are requested.
            if(remaining < length) {
                int count = this.source.read(buffer, offset, remaining);
                if (count > 0)
                    this.bytesRead = this.bytesRead + count;
                return count;
            }
            else {
                int count = this.source.read(buffer, offset, length);
                if (count > 0)
                    this.bytesRead = this.bytesRead + count;
                return count;
            }
        }
    }

    /**
     * mark and reset do nothing, and close leaves the source open.
     */
    public boolean markSupported()
    {
        return false;
    }

    public void mark(int readLimit)
    {
    }

    public void reset() throws IOException
    {
    }

    public long skip(long count) throws IOException
    {
        // Skips in the source, at most up to the limit.
        count = this.source.skip(count < this.limit - this.bytesRead ? count : this.limit - this.bytesRead);
        this.bytesRead += (int)count;
        return count;
    }

    public int available() throws IOException
    {
        int available;

        // Reports the smaller of the source's count and the bytes left before the limit.
        if((available = this.source.available()) > this.limit - this.bytesRead) {
            return this.limit - this.bytesRead;
        }
        else {
            return available;
        }
    }

    public void close() throws IOException
    {
    }

	private int limit;
	private InputStream source;
	private int bytesRead;
}
