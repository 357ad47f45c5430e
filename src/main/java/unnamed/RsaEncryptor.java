/*
 * Holds a key and a random source, both set by setKey, and turns a byte message into a pair of
 * numbers over the key's group p, q and generator. The pair has the shape of a DSA signature: u =
 * g^r mod p mod q and v = r^-1 (m + x·u) mod q, where x is the settings value of the
 * ConnectionItem key.
 */
package unnamed;

public final class RsaEncryptor {

    public KeyCodec key;
    public CacheData cipher;

    public final void setKey(boolean animate, KeyData key) {
        if (animate) {
            if (key instanceof LazyCache) {
                LazyCache lazy = (LazyCache) key;
                this.cipher = lazy.getCache();
                this.key = (ConnectionItem) lazy.provider;
            } else {
                this.cipher = new CacheData();
                this.key = (ConnectionItem) key;
            }
        } else {
            this.key = (SshTransportImpl) key;
        }
    }

    public final BigNumber[] encrypt(byte[] plaintext) {
        final BigNumber m = new BigNumber(1, plaintext);
        ThreeTuple params = this.key.params;
        final int k = params.q.bitLength();

        // random value below q
        BigNumber r;
        // Draws k-bit values, where k is the bit length of q, until one falls below q. Because q
        // has exactly k bits, each try succeeds more than half the time.
        do {
            r = new BigNumber(k, this.cipher);
        } while (r.compareTo(params.q) >= 0);

        final BigNumber u = params.generator.modPow(r, params.p).mod(params.q);
        final BigNumber rm = r.modInverse(params.q);
        final BigNumber v = rm.multiply(m.add(((ConnectionItem) this.key).settings.multiply(u))).mod(params.q);

        BigNumber[] ret = new BigNumber[2];
        (ret)[0] = u;
        (ret)[1] = v;

        return ret;
    }
}
