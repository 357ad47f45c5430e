/*
 * A key over a discrete-log group: the private/public flag and the group's p, q and generator.
 * Without arguments it is a public key with no group yet.
 */
package unnamed;

public class KeyCodec extends Node
{
    public ThreeTuple params;

    public KeyCodec()
    {
        this(false, null);
    }

    public KeyCodec(boolean isPrivate, ThreeTuple params)
    {
        super(isPrivate);
        this.params = params;
    }
}
