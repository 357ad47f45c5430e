/*
 * Byte queue read as an InputStream. A producer calls append, which copies the unread tail plus
 * the new bytes into a fresh array and rewinds position to 0, while readers consume from position.
 * The single-byte read polls every 100 ms until a byte arrives or error is set. The bulk read
 * never waits and returns whatever is buffered.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ByteQueueInputStream extends InputStream
{
    private byte[] buffer = new byte[0];
    private int position = 0;

    public IOException error = null;

    public final void append(final byte[] data)
    {
        synchronized(this.buffer)
        {
            // With 10 bytes held, 4 already read and 3 appended, temp holds 6 + 3 = 9 bytes.
            final byte[] temp =
                new byte[(this.buffer.length - this.position) + data.length];

            System.arraycopy(
                this.buffer, this.position, temp, 0, this.buffer.length - this.position);

            System.arraycopy(
                data, 0, temp, this.buffer.length - this.position, data.length);

            this.buffer = temp;
            this.position = 0;
        }
    }

    public final int read()
        throws IOException
    {
        while(true)
        {
            if(this.position < this.buffer.length)
            {
                synchronized(this.buffer)
                {
                    final byte result = this.buffer[this.position];

                    ++this.position;

                    // Masking maps the signed byte to 0 to 255, so a 0xFF byte reads as 255, not
                    // -1.
                    return result & 0xFF;
                }
            }
            else
            {
                try
                {
                    Thread.sleep(100);
                }
                catch(final Exception e)
                {}
            }

            // Buffered bytes are returned before error is checked, so a failure surfaces only once
            // the queue is drained.
            if(this.error != null)
                throw this.error;
        }
    }

    public final int read(final byte[] b)
        throws IOException
    {
        return this.read(b, 0, b.length);
    }

    public final int read(final byte[] b, final int off, final int len)
        throws IOException
    {
        if(this.error != null)
            throw this.error;

        synchronized(this.buffer)
        {
            // An empty queue returns 0, never -1, so callers never see end of stream here.
            if(this.position >= this.buffer.length)
                return 0;
            else if(len <= this.buffer.length - this.position)
            {
                System.arraycopy(this.buffer, this.position, b, off, len);

                this.position += len;

                return len;
            }
            else
            {
                // Partial read: asking for 5 with 3 left copies 3 and empties the buffer.
                final int count = this.buffer.length - this.position;

                System.arraycopy(this.buffer, this.position, b, off, count);

                this.position = this.buffer.length;

                return count;
            }
        }
    }

    public final boolean markSupported()
    {
        return false;
    }

    public final void mark(final int readLimit)
    {}

    public final void reset()
        throws IOException
    {}

    public final long skip(final long n)
        throws IOException
    {
        return n;
    }

    public final int available()
        throws IOException
    {
        synchronized(this.buffer)
        {
            return this.buffer.length - this.position;
        }
    }

    public final void close()
        throws IOException
    {
        synchronized(this.buffer)
        {
            this.buffer = null;
        }
    }
}
