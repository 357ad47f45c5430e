/*
 * Buffers writes in memory and forwards them to a wrapped OutputStream from a background thread.
 * The thread sends the buffer after flush() is called or once the last write is over a second old.
 * Writers and the flusher lock the same ByteArrayOutputStream, so a send moves whole writes and
 * resets the buffer as one step. A send failure is stored and rethrown by later calls. Passing a
 * previous instance carries its byte count forward and closes it, which stops that instance's
 * thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BufferedFlushStream 
    extends OutputStream
{
    /**
     * Wrapped stream; close sets it to null, which tells the flusher thread to stop.
     */
    private OutputStream out;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Running total of bytes accepted, including bytes still buffered; it continues the count of a
     * replaced instance.
     */
    public long bytesWritten;
    /**
     * Starts at 0, so the idle test passes at once, but a pass over an empty buffer sends nothing.
     */
    private long lastWriteTime = 0;
    private boolean flushRequested = false;
    /**
     * Set by the flusher thread when a send fails; the writes, flush, flushBuffer and close then
     * rethrow it.
     */
    private IOException error = null;

    public BufferedFlushStream(OutputStream out, BufferedFlushStream bufferedFlushStream) {
        this.out = out;
        if(bufferedFlushStream != null){
            this.bytesWritten = bufferedFlushStream.bytesWritten;
            // Close old stream..
            try{ bufferedFlushStream.close(); } catch(IOException ex){}
        }

        Runnable run = new Runnable() {

            public final void run() {
                try {
                    // Polls every 10 ms and sends on request or once the last write is more than
                    // 1000 ms old; for example, a last write at t=5000 gets sent on the pass from
                    // t=6001.
                    while (BufferedFlushStream.this.out != null) {
                        if (flushRequested
                                || lastWriteTime
                                + 1000 < System.currentTimeMillis()) {
                            flushBuffer();
                        }
                        
                        Thread.sleep(10);
                    }
                }
                catch (IOException e) {
                    error = e;
                    Log.error(e);
                }
                catch(Exception e) {
                    Log.error(e);
                }

                Log.info("OutputFlusher Thread Ended"); // NOI18N
            }
        };
        Thread t = new Thread(run);
        t.start();
    }

    public final void write(int b) throws IOException {
        if(this.error != null) {
            throw this.error;
        }
        
        synchronized (this.buffer) {
            this.buffer.write(b);
            this.lastWriteTime = System.currentTimeMillis();
        }

        this.bytesWritten++;
    }

    public final void write(byte[] b) throws IOException {
        if(this.error != null) {
            throw this.error;
        }

        synchronized (this.buffer) {
            this.buffer.write(b);
            this.lastWriteTime = System.currentTimeMillis();
        }

        bytesWritten += b.length;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        if(this.error != null) {
            throw this.error;
        }

        synchronized (this.buffer) {
            this.buffer.write(b, off, len);
            this.lastWriteTime = System.currentTimeMillis();
        }

        bytesWritten += len;
    }

    public final void flush() throws IOException {
        if(this.error != null) {
            throw this.error;
        }
        
        // Only marks a request; the data reaches out on the flusher's next pass, so a return from
        // flush does not mean it was sent.
        this.flushRequested = true;
    }

    public final void flushBuffer() throws IOException {
        if(this.error != null) {
            throw this.error;
        }
        
        // The request is cleared and the data sent under the buffer lock, so writes arriving
        // during a send wait and cannot be lost to the reset. A closed stream has no buffer.
        ByteArrayOutputStream buffer = this.buffer;
        if (buffer == null) {
            return;
        }
        synchronized (buffer) {
            this.flushRequested = false;

            if (this.out == null) {
                return;
            }

            if (this.buffer.size() > 0) {
                Log.info("Flushing output buffer: " + this.buffer.size()); // NOI18N
                this.out.write(this.buffer.toByteArray());

                this.out.flush();

                // Runs only after write and flush succeed; if either throws, the data stays in the
                // buffer.
                this.buffer.reset();
            }
        }
    }

    public final void close() throws IOException {
        // What is still buffered goes out first; a stored or new send failure is thrown once the
        // streams are closed. A second close finds no buffer and does nothing.
        ByteArrayOutputStream buffer = this.buffer;
        if (buffer == null) {
            return;
        }
        try {
            flushBuffer();
        } finally {
            // Under the buffer lock, so a send by the flusher ends first; with out null, the
            // flusher thread stops at its next check.
            synchronized (buffer) {
                buffer.close();
                this.out.close();
                this.out = null;
            }
            this.buffer = null;
        }
    }
}
