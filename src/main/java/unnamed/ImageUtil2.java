package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image scaling for the list icons.
 */
public final class ImageUtil2 {

    /**
     * Returns the image scaled (nearest pixel, alpha kept) to the given height, with the width
     * scaled in the same ratio; a height below 1 or equal to the image's gives the image itself.
     */
    public static Image scaleToHeight(Image source, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (height < 1 || height == sourceHeight) {
            return source;
        }
        int width = Math.max(1, sourceWidth * height / sourceHeight);
        int[] sourcePixels = new int[sourceWidth * sourceHeight];
        source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (y * sourceHeight / height) * sourceWidth;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = sourcePixels[row + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
