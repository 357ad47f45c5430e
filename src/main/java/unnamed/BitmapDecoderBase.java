/*
 * The remote screen's frame buffer, shared by VNC (BitmapDecoder) and RDP (RdpSurface).
 * API:
 *  - pixels[row][column]: mapHeight rows of mapWidth bytes, one 8-bit colour index per pixel.
 *  - colourMap: 256 ARGB values for those indices; starts as BGR233 (red bits 0-2, green 3-5,
 *    blue 6-7), and a server palette may replace it (assign the field; the next draw uses it).
 *  - Writing: fill, drawPixels (flat row-major bytes), copyRect (overlap safe), or write pixels
 *    directly and call finishRect. Each sets animating, which tells a painter that changes are
 *    waiting; draw clears it. No method checks bounds: callers check rectangles first.
 *  - The view: viewX/viewY is the map position of the screen's top-left corner (setOffset keeps
 *    it inside the map), zoom map pixels per screen pixel (setZoom; 2 averages 2x2 blocks),
 *    resize(screen width, screen height) for the canvas size; viewWidth()/viewHeight() give the
 *    visible size in map pixels. draw(Graphics) paints the view at the canvas' top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapDecoderBase {
    public byte[][] pixels;
    public int[] colourMap;
    public int mapWidth;
    public int mapHeight;
    public int viewX = 0;
    public int viewY = 0;
    public int zoom = 1;
    public boolean animating = false;

    /** Canvas size in screen pixels. */
    private int screenWidth;
    private int screenHeight;
    private int[] rgb;

    public BitmapDecoderBase(int mapWidth, int mapHeight, int screenWidth, int screenHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.pixels = new byte[mapHeight][mapWidth];
        this.colourMap = new int[256];
        for (int i = 0; i < 256; i++) {
            colourMap[i] = 0xff000000 | (((i & 7) * 255 / 7) << 16) | (((i >> 3 & 7) * 255 / 7) << 8) | ((i >> 6 & 3) * 255 / 3);
        }
        resize(screenWidth, screenHeight);
    }

    public final int viewWidth() {
        return screenWidth * zoom;
    }

    public final int viewHeight() {
        return screenHeight * zoom;
    }

    public void finishRect(int x, int y, int width, int height) {
        animating = true;
    }

    public final void fill(byte colour, int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            byte[] line = pixels[row];
            for (int column = x; column < x + width; column++) line[column] = colour;
        }
        finishRect(x, y, width, height);
    }

    public final void drawPixels(byte[] source, int x, int y, int width, int height) {
        ImageUtil.copyRegionToRows(source, 0, 0, width, pixels, x, y, width, height);
        finishRect(x, y, width, height);
    }

    public final void copyRect(int x, int y, int width, int height, int sourceX, int sourceY) {
        // Through a copy, so overlapping source and target rectangles come out right.
        byte[][] block = new byte[height][width];
        ImageUtil.copyRowsToRegion(pixels, sourceX, sourceY, block, 0, 0, width, height);
        ImageUtil.copyRowsToRegion(block, 0, 0, pixels, x, y, width, height);
        finishRect(x, y, width, height);
    }

    public final void setOffset(int x, int y) {
        if (x > mapWidth - viewWidth()) x = mapWidth - viewWidth();
        if (y > mapHeight - viewHeight()) y = mapHeight - viewHeight();
        viewX = x < 0 ? 0 : x;
        viewY = y < 0 ? 0 : y;
        animating = true;
    }

    public final void setZoom(int zoom, int x, int y) {
        this.zoom = zoom < 1 ? 1 : zoom;
        setOffset(x, y);
    }

    public final void resize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        setOffset(viewX, viewY);
    }

    public void draw(Graphics g) {
        animating = false;
        int w = screenWidth, h = screenHeight, z = zoom, vx = viewX, vy = viewY;
        if (w <= 0 || h <= 0) return;
        if (rgb == null || rgb.length != w * h) rgb = new int[w * h];
        int[] lut = new int[256];
        int[] map = colourMap;
        System.arraycopy(map, 0, lut, 0, Math.min(256, map.length));
        for (int sy = 0; sy < h; sy++) {
            int my = vy + sy * z;
            int out = sy * w;
            if (my + z > mapHeight) {
                for (int sx = 0; sx < w; sx++) rgb[out + sx] = 0xff000000;
                continue;
            }
            byte[] line = pixels[my];
            byte[] next = pixels[my + z - 1];
            for (int sx = 0; sx < w; sx++) {
                int mx = vx + sx * z;
                if (mx + z > mapWidth) rgb[out + sx] = 0xff000000;
                else if (z == 2) rgb[out + sx] = ImageUtil.averageArgb(lut[line[mx] & 255], lut[line[mx + 1] & 255], lut[next[mx] & 255], lut[next[mx + 1] & 255]);
                else rgb[out + sx] = lut[line[mx] & 255];
            }
        }
        // Through an Image rather than drawRGB: MicroEmulator's drawRGB ignores the Graphics'
        // translation, which would put the picture under the status bar.
        g.drawImage(Image.createRGBImage(rgb, w, h, false), 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
