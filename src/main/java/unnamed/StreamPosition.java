/*
 * Holds an offset and an available count, both set back to zero by reset.
 */
package unnamed;

public final class StreamPosition {
  public int offset = 0;
  public int available = 0;

  public final void reset() {
    this.offset = 0;
    this.available = 0;
  }
}
