package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * RDP drawing: the interleaved RLE decompressor, primary order fields and delta coordinates,
 * the caches (colour table, bitmaps, glyphs) and the bitmap and palette updates, fed with
 * hand-made bytes into a 16x16 RdpSurface.
 */
public class RdpDrawingTest {

    private static BufferStream stream(int[] bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new BufferStream(b, 0, b.length);
    }

    private static void orders(RdpSurface surface, int count, int[] bytes) {
        BufferStream s = stream(bytes);
        surface.orders.readOrders(s, bytes.length, count);
        assertEquals("all bytes read", bytes.length, s.position);
    }

    /** A secondary order: control, orderLength (size - 13), extraFlags, type, body. */
    private static int[] secondary(int type, int extraFlags, int[] body) {
        int length = body.length + 6 - 13;
        int[] o = new int[body.length + 6];
        int[] head = { 0x03, length & 0xFF, length >> 8 & 0xFF, extraFlags & 0xFF, extraFlags >> 8, type };
        System.arraycopy(head, 0, o, 0, 6);
        System.arraycopy(body, 0, o, 6, body.length);
        return o;
    }

    private static int[] concat(int[][] parts) {
        int n = 0;
        for (int i = 0; i < parts.length; i++) n += parts[i].length;
        int[] r = new int[n];
        n = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, r, n, parts[i].length);
            n += parts[i].length;
        }
        return r;
    }

    private static int px(RdpSurface s, int x, int y) {
        return s.pixels[y][x] & 0xFF;
    }

    private static byte[] decompress(int[] in, int width, int height) {
        byte[] b = new byte[in.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) in[i];
        byte[] out = new byte[width * height];
        BitmapOrderHandler.decompress(b, 0, b.length, out, width);
        return out;
    }

    private static byte[] bytes(int[] v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * Fast-path updates as OrderProcessor receives them: palette, one drawing order, a bitmap,
     * two colour pointers and a cached pointer, on the session canvas' surface and cursor.
     */
    @Test
    public void fastPathUpdatesReachSurfaceAndCursor() throws Exception {
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
            Phone.start(null);
        }
        CanvasScreen canvas = new CanvasScreen(new RdpClient(new ConnectionSettings()));
        canvas.mapView = new RdpSurface(16, 16, 16, 16);
        SessionState.sessionHandler = canvas;
        int[] pointer = { 2, 0, 2, 0, 0, 0, 2, 0, 2, 0, 4, 0, 12, 0, // index 2, hot (2,0), 2x2
            0, 0, 0xFF, 0, 0, 0,  0, 0, 0, 0, 0, 0,                 // bottom row red, black; top black
            0x40, 0, 0, 0 };                                        // bottom right transparent
        int[] other = (int[]) pointer.clone();
        other[0] = 1;                                                // index 1, hot (1,0)
        other[2] = 1;
        int[] all = concat(new int[][] {
            { 2, 14, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0x10, 0x20, 0x30 },          // palette
            { 0, 16, 0, 1, 0, 0x09, 0x0A, 0x7F, 2, 0, 3, 0, 4, 0, 1, 0, 1, 0, 0 },      // OPAQUERECT
            { 1, 26, 0, 1, 0, 1, 0, 8, 0, 8, 0, 8, 0, 8, 0, 4, 0, 1, 0, 8, 0, 0, 0, 4, 0, 7, 7, 7, 7 },
            { 9, pointer.length, 0 }, pointer,
            { 9, pointer.length, 0 }, other,
            { 10, 2, 0, 2, 0 }                                                          // back to index 2
        });
        new OrderProcessor(new FragmentBuffer()).processOrders(stream(all), false);
        RdpSurface s = canvas.getSurface();
        assertEquals(0xFF102030, s.colourMap[1]);
        assertEquals(1, px(s, 2, 3));
        assertEquals(1, px(s, 5, 3));
        assertEquals(0, px(s, 6, 3));
        assertEquals(7, px(s, 8, 8));
        assertEquals(0, px(s, 9, 8));
        Cursor c = canvas.getCursor();
        assertEquals(2, c.hotX);
        assertEquals(2, c.width);
        int[] argb = new int[4];
        c.image.getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertEquals(0xFF000000, argb[0]);
        assertEquals(0xFFFF0000, argb[2]);
        assertEquals(0, argb[3] >>> 24);
    }

    @Test
    public void decompressorCodes() {
        // 4x4, rows as sent (bottom row first)
        byte[] out = decompress(new int[] {
            0x82, 0x11, 0x22,   // colour image, 2 pixels
            0x01,               // background run on the first row: black
            0x01,               // second background run in a row: starts with the foreground (0xFF)
            0x22,               // foreground run of 2: the pixel above XOR 0xFF
            0xC1, 0x0F,         // lite set-foreground run: fg = 0x0F, 1 pixel
            0x01,               // background run: the pixel above
            0x02,               // background run again: first pixel is above XOR fg
            0x40, 0x01, 0x01,   // fg/bg image, length byte + 1 = 2 pixels, mask 01
            0xE1, 0x33, 0x44,   // lite dithered run: one pair
            0xF3, 0x01, 0x00, 0x55, // mega-mega colour run of 1
            0xFE                // black
        }, 4, 4);
        assertArrayEquals(bytes(new int[] {
            0x11, 0x22, 0x00, 0xFF,
            0xEE, 0xDD, 0x0F, 0xFF,
            0xE1, 0xDD, 0x00, 0xFF,
            0x33, 0x44, 0x55, 0x00 }), out);

        out = decompress(new int[] {
            0xFD,               // white
            0x67, 0x10,         // colour run of 7
            0xF9                // special fg/bg 1: mask 0x03 over 8 pixels
        }, 8, 2);
        assertArrayEquals(bytes(new int[] {
            0xFF, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10,
            0x00, 0xEF, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10 }), out);
    }

    @Test
    public void primaryOrderFieldsDeltasAndBounds() {
        RdpSurface s = new RdpSurface(16, 16, 16, 16);
        orders(s, 7, new int[] {
            // OPAQUERECT (type change), all 7 fields: x 1, y 2, 3x2, colour 5
            0x09, 0x0A, 0x7F, 1, 0, 2, 0, 3, 0, 2, 0, 5, 0, 0,
            // OPAQUERECT again, delta coordinates, only x (+4) and y (-1): the rest carries over
            0x11, 0x03, 4, 0xFF,
            // DSTBLT with bounds (0,0)-(1,1): DSTINVERT on 4x4 is clipped to 2x2
            0x0D, 0x00, 0x1F, 0x0F, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 4, 0, 4, 0, 0x55,
            // SCRBLT: 2x2 from (1,2) to (10,10)
            0x09, 0x02, 0x7F, 10, 0, 10, 0, 2, 0, 2, 0, 0xCC, 1, 0, 2, 0,
            // LINETO (2 field bytes): (0,15) to (4,15), R2_COPYPEN, pen colour 7
            0x09, 0x09, 0x5E, 0x02, 0, 0, 15, 0, 4, 0, 15, 0, 13, 7, 0, 0,
            // LINETO, one field byte left out (ZERO_FIELD_BYTE_BIT0), delta y -2: end point moves
            0x51, 0x10, 0xFE,
            // PATBLT, hatched brush HS_VERTICAL (fore 3, back 4) on row 12, x 0..7
            0x09, 0x01, 0xFF, 0x07, 0, 0, 12, 0, 8, 0, 1, 0, 0xF0, 4, 0, 0, 3, 0, 0, 0, 0, 2, 1
        });
        assertEquals(5, px(s, 1, 2));
        assertEquals(5, px(s, 3, 3));
        assertEquals(0, px(s, 4, 3));
        assertEquals(5, px(s, 5, 1));
        assertEquals(5, px(s, 7, 2));
        assertEquals(0, px(s, 5, 3));
        assertEquals(0xFF, px(s, 1, 1));
        assertEquals(0, px(s, 2, 0));
        assertEquals(5, px(s, 10, 10));
        assertEquals(0, px(s, 12, 10));
        assertEquals(5, px(s, 11, 11));
        assertEquals(7, px(s, 0, 15));
        assertEquals(7, px(s, 3, 15));
        assertEquals(0, px(s, 4, 15));
        // second line runs from (0,15) towards (4,13) with the stored pen colour
        assertEquals(7, px(s, 2, 14));
        assertEquals(0, px(s, 4, 13));
        assertEquals(3, px(s, 4, 12));
        assertEquals(4, px(s, 5, 12));
    }

    @Test
    public void cachesFeedMemBltAndGlyphIndex() {
        RdpSurface s = new RdpSurface(16, 16, 16, 16);
        int[] all = concat(new int[][] {
            // CACHE_COLOR_TABLE 0: two entries, blue green red pad
            secondary(1, 0, new int[] { 0, 2, 0, 0x30, 0x20, 0x10, 0, 0x33, 0x22, 0x11, 0 }),
            // CACHE_BITMAP (rev 1, raw) cache 0 index 3: 4x2, bottom row first
            secondary(0, 0, new int[] { 0, 0, 4, 2, 8, 8, 0, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8 }),
            // CACHE_BITMAP_COMPRESSED_REV2 cache 1, 8 bpp, height = width, no compression header;
            // width 2, length 2, index 256 (two-byte form); data: colour run of 4
            secondary(5, 1 | 3 << 3 | (0x08 | 0x01) << 7, new int[] { 2, 2, 0x81, 0x00, 0x64, 9 }),
            // CACHE_GLYPH rev 1, cache 7: index 2 at (0,-2), 3x2, rows 101 and 010, padded to 4
            secondary(3, 0, new int[] { 7, 1, 2, 0, 0, 0, 0xFE, 0xFF, 3, 0, 2, 0, 0xA0, 0x40, 0, 0 }),
            // MEMBLT cache 0 index 3 to (8,0), 4x2
            { 0x09, 0x0D, 0xFF, 0x01, 0, 0, 8, 0, 0, 0, 4, 0, 2, 0, 0xCC, 0, 0, 0, 0, 3, 0 },
            // MEMBLT, delta: cache 1 index 256 to (8-8, 0+8), 2x2
            { 0x11, 0x8F, 0x01, 1, 0, 0xF8, 8, 0xFE, 0, 0, 1 },
            // GLYPH_INDEX cache 7, text colour 12, opaque colour 13, clip (0,0)-(16,16),
            // opaque (12,12)-(16,13), origin (2,14), glyph 2 twice 5 apart
            { 0x09, 0x1B, 0xF7, 0x3F, 0x38, 7, 0, 0, 12, 0, 0, 13, 0, 0, 0, 0, 0, 0, 16, 0, 16, 0,
              12, 0, 12, 0, 16, 0, 13, 0, 2, 0, 14, 0, 4, 2, 0, 2, 5 }
        });
        orders(s, 7, all);
        assertEquals(0xFF102030, s.colourMap[0]);
        assertEquals(0xFF112233, s.colourMap[1]);
        assertEquals(5, px(s, 8, 0));
        assertEquals(8, px(s, 11, 0));
        assertEquals(1, px(s, 8, 1));
        assertEquals(4, px(s, 11, 1));
        assertEquals(9, px(s, 0, 8));
        assertEquals(9, px(s, 1, 9));
        assertEquals(0, px(s, 2, 8));
        assertEquals(13, px(s, 12, 12));
        assertEquals(13, px(s, 15, 12));
        assertEquals(12, px(s, 2, 12));
        assertEquals(0, px(s, 3, 12));
        assertEquals(12, px(s, 4, 12));
        assertEquals(12, px(s, 3, 13));
        assertEquals(12, px(s, 7, 12));
        assertEquals(12, px(s, 8, 13));
        assertEquals(0, px(s, 8, 12));
    }

    @Test
    public void deltaListsFragmentsAndFastGlyph() {
        RdpSurface s = new RdpSurface(16, 16, 16, 16);
        orders(s, 5, concat(new int[][] {
            // POLYLINE from (0,1), pen 6: zero bits 0x64 (y0, x1, y2 absent), deltas: x +4 in the
            // two-byte form, y +3, x -4
            { 0x09, 0x16, 0x7F, 0, 0, 1, 0, 13, 0, 0, 6, 0, 0, 3, 5, 0x64, 0x80, 0x04, 0x03, 0x7C },
            // MULTI_OPAQUERECT colour 9, two rectangles: (8,8) 2x2, then left +4 with top, width
            // unchanged and height 1
            { 0x09, 0x12, 0xFF, 0x01, 0, 0, 8, 0, 16, 0, 8, 0, 9, 0, 0, 2, 7, 0, 0x06, 8, 8, 2, 2, 4, 1 },
            // CACHE_GLYPH rev 2: cache 1, one glyph: index 5 at (0,-1), 2x1, bits 11
            secondary(3, 0x0101, new int[] { 5, 0x00, 0x41, 0x02, 0x01, 0xC0, 0, 0, 0 }),
            // GLYPH_INDEX cache 1, colour 10, origin (0,15): glyph 5, glyph 5 after 3, those four
            // bytes stored as fragment 0, fragment 0 drawn 6 further on
            { 0x09, 0x1B, 0xD1, 0x03, 0x38, 1, 10, 0, 0, 0, 0, 0, 0, 16, 0, 16, 0, 0, 0, 15, 0,
              10, 5, 0, 5, 3, 0xFF, 0, 4, 0xFE, 0, 6 },
            // FAST_GLYPH cache 2, colour 11, at (6,12) with its glyph: index 7 at (0,-2), 1x2
            { 0x09, 0x18, 0xF7, 0x70, 2, 0, 0, 11, 0, 0, 0, 0, 0, 0, 16, 0, 16, 0, 6, 0, 12, 0,
              7, 7, 0x00, 0x42, 0x01, 0x02, 0x80, 0x80 }
        }));
        assertEquals(6, px(s, 3, 1));
        assertEquals(6, px(s, 4, 3));
        assertEquals(6, px(s, 1, 4));
        assertEquals(0, px(s, 0, 4));
        assertEquals(9, px(s, 9, 9));
        assertEquals(9, px(s, 13, 8));
        assertEquals(0, px(s, 12, 9));
        int[] row = { 10, 10, 0, 10, 10, 0, 0, 0, 0, 10, 10, 0, 10, 10, 0 };
        for (int x = 0; x < row.length; x++) assertEquals("x " + x, row[x], px(s, x, 14));
        assertEquals(11, px(s, 6, 10));
        assertEquals(11, px(s, 6, 11));
        assertEquals(0, px(s, 7, 10));
    }

    @Test
    public void bitmapAndPaletteUpdates() {
        RdpSurface s = new RdpSurface(16, 16, 16, 16);
        // one compressed rectangle (12,0)-(13,1) of a 4x2 bitmap: colour image of 8 pixels
        s.orders.bitmapUpdate(stream(new int[] { 1, 0, 12, 0, 0, 0, 13, 0, 1, 0, 4, 0, 2, 0, 8, 0, 0x01, 0x04, 9, 0,
            0x88, 1, 2, 3, 4, 5, 6, 7, 8 }));
        // and one raw rectangle at (0,0), 2x1 of a 4x1 bitmap
        s.orders.bitmapUpdate(stream(new int[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 4, 0, 1, 0, 8, 0, 0, 0, 4, 0,
            0x21, 0x22, 0x23, 0x24 }));
        assertEquals(5, px(s, 12, 0));
        assertEquals(6, px(s, 13, 0));
        assertEquals(0, px(s, 14, 0));
        assertEquals(1, px(s, 12, 1));
        assertEquals(0x21, px(s, 0, 0));
        assertEquals(0x22, px(s, 1, 0));
        assertEquals(0, px(s, 2, 0));
        s.orders.paletteUpdate(stream(new int[] { 0, 0, 2, 0, 0, 0, 1, 2, 3, 4, 5, 6 }));
        assertEquals(0xFF010203, s.colourMap[0]);
        assertEquals(0xFF040506, s.colourMap[1]);
        // a colour table after a palette update no longer replaces it
        orders(s, 1, secondary(1, 0, new int[] { 0, 1, 0, 9, 9, 9, 0 }));
        assertEquals(0xFF010203, s.colourMap[0]);
    }
}
