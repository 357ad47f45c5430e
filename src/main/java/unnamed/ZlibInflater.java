/*
 * Opens an inflating stream over compressed zlib data.
 */
package unnamed;

import java.io.InputStream;

public final class ZlibInflater {
    public static InputStream create(InputStream source) {
        return new ZlibInputStream(source);
    }
}
