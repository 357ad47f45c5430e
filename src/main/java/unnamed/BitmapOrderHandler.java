/*
 * Reads RDP drawing orders (MS-RDPEGDI) and bitmap, palette and pointer updates (MS-RDPBCGR)
 * and paints them on the session's RdpSurface. One instance per surface keeps what orders carry
 * over: the last primary order type, each type's last field values, the bounds, and the caches
 * (bitmaps, colour tables, glyphs, glyph fragments, brushes, pointers). Also holds the 8-bit
 * interleaved RLE bitmap decompressor.
 */
package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class BitmapOrderHandler {

    /*
     * Field encodings of the primary orders, indexed by order type, one character per field in
     * field-flag order: c coordinate (signed 16 bits, or a signed byte added to the last value
     * when TS_DELTA_COORDINATES is set), 1 byte, 2 unsigned 16 bits, s signed 16 bits, 3 colour,
     * 4 32 bits, 7 the seven BrushExtra bytes, v bytes counted by one byte, V counted by two.
     */
    private static final String[] FIELDS = new String[32];

    static {
        FIELDS[0] = "cccc1";                // DSTBLT
        FIELDS[1] = "cccc13311117";         // PATBLT
        FIELDS[2] = "cccc1cc";              // SCRBLT
        FIELDS[7] = "cccc2";                // DRAWNINEGRID
        FIELDS[8] = "cccc21V";              // MULTI_DRAWNINEGRID
        FIELDS[9] = "2cccc31113";           // LINETO
        FIELDS[10] = "cccc111";             // OPAQUERECT
        FIELDS[11] = "4cccc1";              // SAVEBITMAP
        FIELDS[13] = "2cccc1cc2";           // MEMBLT
        FIELDS[14] = "2cccc1cc33111172";    // MEM3BLT
        FIELDS[15] = "cccc11V";             // MULTI_DSTBLT
        FIELDS[16] = "cccc133111171V";      // MULTI_PATBLT
        FIELDS[17] = "cccc1cc1V";           // MULTI_SCRBLT
        FIELDS[18] = "cccc1111V";           // MULTI_OPAQUERECT
        FIELDS[19] = "1233ccccccccccv";     // FAST_INDEX
        FIELDS[20] = "cc1131v";             // POLYGON_SC
        FIELDS[21] = "cc1133111171v";       // POLYGON_CB
        FIELDS[22] = "cc1231v";             // POLYLINE
        FIELDS[24] = "1233ccccccccccv";     // FAST_GLYPH
        FIELDS[25] = "cccc113";             // ELLIPSE_SC
        FIELDS[26] = "cccc113311117";       // ELLIPSE_CB
        FIELDS[27] = "111133ssssssss11117ssv"; // GLYPH_INDEX
    }

    // hatch brushes HS_HORIZONTAL .. HS_DIAGCROSS, rows top to bottom, set bits in the fore colour
    private static final int[][] HATCHES = {
        { 0, 0, 0, 0xFF, 0, 0, 0, 0 },
        { 8, 8, 8, 8, 8, 8, 8, 8 },
        { 0x80, 0x40, 0x20, 0x10, 8, 4, 2, 1 },
        { 1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80 },
        { 8, 8, 8, 0xFF, 8, 8, 8, 8 },
        { 0x81, 0x42, 0x24, 0x18, 0x18, 0x24, 0x42, 0x81 }
    };

    private final RdpSurface surface;

    // primary order state
    private int orderType = 1;
    private final int[][] fields = new int[32][];
    private final byte[][] brushExtra = new byte[32][];
    private final byte[][] variableBytes = new byte[32][];
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;

    // caches
    private final Hashtable bitmaps = new Hashtable();
    private final Hashtable colourTables = new Hashtable();
    private final Hashtable glyphs = new Hashtable();
    private final byte[][] fragments = new byte[256][];
    private final Hashtable brushes = new Hashtable();
    private final Hashtable pointers = new Hashtable();
    private boolean paletteReceived = false;

    // pen position of the text being drawn
    private int textX;
    private int textY;

    public BitmapOrderHandler(RdpSurface surface) {
        this.surface = surface;
    }

    /** Draws count orders from the stream, stopping at end, on the session's surface. */
    public static void decode(BufferStream stream, int end, int count) {
        SessionState.sessionHandler.getSurface().orders.readOrders(stream, end, count);
    }

    // ---------------------------------------------------------------- stream helpers

    private static int u8(BufferStream s) {
        return s.readByte() & 0xFF;
    }

    private static int u16(BufferStream s) {
        int low = u8(s);
        return low | u8(s) << 8;
    }

    private static int s16(BufferStream s) {
        return (short) u16(s);
    }

    private static int u32(BufferStream s) {
        int low = u16(s);
        return low | u16(s) << 16;
    }

    private static byte[] bytes(BufferStream s, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) s.readByte();
        return b;
    }

    // TWO_BYTE_UNSIGNED_ENCODING: 7 bits, or 15 when the high bit of the first byte is set
    private static int twoByteUnsigned(BufferStream s) {
        int b = u8(s);
        return (b & 0x80) != 0 ? (b & 0x7F) << 8 | u8(s) : b;
    }

    // TWO_BYTE_SIGNED_ENCODING: continuation bit, sign bit, then 6 or 14 bits of magnitude
    private static int twoByteSigned(BufferStream s) {
        int b = u8(s);
        int value = (b & 0x80) != 0 ? (b & 0x3F) << 8 | u8(s) : b & 0x3F;
        return (b & 0x40) != 0 ? -value : value;
    }

    // FOUR_BYTE_UNSIGNED_ENCODING: the top two bits count the bytes that follow the first
    private static int fourByteUnsigned(BufferStream s) {
        int b = u8(s);
        int value = b & 0x3F;
        for (int i = b >> 6; i > 0; i--) value = value << 8 | u8(s);
        return value;
    }

    // ---------------------------------------------------------------- orders

    /** Reads up to count drawing orders, primary, secondary or alternate secondary. */
    public final void readOrders(BufferStream s, int end, int count) {
        for (int i = 0; i < count && s.position < end; i++) {
            int control = u8(s);
            boolean known;
            if ((control & 3) == 3) {
                known = secondary(s);
            } else if ((control & 3) == 2) {
                known = alternateSecondary(s, control >> 2);
            } else if ((control & 1) != 0) {
                known = primary(s, control);
            } else {
                known = false;
            }
            if (!known) {
                // the order's length is unknown, so the rest of the update cannot be read
                Log.write("RDP: unsupported order, control " + control + " type " + orderType);
                s.seek(end);
                return;
            }
        }
    }

    private boolean primary(BufferStream s, int control) {
        if ((control & 0x08) != 0) orderType = u8(s);
        String encoding = FIELDS[orderType & 31];
        if (orderType > 31 || encoding == null) return false;
        int n = encoding.length();
        // one field flag per field, in as many bytes as the fields need plus one bit;
        // TS_ZERO_FIELD_BYTE_BIT0 leaves out the last (zero) byte, BIT1 the last two
        int flagBytes = (n + 8) / 8 - (control >> 6 & 3);
        int present = 0;
        for (int i = 0; i < flagBytes; i++) present |= u8(s) << (8 * i);
        if ((control & 0x04) != 0) {
            if ((control & 0x20) == 0) readBounds(s);
            surface.setClip(boundLeft, boundTop, boundRight + 1, boundBottom + 1);
        } else {
            surface.setClip(0, 0, surface.mapWidth, surface.mapHeight);
        }
        boolean delta = (control & 0x10) != 0;
        int[] f = fields[orderType];
        if (f == null) f = fields[orderType] = new int[n];
        for (int i = 0; i < n; i++) {
            if ((present >> i & 1) == 0) continue;
            switch (encoding.charAt(i)) {
                case 'c': f[i] = delta ? f[i] + (byte) u8(s) : s16(s); break;
                case '1': f[i] = u8(s); break;
                case '2': f[i] = u16(s); break;
                case 's': f[i] = s16(s); break;
                case '3': f[i] = u16(s) | u8(s) << 16; break;
                case '4': f[i] = u32(s); break;
                case '7': brushExtra[orderType] = bytes(s, 7); break;
                case 'v': variableBytes[orderType] = bytes(s, u8(s)); break;
                default: variableBytes[orderType] = bytes(s, u16(s)); break;
            }
        }
        draw(orderType, f, variableBytes[orderType]);
        return true;
    }

    private void readBounds(BufferStream s) {
        int flags = u8(s);
        if ((flags & 0x01) != 0) boundLeft = s16(s);
        else if ((flags & 0x10) != 0) boundLeft += (byte) u8(s);
        if ((flags & 0x02) != 0) boundTop = s16(s);
        else if ((flags & 0x20) != 0) boundTop += (byte) u8(s);
        if ((flags & 0x04) != 0) boundRight = s16(s);
        else if ((flags & 0x40) != 0) boundRight += (byte) u8(s);
        if ((flags & 0x08) != 0) boundBottom = s16(s);
        else if ((flags & 0x80) != 0) boundBottom += (byte) u8(s);
    }

    private void draw(int type, int[] f, byte[] data) {
        switch (type) {
            case 0: // DSTBLT
                surface.patBlt(f[0], f[1], f[2], f[3], f[4], null, 0, 0, 0);
                break;
            case 1: // PATBLT
                surface.patBlt(f[0], f[1], f[2], f[3], f[4], brush(f[9], f[10], brushExtra[1], f[6], f[5]), f[6] & 0xFF, f[7], f[8]);
                break;
            case 2: // SCRBLT
                surface.blit(surface.pixels, f[5], f[6], f[0], f[1], f[2], f[3], f[4], null, 0, 0, 0);
                break;
            case 9: // LINETO
                surface.line(f[1], f[2], f[3], f[4], f[6], f[9] & 0xFF);
                break;
            case 10: // OPAQUERECT: in 8 bits the red byte is the palette index
                surface.patBlt(f[0], f[1], f[2], f[3], 0xF0, null, f[4], 0, 0);
                break;
            case 13: { // MEMBLT: the low byte of cacheId picks the cache, the high the colour table
                byte[][] bitmap = (byte[][]) bitmaps.get(new Integer((f[0] & 0xFF) << 16 | f[8]));
                if (bitmap != null) surface.blit(bitmap, f[6], f[7], f[1], f[2], f[3], f[4], f[5], null, 0, 0, 0);
                break;
            }
            case 14: { // MEM3BLT
                byte[][] bitmap = (byte[][]) bitmaps.get(new Integer((f[0] & 0xFF) << 16 | f[15]));
                if (bitmap != null) {
                    surface.blit(bitmap, f[6], f[7], f[1], f[2], f[3], f[4], f[5], brush(f[12], f[13], brushExtra[14], f[9], f[8]), f[9] & 0xFF, f[10], f[11]);
                }
                break;
            }
            case 15: case 16: case 17: case 18:
                multi(type, f, data);
                break;
            case 19: { // FAST_INDEX
                int[] op = opaqueRect(f);
                text(f[0], f[1] & 0xFF, f[1] >> 8, f[2] & 0xFF, f[3] & 0xFF, f[4], f[5], f[6], f[7], op[0], op[1], op[2], op[3],
                        f[12] == -32768 ? f[4] : f[12], f[13] == -32768 ? f[5] : f[13], data);
                break;
            }
            case 22: // POLYLINE
                polyline(f, data);
                break;
            case 24: // FAST_GLYPH
                fastGlyph(f, data);
                break;
            case 27: // GLYPH_INDEX: BackColor is the text colour, ForeColor the opaque rectangle's;
                // without an opaque rectangle, fOpRedundant makes the background rectangle opaque
                if (f[12] - f[10] <= 1 && f[3] != 0) {
                    text(f[0], f[1], f[2], f[4] & 0xFF, f[5] & 0xFF, f[6], f[7], f[8], f[9], f[6], f[7], f[8], f[9], f[19], f[20], data);
                } else {
                    text(f[0], f[1], f[2], f[4] & 0xFF, f[5] & 0xFF, f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[19], f[20], data);
                }
                break;
            default:
                // drawn by nothing here: nine grids, save bitmap, polygons and ellipses
                Log.write("RDP: primary order not drawn: " + type);
                break;
        }
    }

    /**
     * An 8x8 brush as 64 palette indices, or null for a solid brush. Pattern rows come bottom
     * row first (BrushHatch, then BrushExtra); their set bits take the back colour.
     */
    private int[] brush(int style, int hatch, byte[] extra, int fore, int back) {
        fore &= 0xFF;
        back &= 0xFF;
        if ((style & 0x80) != 0) {
            Object cached = brushes.get(new Integer(hatch));
            if (cached instanceof int[]) return (int[]) cached;
            if (cached instanceof byte[]) return monoBrush((byte[]) cached, fore, back);
            return null;
        }
        if (style == 2 && hatch < HATCHES.length) {
            int[] b = new int[64];
            for (int i = 0; i < 64; i++) b[i] = (HATCHES[hatch][i >> 3] & (0x80 >> (i & 7))) != 0 ? fore : back;
            return b;
        }
        if (style == 3) {
            byte[] rows = new byte[8];
            rows[0] = (byte) hatch;
            if (extra != null) System.arraycopy(extra, 0, rows, 1, 7);
            return monoBrush(rows, fore, back);
        }
        return null;
    }

    private static int[] monoBrush(byte[] rows, int fore, int back) {
        int[] b = new int[64];
        for (int i = 0; i < 64; i++) b[i] = (rows[7 - (i >> 3)] & (0x80 >> (i & 7))) != 0 ? back : fore;
        return b;
    }

    // one signed value of a DELTA_RECTS or DELTA_PTS list: 7 bits, or 15 when 0x80 is set
    private int deltaPos;

    private int delta(byte[] data) {
        int b = data[deltaPos++];
        int value = (b & 0x40) != 0 ? b | ~0x3F : b & 0x3F;
        if ((b & 0x80) != 0) value = value << 8 | data[deltaPos++] & 0xFF;
        return value;
    }

    private void multi(int type, int[] f, byte[] data) {
        int n = f[type == 15 ? 5 : type == 16 ? 12 : 7];
        if (data == null) return;
        int[] b = type == 16 ? brush(f[9], f[10], brushExtra[16], f[6], f[5]) : null;
        deltaPos = (n + 1) / 2;
        int x = 0, y = 0, w = 0, h = 0;
        for (int i = 0; i < n && deltaPos < data.length; i++) {
            int zero = (data[i / 2] << (4 * (i & 1))) & 0xF0;
            if ((zero & 0x80) == 0) x += delta(data);
            if ((zero & 0x40) == 0) y += delta(data);
            if ((zero & 0x20) == 0) w = delta(data);
            if ((zero & 0x10) == 0) h = delta(data);
            switch (type) {
                case 15: surface.patBlt(x, y, w, h, f[4], null, 0, 0, 0); break;
                case 16: surface.patBlt(x, y, w, h, f[4], b, f[6] & 0xFF, f[7], f[8]); break;
                case 17: surface.blit(surface.pixels, f[5] + x - f[0], f[6] + y - f[1], x, y, w, h, f[4], null, 0, 0, 0); break;
                default: surface.patBlt(x, y, w, h, 0xF0, null, f[4], 0, 0); break;
            }
        }
    }

    private void polyline(int[] f, byte[] data) {
        int n = f[5];
        if (data == null) return;
        deltaPos = (n + 3) / 4;
        int x = f[0], y = f[1];
        for (int i = 0; i < n && deltaPos < data.length; i++) {
            int zero = (data[i / 4] << (2 * (i & 3))) & 0xC0;
            int x2 = x, y2 = y;
            if ((zero & 0x80) == 0) x2 += delta(data);
            if ((zero & 0x40) == 0) y2 += delta(data);
            surface.line(x, y, x2, y2, f[2], f[4] & 0xFF);
            x = x2;
            y = y2;
        }
    }

    // FastIndex and FastGlyph give the opaque rectangle in short forms
    private static int[] opaqueRect(int[] f) {
        int l = f[8], t = f[9], r = f[10], b = f[11];
        if (b == -32768) {
            int which = t;
            t = (which & 4) != 0 ? f[5] : 0;
            b = (which & 1) != 0 ? f[7] : 0;
            r = (which & 2) != 0 ? f[6] : 0;
            l = (which & 8) != 0 ? f[4] : 0;
        }
        if (r == 0) r = f[6];
        return new int[] { l, t, r, b };
    }

    /**
     * Text from cached glyphs: the opaque rectangle (if any) in its colour, then each glyph's set
     * bits in the text colour, clipped to the background rectangle. Glyph entries are a cache
     * index, then (unless the advance is fixed) the distance from the last glyph; 0xFF stores the
     * preceding bytes as a fragment, 0xFE draws a stored fragment.
     */
    private void text(int cacheId, int flAccel, int charInc, int textColour, int opaqueColour,
            int bkLeft, int bkTop, int bkRight, int bkBottom, int opLeft, int opTop, int opRight, int opBottom,
            int x, int y, byte[] data) {
        if (opRight - opLeft > 1) surface.patBlt(opLeft, opTop, opRight - opLeft, opBottom - opTop, 0xF0, null, opaqueColour, 0, 0);
        if (bkRight - bkLeft > 1) surface.narrowClip(bkLeft, bkTop, bkRight, bkBottom);
        textX = x;
        textY = y;
        if (data != null) glyphRun(cacheId, flAccel, charInc, textColour, data, 0, data.length);
    }

    private void glyphRun(int cacheId, int flAccel, int charInc, int colour, byte[] data, int start, int end) {
        boolean deltas = charInc == 0 && (flAccel & 0x20) == 0;
        int i = start;
        while (i < end) {
            int b = data[i++] & 0xFF;
            if (b == 0xFF) { // ADD_FRAGMENT: index, size; the fragment is the bytes before it
                if (i + 1 < end) {
                    int size = data[i + 1] & 0xFF;
                    byte[] fragment = new byte[Math.min(size, i - 1 - start)];
                    System.arraycopy(data, i - 1 - fragment.length, fragment, 0, fragment.length);
                    fragments[data[i] & 0xFF] = fragment;
                }
                i += 2;
                continue;
            }
            int d = 0;
            int index = b;
            if (b == 0xFE) index = i < end ? data[i++] & 0xFF : 0;
            if (deltas && i < end) {
                d = data[i++] & 0xFF;
                if ((d & 0x80) != 0 && i + 1 < end) {
                    d = (short) (data[i] & 0xFF | data[i + 1] << 8);
                    i += 2;
                }
            }
            if ((flAccel & 0x04) != 0) textY += d;
            else textX += d;
            if (b == 0xFE) {
                byte[] fragment = fragments[index];
                if (fragment != null) glyphRun(cacheId, flAccel, charInc, colour, fragment, 0, fragment.length);
                continue;
            }
            Object[] glyph = (Object[]) glyphs.get(new Integer(cacheId << 16 | index));
            if (glyph == null) continue;
            int[] g = (int[]) glyph[0];
            surface.glyph((byte[]) glyph[1], textX + g[0], textY + g[1], g[2], g[3], colour);
            if ((flAccel & 0x20) != 0) {
                if ((flAccel & 0x04) != 0) textY += g[3];
                else textX += g[2];
            }
            if (charInc != 0) {
                if ((flAccel & 0x04) != 0) textY += charInc;
                else textX += charInc;
            }
        }
    }

    private void fastGlyph(int[] f, byte[] data) {
        if (data == null || data.length < 1) return;
        int index = data[0] & 0xFF;
        if (data.length > 1) {
            // the glyph itself follows: x, y signed, cx, cy unsigned, then its bits
            int[] g = new int[4];
            int at = 1;
            for (int k = 0; k < 4 && at < data.length; k++) {
                int b = data[at++] & 0xFF;
                boolean more = (b & 0x80) != 0;
                int value = k < 2 ? b & 0x3F : b & 0x7F;
                if (more && at < data.length) value = value << 8 | data[at++] & 0xFF;
                g[k] = k < 2 && (b & 0x40) != 0 ? -value : value;
            }
            byte[] bits = new byte[(g[2] + 7) / 8 * g[3]];
            System.arraycopy(data, at, bits, 0, Math.max(0, Math.min(bits.length, data.length - at)));
            glyphs.put(new Integer(f[0] << 16 | index), new Object[] { g, bits });
        }
        int[] op = opaqueRect(f);
        text(f[0], f[1] & 0xFF, f[1] >> 8, f[2] & 0xFF, f[3] & 0xFF, f[4], f[5], f[6], f[7], op[0], op[1], op[2], op[3],
                f[12] == -32768 ? f[4] : f[12], f[13] == -32768 ? f[5] : f[13], new byte[] { (byte) index, 0 });
    }

    // ---------------------------------------------------------------- secondary orders (caches)

    private boolean secondary(BufferStream s) {
        int length = s16(s); // short orders give a negative length
        int extraFlags = u16(s);
        int type = u8(s);
        int next = s.position + length + 7;
        switch (type) {
            case 0: // CACHE_BITMAP (uncompressed)
            case 2: { // CACHE_BITMAP_COMPRESSED
                int cacheId = u8(s);
                s.skip(1);
                int width = u8(s);
                int height = u8(s);
                int bpp = u8(s);
                int size = u16(s);
                int index = u16(s);
                boolean header = type == 2 && (extraFlags & 0x0400) == 0;
                cacheBitmap(s, cacheId, index, width, height, bpp, size, type == 2, header);
                break;
            }
            case 4: // CACHE_BITMAP_REV2 (uncompressed)
            case 5: { // CACHE_BITMAP_COMPRESSED_REV2
                int cacheId = extraFlags & 7;
                int bpp = new int[] { 0, 0, 0, 8, 16, 24, 32, 0 }[extraFlags >> 3 & 7];
                int flags = extraFlags >> 7;
                if ((flags & 0x02) != 0) s.skip(8); // persistent key
                int width = twoByteUnsigned(s);
                int height = (flags & 0x01) != 0 ? width : twoByteUnsigned(s);
                int size = fourByteUnsigned(s);
                int index = twoByteUnsigned(s);
                cacheBitmap(s, cacheId, index, width, height, bpp, size, type == 5, type == 5 && (flags & 0x08) == 0);
                break;
            }
            case 1: { // CACHE_COLOR_TABLE: blue, green, red, pad per entry
                int index = u8(s);
                int n = u16(s);
                int[] table = new int[256];
                for (int i = 0; i < n; i++) {
                    int blue = u8(s);
                    int green = u8(s);
                    int red = u8(s);
                    s.skip(1);
                    if (i < 256) table[i] = 0xFF000000 | red << 16 | green << 8 | blue;
                }
                colourTables.put(new Integer(index), table);
                // until a palette update comes, the colour table stands for the palette
                if (!paletteReceived) setPalette(table);
                break;
            }
            case 3: // CACHE_GLYPH
                cacheGlyphs(s, extraFlags);
                break;
            case 7: { // CACHE_BRUSH
                int index = u8(s);
                int format = u8(s);
                s.skip(3); // cx, cy, style
                int n = u8(s);
                byte[] data = bytes(s, n);
                if (format == 1 && n >= 8) {
                    brushes.put(new Integer(index), data);
                } else if (format == 3) {
                    int[] b = new int[64];
                    for (int i = 0; i < 64; i++) {
                        // 64 bytes bottom row first, or 16 bytes of 2-bit indices and 4 colours
                        int at = (7 - (i >> 3)) * 8 + (i & 7);
                        if (n >= 64) b[i] = data[at] & 0xFF;
                        else if (n >= 20) b[i] = data[16 + ((data[at >> 2] >> (6 - 2 * (at & 3))) & 3)] & 0xFF;
                    }
                    brushes.put(new Integer(index), b);
                }
                break;
            }
            default:
                Log.write("RDP: secondary order skipped: " + type);
                break;
        }
        s.seek(next);
        return true;
    }

    private void cacheBitmap(BufferStream s, int cacheId, int index, int width, int height, int bpp, int size, boolean compressed, boolean header) {
        if (header) {
            // TS_CD_HEADER: first row size, main body size, scan width, uncompressed size
            s.skip(2);
            int body = u16(s);
            s.skip(4);
            size = body;
        }
        byte[] data = bytes(s, size);
        byte[][] rows = bitmap(data, width, height, bpp, compressed);
        if (rows != null) bitmaps.put(new Integer(cacheId << 16 | index), rows);
    }

    /** Bitmap data (rows bottom up) as rows top down, or null when not 8 bits per pixel. */
    public static byte[][] bitmap(byte[] data, int width, int height, int bpp, boolean compressed) {
        if (bpp != 8 || width <= 0 || height <= 0) {
            Log.write("RDP: bitmap of " + bpp + " bits per pixel skipped");
            return null;
        }
        byte[][] rows = new byte[height][width];
        if (compressed) {
            byte[] flat = new byte[width * height];
            decompress(data, 0, data.length, flat, width);
            for (int r = 0; r < height; r++) System.arraycopy(flat, r * width, rows[height - 1 - r], 0, width);
        } else {
            int scan = data.length / height;
            for (int r = 0; r < height; r++) System.arraycopy(data, r * scan, rows[height - 1 - r], 0, Math.min(width, scan));
        }
        return rows;
    }

    private void cacheGlyphs(BufferStream s, int extraFlags) {
        if ((extraFlags >> 8) != 0) {
            // revision 2: cache id, flags and glyph count are packed in the extra flags
            int cacheId = extraFlags & 15;
            int n = extraFlags >> 8;
            for (int i = 0; i < n; i++) {
                int index = u8(s);
                int x = twoByteSigned(s);
                int y = twoByteSigned(s);
                int cx = twoByteUnsigned(s);
                int cy = twoByteUnsigned(s);
                putGlyph(s, cacheId, index, x, y, cx, cy);
            }
        } else {
            int cacheId = u8(s);
            int n = u8(s);
            for (int i = 0; i < n; i++) {
                int index = u16(s);
                int x = s16(s);
                int y = s16(s);
                int cx = u16(s);
                int cy = u16(s);
                putGlyph(s, cacheId, index, x, y, cx, cy);
            }
        }
    }

    private void putGlyph(BufferStream s, int cacheId, int index, int x, int y, int cx, int cy) {
        int size = (cx + 7) / 8 * cy;
        byte[] bits = bytes(s, size);
        s.skip(((size + 3) & ~3) - size);
        glyphs.put(new Integer(cacheId << 16 | index), new Object[] { new int[] { x, y, cx, cy }, bits });
    }

    // ---------------------------------------------------------------- alternate secondary orders

    private boolean alternateSecondary(BufferStream s, int type) {
        switch (type) {
            case 0x00: // SWITCH_SURFACE
                s.skip(2);
                return true;
            case 0x01: { // CREATE_OFFSCREEN_BITMAP
                int flags = u16(s);
                s.skip(4);
                if ((flags & 0x8000) != 0) s.skip(2 * u16(s));
                return true;
            }
            case 0x0B: // WINDOW
            case 0x0C: { // COMPDESK_FIRST: the size counts the header byte
                int size = u16(s);
                s.skip(size - 3);
                return true;
            }
            case 0x0D: // FRAME_MARKER
                s.skip(4);
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- updates

    /** TS_UPDATE_BITMAP_DATA after its updateType: rectangles of raw or compressed bitmap data. */
    public final void bitmapUpdate(BufferStream s) {
        int n = u16(s);
        surface.setClip(0, 0, surface.mapWidth, surface.mapHeight);
        for (int i = 0; i < n; i++) {
            int left = u16(s);
            int top = u16(s);
            int right = u16(s);
            int bottom = u16(s);
            int width = u16(s);
            int height = u16(s);
            int bpp = u16(s);
            int flags = u16(s);
            int size = u16(s);
            boolean compressed = (flags & 0x0001) != 0;
            if (compressed && (flags & 0x0400) == 0) {
                s.skip(2);
                int body = u16(s);
                s.skip(4);
                size = body;
            }
            byte[][] rows = bitmap(bytes(s, size), width, height, bpp, compressed);
            if (rows != null) surface.blit(rows, 0, 0, left, top, right - left + 1, bottom - top + 1, 0xCC, null, 0, 0, 0);
        }
    }

    /** TS_UPDATE_PALETTE_DATA after its updateType: pad, count, then red, green, blue each. */
    public final void paletteUpdate(BufferStream s) {
        s.skip(2);
        int n = u32(s);
        int[] map = new int[256];
        for (int i = 0; i < n; i++) {
            int red = u8(s);
            int green = u8(s);
            int blue = u8(s);
            if (i < 256) map[i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }
        paletteReceived = true;
        setPalette(map);
    }

    private void setPalette(int[] map) {
        surface.colourMap = map;
        surface.finishRect(0, 0, surface.mapWidth, surface.mapHeight);
    }

    /**
     * TS_COLORPOINTERATTRIBUTE: a 24-bit pointer with its AND mask, both bottom row first, rows
     * padded to two bytes. It becomes the canvas' cursor and is cached under its index.
     */
    public final void colourPointer(BufferStream s, MapCanvas canvas) {
        int index = u16(s);
        int hotX = u16(s);
        int hotY = u16(s);
        int width = u16(s);
        int height = u16(s);
        int andLength = u16(s);
        int xorLength = u16(s);
        byte[] xor = bytes(s, xorLength);
        byte[] and = bytes(s, andLength);
        int xorScan = (width * 3 + 1) & ~1;
        int andScan = ((width + 15) / 16) * 2;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = height - 1 - y;
            for (int x = 0; x < width; x++) {
                int at = row * xorScan + x * 3;
                int colour = at + 2 < xor.length ? (xor[at + 2] & 0xFF) << 16 | (xor[at + 1] & 0xFF) << 8 | xor[at] & 0xFF : 0;
                int m = row * andScan + (x >> 3);
                boolean transparent = m < and.length && (and[m] & (0x80 >> (x & 7))) != 0;
                // AND set with a colour inverts the screen: shown black
                argb[y * width + x] = transparent ? (colour == 0 ? 0 : 0xFF000000) : 0xFF000000 | colour;
            }
        }
        if (canvas == null) return;
        canvas.setCursorData(argb, hotX, hotY, width, height);
        pointers.put(new Integer(index), canvas.getCursor());
        surface.animating = true;
    }

    /** TS_CACHEDPOINTERATTRIBUTE: shows the pointer cached under the index. */
    public final void cachedPointer(BufferStream s, MapCanvas canvas) {
        Cursor c = (Cursor) pointers.get(new Integer(u16(s)));
        if (canvas != null && c != null) {
            canvas.setCursor(c);
            surface.animating = true;
        }
    }

    /** The server hides its pointer; the phone still needs one, so the default comes back. */
    public final void defaultPointer(MapCanvas canvas) {
        try {
            if (canvas != null) canvas.setCursor(new Cursor(Image.createImage("/img/pointer.png"), 0, 0));
            surface.animating = true;
        } catch (Exception e) {
            Log.log(e);
        }
    }

    // ---------------------------------------------------------------- interleaved RLE

    /**
     * Decompresses 8-bit interleaved RLE (MS-RDPBCGR 2.2.9.1.1.3.1.2.4) from in[pos..end) into
     * out, rows of width pixels in the order they are sent (bottom row first). Background runs
     * repeat the pixel above (black on the first row), foreground runs XOR it with the
     * foreground colour (the colour itself on the first row); two background runs in a row
     * start the second with one foreground pixel.
     */
    public static void decompress(byte[] in, int pos, int end, byte[] out, int width) {
        int dest = 0;
        int fg = 0xFF;
        boolean firstLine = true;
        boolean insertFg = false;
        while (pos < end && dest < out.length) {
            if (firstLine && dest >= width) {
                firstLine = false;
                insertFg = false;
            }
            int header = in[pos++] & 0xFF;
            int code;
            int run;
            if ((header & 0xC0) != 0xC0) { // regular: 3-bit code, 5-bit length
                code = header >> 5;
                run = header & 0x1F;
                if (code == 2) run = run == 0 ? (in[pos++] & 0xFF) + 1 : run * 8;
                else if (run == 0) run = (in[pos++] & 0xFF) + 32;
            } else if ((header & 0xF0) == 0xF0) { // mega-mega (16-bit length) and special codes
                code = header;
                run = 0;
                if (code < 0xF9) {
                    run = (in[pos] & 0xFF) | (in[pos + 1] & 0xFF) << 8;
                    pos += 2;
                }
            } else { // lite: 4-bit code, 4-bit length
                code = header >> 4;
                run = header & 0x0F;
                if (code == 0xD) run = run == 0 ? (in[pos++] & 0xFF) + 1 : run * 8;
                else if (run == 0) run = (in[pos++] & 0xFF) + 16;
            }
            if (code == 0 || code == 0xF0) { // background run
                if (insertFg && run > 0 && dest < out.length) {
                    out[dest] = (byte) (firstLine ? fg : out[dest - width] ^ fg);
                    dest++;
                    run--;
                }
                for (; run > 0 && dest < out.length; run--, dest++) out[dest] = firstLine ? 0 : out[dest - width];
                insertFg = true;
                continue;
            }
            insertFg = false;
            switch (code) {
                case 0xC: case 0xF6: // set foreground, then foreground run
                    fg = in[pos++] & 0xFF;
                    // fall through
                case 1: case 0xF1: // foreground run
                    for (; run > 0 && dest < out.length; run--, dest++) out[dest] = (byte) (firstLine ? fg : out[dest - width] ^ fg);
                    break;
                case 0xE: case 0xF8: { // dithered run: run pairs of two colours
                    byte a = in[pos++];
                    byte b = in[pos++];
                    for (; run > 0 && dest + 1 < out.length; run--) {
                        out[dest++] = a;
                        out[dest++] = b;
                    }
                    break;
                }
                case 3: case 0xF3: { // colour run
                    byte c = in[pos++];
                    for (; run > 0 && dest < out.length; run--) out[dest++] = c;
                    break;
                }
                case 0xD: case 0xF7: // set foreground, then foreground/background image
                    fg = in[pos++] & 0xFF;
                    // fall through
                case 2: case 0xF2: // foreground/background image: one mask byte per 8 pixels
                    while (run > 0 && pos < end) {
                        int n = Math.min(8, run);
                        dest = fgBg(out, dest, width, in[pos++], n, fg, firstLine);
                        run -= n;
                    }
                    break;
                case 4: case 0xF4: // colour image: run literal pixels
                    for (; run > 0 && dest < out.length && pos < end; run--) out[dest++] = in[pos++];
                    break;
                case 0xF9: // special foreground/background 1
                    dest = fgBg(out, dest, width, 0x03, 8, fg, firstLine);
                    break;
                case 0xFA: // special foreground/background 2
                    dest = fgBg(out, dest, width, 0x05, 8, fg, firstLine);
                    break;
                case 0xFD: // white pixel
                    out[dest++] = (byte) 0xFF;
                    break;
                case 0xFE: // black pixel
                    out[dest++] = 0;
                    break;
                default:
                    Log.write("RDP: bad bitmap code " + header);
                    return;
            }
        }
    }

    // pixels for the low n bits of mask, lowest bit first: set bits foreground, clear background
    private static int fgBg(byte[] out, int dest, int width, int mask, int n, int fg, boolean firstLine) {
        for (int bit = 0; bit < n && dest < out.length; bit++, dest++) {
            int above = firstLine ? 0 : out[dest - width];
            out[dest] = (byte) ((mask >> bit & 1) != 0 ? above ^ fg : above);
        }
        return dest;
    }
}
