/*
 * Key made of three BigInteger values, equal only when all three match position by position.
 */
package unnamed;

import java.math.BigInteger;

public final class ThreeTuple implements KeyData {
	public boolean equals(Object other) {
		if(!(other instanceof ThreeTuple)) {
		    return false;
		}

		ThreeTuple tuple = ((ThreeTuple)other);
		if(tuple.p.equals(this.p) && tuple.q.equals(this.q) && tuple.generator.equals(this.generator)) {
		    return true;
		}

		return false;
	}

	public int hashCode() {
		// XOR ignores order, so permuted tuples share a hash but still differ under equals; all
		// three values must be non-null.
		return this.p.hashCode() ^ this.q.hashCode() ^ this.generator.hashCode();
	}

	public ThreeTuple(BigInteger first, BigInteger second, BigInteger third) {
		super();
		this.generator = third;
		this.p = first;
		this.q = second;
	}

	public BigInteger generator;
	public BigInteger q;
	public BigInteger p;
}
