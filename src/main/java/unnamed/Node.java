/*
 * Base of the key records: remembers whether the key is the private half.
 */
package unnamed;

public class Node implements KeyData
{
    public boolean isPrivate;

    public Node(boolean isPrivate)
    {
        this.isPrivate = isPrivate;
    }
}
