/*
 * The RDP session's screen: the desktop-sized frame buffer (one 8-bit palette index per pixel)
 * that bitmap updates and drawing orders paint into. Every drawing method clips to the current
 * clip rectangle (the order's bounds, always inside the desktop) and combines pattern, source and
 * screen pixels with the order's raster operation. The session's order state and caches live in
 * orders.
 */
package unnamed;

public final class RdpSurface extends BitmapDecoderBase {

    /** Drawing order state and caches of this session. */
    public final BitmapOrderHandler orders;

    // clip rectangle, right and bottom exclusive
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;

    // the last rectangle clipped by clip(), right and bottom exclusive
    private int left;
    private int top;
    private int right;
    private int bottom;

    public RdpSurface(int desktopWidth, int desktopHeight, int viewWidth, int viewHeight) {
        super(desktopWidth, desktopHeight, viewWidth, viewHeight);
        this.orders = new BitmapOrderHandler(this);
        setClip(0, 0, desktopWidth, desktopHeight);
    }

    /** Clips further drawing to the rectangle (right and bottom exclusive) within the desktop. */
    public final void setClip(int x1, int y1, int x2, int y2) {
        clipLeft = Math.max(0, x1);
        clipTop = Math.max(0, y1);
        clipRight = Math.min(mapWidth, x2);
        clipBottom = Math.min(mapHeight, y2);
    }

    /** Narrows the clip rectangle to its intersection with the given one. */
    public final void narrowClip(int x1, int y1, int x2, int y2) {
        setClip(Math.max(clipLeft, x1), Math.max(clipTop, y1), Math.min(clipRight, x2), Math.min(clipBottom, y2));
    }

    private boolean clip(int x, int y, int width, int height) {
        left = Math.max(x, clipLeft);
        top = Math.max(y, clipTop);
        right = Math.min(x + width, clipRight);
        bottom = Math.min(y + height, clipBottom);
        return left < right && top < bottom;
    }

    /**
     * Ternary raster operation on 8-bit values: bit i of rop is the result for pattern bit
     * (i >> 2), source bit (i >> 1 & 1) and destination bit (i & 1), so 0xCC copies the source,
     * 0xF0 the pattern and 0x55 inverts the screen.
     */
    public static int rop3(int rop, int pattern, int source, int dest) {
        switch (rop) {
            case 0xCC: return source & 0xFF;
            case 0xF0: return pattern & 0xFF;
            case 0xAA: return dest & 0xFF;
            default:
                break;
        }
        int result = 0;
        for (int i = 0; i < 8; i++) {
            if ((rop >> i & 1) != 0) {
                result |= ((i & 4) != 0 ? pattern : ~pattern) & ((i & 2) != 0 ? source : ~source) & ((i & 1) != 0 ? dest : ~dest);
            }
        }
        return result & 0xFF;
    }

    /** The ternary operation of a binary one (R2_BLACK 1 ... R2_WHITE 16; pen as pattern). */
    public static int rop2to3(int rop2) {
        int bits = (rop2 - 1) & 15;
        int rop = 0;
        for (int i = 0; i < 8; i++) {
            if ((bits >> ((i >> 2) << 1 | (i & 1)) & 1) != 0) rop |= 1 << i;
        }
        return rop;
    }

    /**
     * Fills a rectangle with a brush (64 palette indices, row by row, aligned at orgX/orgY) or,
     * without one, a solid colour, through the raster operation.
     */
    public final void patBlt(int x, int y, int width, int height, int rop, int[] brush, int colour, int orgX, int orgY) {
        if (!clip(x, y, width, height)) return;
        if (brush == null && (rop == 0xF0 || rop == 0x00 || rop == 0xFF)) {
            fill((byte) (rop == 0xF0 ? colour : rop), left, top, right - left, bottom - top);
            return;
        }
        for (int row = top; row < bottom; row++) {
            byte[] line = pixels[row];
            int brushRow = ((row - orgY) & 7) << 3;
            for (int column = left; column < right; column++) {
                int p = brush == null ? colour : brush[brushRow + ((column - orgX) & 7)];
                line[column] = (byte) rop3(rop, p, 0, line[column]);
            }
        }
        finishRect(left, top, right - left, bottom - top);
    }

