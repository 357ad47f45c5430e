/*
 * Integer division rounded up on positive remainder: ceilDiv(7, 2) is 4.
 */
package unnamed;

public final class IntMath {

    public static int ceilDiv(int value, int divisor) {
        return value / divisor + (value % divisor > 0 ? 1 : 0);
    }
}
