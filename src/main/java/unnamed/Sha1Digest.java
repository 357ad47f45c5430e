/*
 * Computes a 20-byte SHA-1 digest. processBlock packs four input bytes big-endian into the next
 * schedule word. When sixteen words are in, processFinalBlock expands them to eighty, runs four
 * 20-step stages and adds the result into h0 to h4. processLength stores a 64-bit length in words
 * 14 and 15. writeDigest calls the inherited finish, emits the five words and resets for the next
 * message.
 */
package unnamed;

public final class Sha1Digest extends DigestBase
{
    private int h0, h1, h2, h3, h4;

    /**
     * Slots 0 to 15 receive a block's words as they arrive, and slots 16 to 79 are filled by
     * expansion; wordCount, the next free slot, is always 0 to 15 between calls.
     */
    private int[] schedule = new int[80];
    private int wordCount;

    public
    Sha1Digest()
    {
        this.reset();
    }

    public final int getDigestLength()
    {
        return 20;
    }

    /**
     * Needs four bytes from dataPos; bytes 0x61 0x62 0x63 0x80 become word 0x61626380.
     */
    public final void processBlock(final byte[] data, final int dataPos)
    {
        this.schedule[this.wordCount++] =
                (data[dataPos] & 0xff) << 24 |
                (data[dataPos + 1] & 0xff) << 16 |
                (data[dataPos + 2] & 0xff) << 8 |
                (data[dataPos + 3] & 0xff);

        if(this.wordCount == 16)
            this.processFinalBlock();
    }

    private static final void writeInt(final int n, final byte[] out, final int outPos)
    {
        out[outPos] = (byte) (n >>> 24);
        out[outPos + 1] = (byte) (n >>> 16);
        out[outPos + 2] = (byte) (n >>> 8);
        out[outPos + 3] = (byte) (n);
    }

    public final void processLength(final long bitLength)
    {
        // Slots 14 and 15 are reserved for the length, so when wordCount is 15 the block is
        // compressed first and the length goes into a fresh, zeroed block.
        if(this.wordCount > 14)
            this.processFinalBlock();

        this.schedule[14] = (int) (bitLength >>> 32);
        this.schedule[15] = (int) (bitLength & ~0);
    }

    public final int writeDigest(final byte[] out, final int outPos)
    {
        this.finish();

        writeInt(this.h0, out, outPos);
        writeInt(this.h1, out, outPos + 4);
        writeInt(this.h2, out, outPos + 8);
        writeInt(this.h3, out, outPos + 12);
        writeInt(this.h4, out, outPos + 16);

        this.reset();

        return 20;
    }

    public final void reset()
    {
        super.reset();

        this.h0 = 0x67452301;
        this.h1 = 0xefcdab89;
        this.h2 = 0x98badcfe;
        this.h3 = 0x10325476;
        this.h4 = 0xc3d2e1f0;

        this.wordCount = 0;

        for(int i=0; i!=this.schedule.length; ++i)
            this.schedule[i] = 0;
    }

    private static final int
    majority(final int x, final int y, final int z)
    {
        return (x & y) | (x & z) | (y & z);
    }

    public final void processFinalBlock()
    {
        // Each new word is the XOR of words t-3, t-8, t-14 and t-16 rotated by one; it reads only
        // lower slots, so the loop must run upward.
        for(int t=16; t<=79; ++t)
            this.schedule[t] = rotateLeft(
                this.schedule[t-3] ^ this.schedule[t-8] ^ this.schedule[t-14] ^ this.schedule[t-16],
                1);

        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;

        int t = 0;
        // The four stages share the same register shuffle and differ only in the mixing function
        // and added constant; int addition wraps, giving the mod 2^32 sums the algorithm needs.
        for(t=0; t<=19; ++t)
        {
            final int temp = rotateLeft(a,5) + choose(b, c, d) + e + this.schedule[t] + 0x5a827999;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for(t=20; t<=39; ++t)
        {
            final int temp = rotateLeft(a,5) + parity(b, c, d) + e + this.schedule[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for(t=40; t<=59; ++t)
        {
            final int temp = rotateLeft(a,5) + majority(b, c, d) + e + this.schedule[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for(t=60; t<=79; ++t)
        {
            final int temp = rotateLeft(a,5) + parity(b, c, d) + e + this.schedule[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;

        this.wordCount = 0;
        for(int i=0; i!=this.schedule.length; ++i)
            this.schedule[i] = 0;
    }
}
