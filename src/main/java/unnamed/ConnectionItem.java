/*
 * A KeyCodec created with true and a tuple, carrying a BigInteger.
 */
package unnamed;

import java.math.BigInteger;

public final class ConnectionItem extends KeyCodec {

    public BigInteger settings;

    public ConnectionItem(BigInteger settings, ThreeTuple tuple) {
        super(true, tuple);
        this.settings = settings;
    }

}