    /**
     * Copies a block of source rows (a cached bitmap, or this screen's own pixels) with its
     * top-left at (sourceX, sourceY) to (x, y) through the raster operation; pixels outside the
     * source stay as they are. A screen-to-screen copy reads a copy of the block first, so
     * overlapping rectangles come out right.
     */
    public final void blit(byte[][] source, int sourceX, int sourceY, int x, int y, int width, int height, int rop, int[] brush, int colour, int orgX, int orgY) {
        if (!clip(x, y, width, height)) return;
        int dx = sourceX - x;
        int dy = sourceY - y;
        int w = right - left;
        if (source == pixels) {
            byte[][] block = new byte[bottom - top][];
            for (int row = top; row < bottom; row++) {
                int sy = row + dy;
                if (sy < 0 || sy >= mapHeight) continue;
                byte[] copy = new byte[w];
                for (int column = left; column < right; column++) {
                    int sx = column + dx;
                    if (sx >= 0 && sx < mapWidth) copy[column - left] = pixels[sy][sx];
                }
                block[row - top] = copy;
            }
            source = block;
            dx = -left;
            dy = -top;
        }
        for (int row = top; row < bottom; row++) {
            int sy = row + dy;
            if (sy < 0 || sy >= source.length || source[sy] == null) continue;
            byte[] from = source[sy];
            byte[] line = pixels[row];
            int brushRow = ((row - orgY) & 7) << 3;
            for (int column = left; column < right; column++) {
                int sx = column + dx;
                if (sx < 0 || sx >= from.length) continue;
                if (rop == 0xCC) {
                    line[column] = from[sx];
                } else {
                    int p = brush == null ? colour : brush[brushRow + ((column - orgX) & 7)];
                    line[column] = (byte) rop3(rop, p, from[sx], line[column]);
                }
            }
        }
        finishRect(left, top, right - left, bottom - top);
    }

    /** A one-pixel line from (x1, y1) up to but not including (x2, y2), as GDI's LineTo draws. */
    public final void line(int x1, int y1, int x2, int y2, int rop2, int colour) {
        int rop = rop2to3(rop2);
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int stepX = x1 < x2 ? 1 : -1;
        int stepY = y1 < y2 ? 1 : -1;
        int error = dx - dy;
        int x = x1;
        int y = y1;
        while (x != x2 || y != y2) {
            if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom) {
                pixels[y][x] = (byte) rop3(rop, colour, 0, pixels[y][x]);
            }
            int e2 = 2 * error;
            if (e2 > -dy) {
                error -= dy;
                x += stepX;
            }
            if (e2 < dx) {
                error += dx;
                y += stepY;
            }
        }
        if (clip(Math.min(x1, x2), Math.min(y1, y2), dx + 1, dy + 1)) finishRect(left, top, right - left, bottom - top);
    }

    /**
     * Paints the set bits of a 1-bit glyph (rows of (width + 7) / 8 bytes, most significant bit
     * leftmost) in the colour; clear bits leave the screen as it is.
     */
    public final void glyph(byte[] bits, int x, int y, int width, int height, int colour) {
        if (!clip(x, y, width, height)) return;
        int rowBytes = (width + 7) >> 3;
        byte c = (byte) colour;
        for (int row = top; row < bottom; row++) {
            byte[] line = pixels[row];
            int base = (row - y) * rowBytes;
            for (int column = left; column < right; column++) {
                int bit = column - x;
                if ((bits[base + (bit >> 3)] & (0x80 >> (bit & 7))) != 0) line[column] = c;
            }
        }
        finishRect(left, top, right - left, bottom - top);
    }
}
