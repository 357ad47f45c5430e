package unnamed;

import java.io.IOException;

/**
 * Contains the logic for assembling message fragments.
 * <p>
 * Each fragment carries a part of a complete payload. This class accumulates those
 * parts until the last one has been received.
 * </p>
 *
 */
public final class FragmentBuffer {

  // Chunk descriptors
  private Descriptor[] chunks = new Descriptor[4];

  // Number of chunks buffered
  public int size;

  // Data accumulated so far
  private byte[] data = null;

  // The last payload assembled, read from its start
  public BufferStream payload;

  /**
   * Returns the message id assigned to a fragment at a given position in the buffer.
   *
   * @param i position of the fragment the buffer
   * @return the message id assigned to the fragment
   */
  public static int toMessageId(int i) {
    return 1004 + i;
  }


  /**
   * Creates a new empty fragment buffer.
   */
  public FragmentBuffer() {
    chunks = new Descriptor[4];
  }

  public final Descriptor getChunk(int index) {
    return (index < size) ? chunks[index] : null;
  }

  public final void readSection(BufferStream s, int id) throws IOException, ProtocolException {
		// Try to find the fragment with the given message id and ignore
    // the whole packet if it isn't assigned to the buffer.
    int i;
    for( i=0; (i<size) && (toMessageId(i)!=id); i++ ) {};
    if (i >= size) return;
		s.readByte();
		int n = s.readByte();
		if ((n & 1) != 0)
			if ((n & 2) != 0) return;


		byte[] buffer = new byte[s.end - s.position];
		s.readRange(buffer, 0, s.position, buffer.length);
		data = appendBytes(data, buffer);
		// Flag 2 marks the last fragment of the payload
		if( (n & 2)!=0 )
		{
			n=data.length;

			payload = new BufferStream(n);

			payload.putBytes(data, 0, 0, n);
			data = null;
		} 
	}

  private static byte[] growArray(byte[] in, int delta) {
    byte[] out = new byte[in.length + delta];
    System.arraycopy(in, 0, out, 0, in.length);
    return out;
  }

  private static byte[] appendBytes(byte[] a, byte[] b) {
    if (a == null || a.length <= 0) {
      return b;
    }
    if (b == null || b.length <= 0) {
      return a;
    }
    byte[] r = growArray(a, b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }
}
