/*
 * Key record on top of Pair: p and e go to the Pair constructor with the flag true, and modulus,
 * publicExponent, d, p1 and q1 are kept in this class's own fields.
 */
package unnamed;

public final class KeyParams extends Pair {

    public BigNumber modulus;
    public BigNumber publicExponent;
    public BigNumber privateExponent;
    public BigNumber primeP;
    public BigNumber primeQ;

    public KeyParams(BigNumber p, BigNumber q, BigNumber e, BigNumber modulus, BigNumber publicExponent, BigNumber d, BigNumber p1, BigNumber q1) {
        super(true, p, e);
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = d;
        this.primeP = p1;
        this.primeQ = q1;
    }
}
