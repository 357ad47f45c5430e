/*
 * Static pixel helpers. One averages four packed ARGB colours. The next two copy rectangular byte
 * blocks into rows of a 2D array, one from a flat row-major buffer and one from another 2D array,
 * with one System.arraycopy per row. The last scales the list icons.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Math operations on pixel data for image processing.
 */
public final class ImageUtil {

    /**
     * Average four colors.
     */
    public static int averageArgb(final int outerRight_color, final int outerLeft_color, final int innerRight_color, final int innerLeft_color) {
        // Each channel is summed over the four colours and divided by 4, truncating. For example,
        // reds 255, 0, 0 and 1 sum to 256 and give 64. Source alpha is ignored.
        final int r = ((outerRight_color >>> 16 & 255) + (outerLeft_color >>> 16 & 255) + (innerRight_color >>> 16 & 255) + (innerLeft_color >>> 16 & 255)) / 4;
        final int g = ((outerRight_color >>> 8 & 255) + (outerLeft_color >>> 8 & 255) + (innerRight_color >>> 8 & 255) + (innerLeft_color >>> 8 & 255)) / 4;
        final int b = ((outerRight_color & 255) + (outerLeft_color & 255) + (innerRight_color & 255) + (innerLeft_color & 255)) / 4;
        // Alpha is always 255, so the result is opaque; each channel is at most 255, so the
        // additions never carry into the next byte.
        return b + (g << 8) + (r << 16) + (255 << 24);
    }

    /**
     * Copy a region of a flat byte array into rows of a 2D byte array.
     *
     * @param row_col       Byte array to pull source data from.
     * @param sourceColumn  Index of first column of data.
     * @param sourceRow     Index of first row of data.
     * @param rowLength     Row length.
     * @param targetRow_col 2D byte array to target.
     * @param targetColumn  Index of first column to target.
     * @param targetRow     Index of first row to target.
     * @param width         Number of bytes to copy per row.
     * @param numRows       Number of rows to copy into.
     */
    public static void copyRegionToRows(final byte[] row_col, final int sourceColumn, final int sourceRow, final int rowLength, final byte[][] targetRow_col, final int targetColumn, final int targetRow, final int width, final int numRows) {
        for (int i = 0; i < numRows; ++i) {
            // The source offset is row-major: with rowLength 100, sourceColumn 5 and sourceRow 2,
            // row i = 1 starts at 5 + 3*100 = 305. A row outside either array makes arraycopy
            // throw after the earlier rows are already copied.
            System.arraycopy(row_col, sourceColumn + (sourceRow + i) * rowLength, targetRow_col[targetRow + i], targetColumn, width);
        }
    }

    /**
     * Copy a region of rows from one 2D byte array into another.
     *
     * @param sourceRow_col     2D byte array to pull source data from.
     * @param sourceColumnIndex Index of the first column of data.
     * @param sourceRowIndex    Index of the first row of data.
     * @param targetRow_col     2D byte array to target.
     * @param targetColumnIndex Index of the first column to target.
     * @param targetRowIndex    Index of the first row to target.
     * @param width             Number of bytes to copy per row.
     * @param numRows           Number of rows to copy.
     */
    public static void copyRowsToRegion(final byte[][] sourceRow_col, final int sourceColumnIndex, final int sourceRowIndex, final byte[][] targetRow_col, final int targetColumnIndex, final int targetRowIndex, final int width, final int numRows) {
        for (int i = 0; i < numRows; ++i) {
            // Each target row must exist and hold at least targetColumnIndex + width bytes, or
            // arraycopy throws with the earlier rows already written.
            System.arraycopy(sourceRow_col[sourceRowIndex + i], sourceColumnIndex, targetRow_col[targetRowIndex + i], targetColumnIndex, width);
        }
    }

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
