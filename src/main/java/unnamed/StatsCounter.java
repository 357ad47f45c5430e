/*
 * Extends StatsBase with pending and sent counts, which reset clears along with the inherited
 * state.
 */
package unnamed;

public final class StatsCounter extends StatsBase
{
    public int pendingCount = 0;
    public int sentCount = 0;

    public final void reset()
    {
        super.reset();

        this.pendingCount = 0;
        this.sentCount = 0;
    }
}
