/*
 * Node holding two BigInteger values and passing its binary flag to Node.
 */
package unnamed;

import java.math.BigInteger;

public class Pair extends Node {

    public BigInteger first;
    public BigInteger second;

    public Pair(boolean dataIsBinary, BigInteger nameRecord, BigInteger metaRecord) {
        super(dataIsBinary);
        this.first = nameRecord;
        this.second = metaRecord;
    }

}
