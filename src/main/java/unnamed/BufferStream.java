/*
 * A byte array with a read/write position, used for every RDP packet in both directions.
 * position is the next byte read or written; end is where the received data stops; limit is where
 * the part being read stops (the end of the current PDU, mostly equal to end). RDP fields are
 * little-endian (readUnsignedShort, readInt, ...); the X.224/MCS framing is big-endian (...BE).
 * readByte returns 0..255.
 */
package unnamed;

public final class BufferStream
{
    public byte[] data;
    public int position = 0;
    public int end = 0;
    public int limit = 0;

    public BufferStream(int size)
    {
        this.data = new byte[size];
        this.end = size;
        this.limit = size;
    }

    /** Wraps len bytes of buf from off (no copy); reading starts at off. */
    public BufferStream(byte[] buf, int off, int len)
    {
        this.data = buf;
        this.position = off;
        this.end = off + len;
        this.limit = off + len;
    }

    public final int readByte()
    {
        return this.data[this.position++] & 0xff;
    }

    public final int readUnsignedShort()
    {
        int v = (this.data[this.position] & 0xff) | ((this.data[this.position + 1] & 0xff) << 8);
        this.position += 2;
        return v;
    }

    /** Little-endian 32 bits. */
    public final int readInt()
    {
        int v = readUnsignedShort();
        return v | (readUnsignedShort() << 16);
    }

    public final int readUnsignedShortBE()
    {
        int v = ((this.data[this.position] & 0xff) << 8) | (this.data[this.position + 1] & 0xff);
        this.position += 2;
        return v;
    }

    /** Reads len bytes into dest at off and moves on. */
    public final void readBytes(byte[] dest, int off, int len)
    {
        System.arraycopy(this.data, this.position, dest, off, len);
        this.position += len;
    }

    /** Copies len bytes from the absolute offset from into dest at off; position stays. */
    public final void readRange(byte[] dest, int off, int from, int len)
    {
        System.arraycopy(this.data, from, dest, off, len);
    }

    /** Copies len bytes of src from off into this buffer at the absolute offset to; position stays. */
    public final void putBytes(byte[] src, int off, int to, int len)
    {
        System.arraycopy(src, off, this.data, to, len);
    }

    public final void skip(int n)
    {
        this.position += n;
    }

    public final void seek(int pos)
    {
        this.position = pos;
    }

    public final int remaining()
    {
        return this.limit - this.position;
    }

    public final void writeByte(int v)
    {
        this.data[this.position++] = (byte) v;
    }

    public final void writeShort(int v)
    {
        this.data[this.position++] = (byte) v;
        this.data[this.position++] = (byte) (v >> 8);
    }

    public final void writeInt(int v)
    {
        writeShort(v);
        writeShort(v >> 16);
    }

    public final void writeShortBE(int v)
    {
        this.data[this.position++] = (byte) (v >> 8);
        this.data[this.position++] = (byte) v;
    }

    public final void writeBytes(byte[] src, int off, int len)
    {
        System.arraycopy(src, off, this.data, this.position, len);
        this.position += len;
    }

    /** Writes s as UTF-16LE without a terminator. */
    public final void writeUnicode(String s)
    {
        for (int i = 0; i < s.length(); i++) {
            writeShort(s.charAt(i));
        }
    }

    /** The bytes from start up to position, as a new array. */
    public final byte[] toArray(int start)
    {
        byte[] r = new byte[this.position - start];
        System.arraycopy(this.data, start, r, 0, r.length);
        return r;
    }
}
