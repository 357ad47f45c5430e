/*
 * A pointer image with its hotspot: the pixel of the image that marks the pointer position.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Cursor {
    public final Image image;
    public final int width;
    public final int height;
    public final int hotX;
    public final int hotY;

    public Cursor(Image image, int hotX, int hotY) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.hotX = hotX;
        this.hotY = hotY;
    }

    /** From ARGB pixels, row by row; alpha 0 is transparent. */
    public Cursor(int[] argb, int width, int height, int hotX, int hotY) {
        this(Image.createRGBImage(argb, width, height, true), hotX, hotY);
    }
}
