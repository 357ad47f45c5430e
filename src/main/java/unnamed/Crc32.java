/*
 * Computes a table-driven CRC-32 over a whole byte array, with the reflected-polynomial table
 * built once per instance; checksum takes the starting register value as off and applies no
 * inversion.
 */
package unnamed;

public final class Crc32 {

    public int[] ctable;
    private int value = 0;

    public Crc32() {
        buildTable();
    }

    private void buildTable() {
        ctable = new int[256];
        for (int n = 0; n <= 255; n++) {
            int c = n;
            for (int k = 8; --k >= 0;) {
                if ((c & 1) == 1) c = 0xedb88320 ^ (c >>> 1);
                else c = (c >>> 1);
            }
            ctable[n] = c;
        }
    }

    public final int checksum(byte data[], int off) {
        return updateCrc(data, 0, data.length, off);
    }

    /**
     * Each byte indexes the table through the register's low byte; value holds the last result.
     */
    private int updateCrc(byte[] buf, int off, int len, int crc) {
        value = crc;
        while (len-- != 0) {
            crc = (crc >>> 8) ^ ctable[(crc ^ buf[off++]) & 0xff];
        }
        value = crc;
        return value;
    }

}
