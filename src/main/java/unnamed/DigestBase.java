/*
 * Collects digest input into 4-byte words and passes each full word to processBlock, counting
 * bytes so that finish can append 0x80, zero-pad to a word boundary and report the bit length
 * through processLength before processFinalBlock. Subclasses supply the word, length and output
 * steps.
 */
package unnamed;

public abstract class DigestBase {

    private byte[] buffer = new byte[4]; // 32 bit int
    private int bufferPos = 0;
    private long byteCount;

    public final void updateByte(byte value) {
        this.buffer[this.bufferPos++] = value;
        if (this.bufferPos == this.buffer.length) {
            this.processBlock(this.buffer, 0);
            this.bufferPos = 0;
        }

        this.byteCount += 1;
    }

    public final void updateRange(byte[] bytes, int offset, int byteLength) {
        // Completes a partial word first. Whole words then go straight from the caller's array
        // while more than 4 bytes remain, and the rest is buffered. For example, bufferPos 1 with
        // 10 bytes: 3 bytes complete the word, one word is taken directly and 3 bytes are
        // buffered.
        while (this.bufferPos != 0 && byteLength > 0) {
            this.updateByte(bytes[offset]);
            offset++;
            byteLength--;
        }

        // process whole blocks.
        while (byteLength > this.buffer.length) {
            this.processBlock(bytes, offset);
            offset += this.buffer.length;
            byteLength -= this.buffer.length;

            this.byteCount += this.buffer.length;
        }

        // load the last block.
        while (byteLength > 0) {

            this.updateByte(bytes[offset]);
            offset++;
            byteLength--;
        }

    }

    public final void updateBytes(byte[] bytes) {
        this.updateRange(bytes, 0, bytes.length);
    }

    public final void finish() {
        // The bit length is read before padding because the padding bytes also pass through
        // updateByte and raise byteCount; 5 bytes give 40.
        long lengthBytes = this.byteCount << 3;
        // append the '1' bit.
        this.updateByte((byte) 0x80);
        // pad to full block, int32'ish
        while (this.bufferPos != 0) {
            this.updateByte((byte) 0);
        }

        this.processLength(lengthBytes);
        this.processFinalBlock();
    }

    public void reset() {
        this.byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    public final static int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }

    public final static int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    public final static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    public abstract void processBlock(byte[] block, int offset);

    public abstract void processLength(long byteCount);

    public abstract void processFinalBlock();

    public abstract int getDigestLength();

    public abstract int writeDigest(byte[] dst, int offset);

}
