/*
 * Byte queue read as an InputStream. A producer calls append, which copies the unread tail plus
 * the new bytes into a fresh array and rewinds position to 0, while readers consume from position.
 * The single-byte read polls every 100 ms until a byte arrives or error is set. The bulk read
 * waits the same way only while the queue is empty, then returns whatever is buffered. All of
 * them lock the stream itself, since append replaces the array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public final class ByteQueueInputStream extends InputStream
{
    private byte[] buffer = new byte[0];
    private int position = 0;

    public IOException error = null;

    public final void append(final byte[] data)
    {
        synchronized(this)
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
                synchronized(this)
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
                catch(final InterruptedException e)
                {
                    throw new InterruptedIOException();
                }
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

        // An empty queue waits in read() for one byte, so a read of len > 0 returns at least one.
        if(len > 0 && this.available() == 0)
        {
            b[off] = (byte)this.read();
            return 1;
        }

        synchronized(this)
        {
            // Empty here only for len 0, which returns 0.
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
        synchronized(this)
        {
            // Skips what is buffered, at most n bytes.
            final int count = n < this.buffer.length - this.position ? (int)n : this.buffer.length - this.position;

            this.position += count;

            return count;
        }
    }

    public final int available()
        throws IOException
    {
        synchronized(this)
        {
            return this.buffer.length - this.position;
        }
    }

    public final void close()
        throws IOException
    {
        synchronized(this)
        {
            this.buffer = null;
        }
    }
}
