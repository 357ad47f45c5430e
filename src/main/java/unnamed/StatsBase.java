/*
 * The byte counts of one RDP connection: the counting streams the transport reads and writes
 * through. getBytesTransferred gives the bytes moved both ways so far (what the statistics screen and
 * the data usage total show); flush sends what the output stream holds; reset forgets the streams.
 */
package unnamed;

import java.io.IOException;

public class StatsBase
{
    public CountingInputStream input;
    public BufferedFlushStream output;

    public final long getBytesTransferred()
    {
        long n = 0;
        if (this.input != null) {
            n += this.input.bytesRead;
        }
        if (this.output != null) {
            n += this.output.bytesWritten;
        }
        return n;
    }

    public void flush() throws IOException
    {
        if (this.output != null) {
            this.output.flush();
        }
    }

    public void reset()
    {
        this.input = null;
        this.output = null;
    }
}
