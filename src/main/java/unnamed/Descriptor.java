/*
 * Abstract base whose subclasses supply a size and a name.
 */
package unnamed;

public abstract class Descriptor {

  public abstract int getSize();

  public abstract String getName();
}
