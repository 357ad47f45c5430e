/*
 * Wraps a byte source and decompresses it through a ZlibStream as it is read, or compresses it if
 * deflate is set. Each read points the stream's output at the caller's buffer and refills a
 * 512-byte input buffer from the source whenever it runs dry. It loops until some output appears
 * or the input ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ZlibInputStream extends DelegatingInputStream {

  public ZlibStream zStream = new ZlibStream();

  public int bufferSize = 512;
  public int flush = 0;

  public byte[] inputBuffer = new byte[bufferSize];
  public byte[] singleByte = new byte[1];

  public boolean deflate = false;
  private InputStream source = null;
  private boolean endOfInput = false;

  public ZlibInputStream(InputStream source) {
    super(source);
    this.source = source;
    this.zStream.inflateInit();
    this.deflate = false;
    this.zStream.input = inputBuffer;
    this.zStream.inputOffset = 0;
    this.zStream.availableInput = 0;
  }

  public int read() throws IOException {
    if (read(singleByte, 0, 1) == -1) {
      return -1;
    }
    return singleByte[0] & 0xff;
  }

  public int read(byte buffer[]) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  public int read(byte buffer[], int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    this.zStream.output = buffer;
    this.zStream.outputOffset = offset;
    this.zStream.availableOutput = length;
    // Each read may take new input: the source can be given more (the next rectangle's data).
    this.endOfInput = false;

    int errorCode;
    do {
      if (this.zStream.availableInput == 0 && !this.endOfInput) {
        this.zStream.inputOffset = 0;
        // A -1 from the source marks the end of input but still lets the stream drain what it
        // holds.
        this.zStream.availableInput = this.source.read(this.inputBuffer, 0, this.bufferSize);
        if (this.zStream.availableInput == -1) {
          this.zStream.availableInput = 0;
          this.endOfInput = true;
        }
      }
      if (this.deflate) {
        errorCode = this.zStream.deflate(this.flush);
      } else {
        errorCode = this.zStream.inflate(this.flush);
      }
      // -5: buffer error, no progress possible
      if (this.endOfInput && errorCode == -5) {
        return -1;
      }
      // 0: ok, 1: stream end
      if (errorCode != 0 && errorCode != 1) {
        throw new ZlibException((this.deflate ? "de" : "in") + "flating: " + this.zStream.message);
      }
      // Reaching the end of input with nothing written means end of stream.
      if (this.endOfInput && this.zStream.availableOutput == length) {
        return -1;
      }
    } while (this.zStream.availableOutput == length && errorCode == 0);
    return length - this.zStream.availableOutput;
  }

  public long skip(long n) throws IOException {
    int bufferSize = 512;
    // A single read of at most 512 bytes, so fewer than n may be skipped: asking for 2000 skips
    // 512 at most.
    if (n<512) bufferSize = (int) n;
    byte[] skipBuffer=new byte[bufferSize];
    long skipped = this.read(skipBuffer);
    // At the end of the data read gives -1, but nothing was skipped.
    return skipped < 0 ? 0 : skipped;
  }

  public void close() throws IOException {
    this.source.close();
  }
}
