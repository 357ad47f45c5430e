/*
 * Reads big-endian, length-prefixed fields from a byte array in sequence. Each call consumes bytes
 * from the shared input stream, so fields must be read in the order they were written. Byte
 * strings carry a four-byte byte count, or in bit-length mode a two-byte bit count.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public final class ByteReader {

    public boolean bitLengths = false;
    public ByteArrayInputStream input;

    /**
     * Combines four bytes big-endian. For example, 0x00 0x00 0x01 0x02 gives 258.
     */
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
    }

    public ByteReader(byte[] data) {
        this.input = new ByteArrayInputStream(data);
    }

    public ByteReader(byte[] data, boolean bitLengths) {
        this.input = new ByteArrayInputStream(data);
        this.bitLengths = bitLengths;
    }

    public final String readString() {
        byte[] sArr = readBytes();

        try {
            // Decodes as ASCII, falling back to the platform default charset when ASCII is not
            // supported.
            return new String(sArr, "ASCII");
        } catch (UnsupportedEncodingException e) {
            return new String(sArr);
        }
    }

    public final byte[] readBytes() {
        long integer = readInt();

        byte[] buffer = new byte[(int) integer];
        this.input.read(buffer, 0, (int) integer);

        return buffer;
    }

    public final byte[] readSizedBytes() {
        // In bit-length mode, the two-byte prefix counts bits and is rounded up to whole bytes.
        // For example, 0x00 0x0C is 12 bits, read as (12 + 7) / 8 = 2 bytes.
        if (this.bitLengths) {
            int length = bytesToInt((byte) 0x0, (byte) 0x0, (byte) this.input.read(),
                    (byte) this.input.read());
            length = (length + 7) / 8;

            byte[] bytes = new byte[length];
            this.input.read(bytes, 0, length);

            return bytes;
        }

        return readBytes();
    }

    public final int readInt() {
        return bytesToInt((byte) this.input.read(), (byte) this.input.read(),
                (byte) this.input.read(), (byte) this.input.read());
    }

    public final int readByte() {
        return this.input.read();
    }

    public final int readInto(byte[] bytes) {
        return this.input.read(bytes, 0, bytes.length);
    }

    public final boolean readBoolean() {
        return this.input.read() != 0;
    }
}
