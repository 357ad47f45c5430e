/*
 * A zlib stream that could not be inflated or deflated.
 */
package unnamed;

import java.io.IOException;

public final class ZlibException extends IOException {
    public ZlibException(String message) {
        super(message);
    }
}
