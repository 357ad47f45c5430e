/*
 * Computes a running Adler-32 checksum over a range of bytes. Each update call takes the value
 * returned by the previous call, and the first call takes the value returned when buf is null. The
 * low 16 bits hold the byte sum s1, and the high 16 bits hold s2, the sum of the successive s1
 * values.
 */
package unnamed;

public final class Adler32 {

    /**
     * Updates a running Adler-32 checksum with len bytes of buf starting at offset and returns the
     * updated checksum. If buf is null, this function returns the required initial value for the
     * checksum.
     */
    public static long update(long adler, byte[] buf, int offset, int len) {
        if (buf == null) {
            return 1L;
        }

        // Splits the checksum into its two halves. Starting from 1, s1 is 1 and s2 is 0.
        long s1 = adler & 0xffffL;
        long s2 = (adler >> 16) & 0xffffL;

        while (len > 0) {
            // Sums at most 5552 bytes, then reduces both halves modulo 65521 so they stay small
            // between reductions. The 16-byte unrolled loop and the tail loop together consume
            // exactly n bytes.
            int n = len < 5552 ? len : 5552;
            len -= n;
            while (n >= 16) {
                // Masking with 0xff reads each signed byte as an unsigned value from 0 to 255.
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                s1 += buf[offset++] & 0xff;
                s2 += s1;
                n -= 16;
            }
            if (n != 0) {
                do {
                    s1 += buf[offset++] & 0xff;
                    s2 += s1;
                } while (--n != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        // Example: from 1 with the single byte 97, s1 = 98 and s2 = 98, so the result is 98 << 16
        // | 98. A len of zero or less skips the loop and returns the low 32 bits of adler.
        return (s2 << 16) | s1;
    }
}
