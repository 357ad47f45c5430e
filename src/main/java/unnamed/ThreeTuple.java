/*
 * Key made of three SettingsRecord values, equal only when all three match position by position.
 */
package unnamed;

public final class ThreeTuple implements KeyData {
	public boolean equals(Object other) {
		if(!(other instanceof ThreeTuple)) {
		    return false;
		}

		ThreeTuple tuple = ((ThreeTuple)other);
		if(tuple.value1.equals(this.value1) && tuple.value2.equals(this.value2) && tuple.value3.equals(this.value3)) {
		    return true;
		}

		return false;
	}

	public int hashCode() {
		// XOR ignores order, so permuted tuples share a hash but still differ under equals; all
		// three values must be non-null.
		return this.value1.hashCode() ^ this.value2.hashCode() ^ this.value3.hashCode();
	}

	public ThreeTuple(SettingsRecord first, SettingsRecord second, SettingsRecord third) {
		super();
		this.value3 = third;
		this.value1 = first;
		this.value2 = second;
	}

	public SettingsRecord value3;
	public SettingsRecord value2;
	public SettingsRecord value1;
}
