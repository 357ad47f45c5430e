/*
 * Key record on top of Pair: p and e go to the Pair constructor with the flag true, and modulus,
 * publicExponent, d, p1 and q1 are kept in this class's own fields.
 */
package unnamed;

import java.math.BigInteger;

public final class KeyParams extends Pair {

    public BigInteger modulus;
    public BigInteger publicExponent;
    public BigInteger privateExponent;
    public BigInteger primeP;
    public BigInteger primeQ;

    public KeyParams(BigInteger p, BigInteger q, BigInteger e, BigInteger modulus, BigInteger publicExponent, BigInteger d, BigInteger p1, BigInteger q1) {
        super(true, p, e);
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = d;
        this.primeP = p1;
        this.primeQ = q1;
    }
}
