/*
 * A KeyCodec created with true and a tuple, carrying a BigNumber.
 */
package unnamed;

public final class ConnectionItem extends KeyCodec {

    public BigNumber settings;

    public ConnectionItem(BigNumber settings, ThreeTuple tuple) {
        super(true, tuple);
        this.settings = settings;
    }

}
