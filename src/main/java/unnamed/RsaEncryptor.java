/*
 * Holds a key and a random source, both set by setKey, and turns a byte message into a pair of
 * numbers over the key's group p, q and generator. The pair has the shape of a DSA signature: u =
 * g^r mod p mod q and v = r^-1 (m + x·u) mod q, where x is the settings value of the
 * ConnectionItem key.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class RsaEncryptor {

    public KeyCodec key;
    public SecureRandom cipher;

    public final void setKey(boolean animate, KeyData key) {
        if (animate) {
            if (key instanceof LazyCache) {
                LazyCache lazy = (LazyCache) key;
                this.cipher = lazy.getCache();
                this.key = (ConnectionItem) lazy.provider;
            } else {
                this.cipher = new SecureRandom();
                this.key = (ConnectionItem) key;
            }
        } else {
            this.key = (SshTransportImpl) key;
        }
    }

    public final BigInteger[] encrypt(byte[] plaintext) {
        final BigInteger m = new BigInteger(1, plaintext);
        ThreeTuple params = this.key.params;
        final int k = params.q.bitLength();

        // random value below q
        BigInteger r;
        // Draws k-bit values, where k is the bit length of q, until one falls below q. Because q
        // has exactly k bits, each try succeeds more than half the time.
        do {
            r = new BigInteger(k, this.cipher);
        } while (r.compareTo(params.q) >= 0);

        final BigInteger u = params.generator.modPow(r, params.p).mod(params.q);
        final BigInteger rm = r.modInverse(params.q);
        final BigInteger v = rm.multiply(m.add(((ConnectionItem) this.key).settings.multiply(u))).mod(params.q);

        BigInteger[] ret = new BigInteger[2];
        (ret)[0] = u;
        (ret)[1] = v;

        return ret;
    }
}
