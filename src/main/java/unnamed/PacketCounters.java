/*
 * Holds five public packet counters that callers read and write directly, and reset() puts each
 * back to its starting value of zero.
 */
package unnamed;

public final class PacketCounters {
    public int sequence = 0;
    public int offset = 0;
    public int length = 0;
    public int flags = 0;
    public byte type = 0;

    // Constructor - has no options.
    public PacketCounters() {
    }

    // Reset all counters.
    public final void reset() {
        sequence = 0;
        offset = 0;
        length = 0;
        flags = 0;
        type = 0;
    }
}
