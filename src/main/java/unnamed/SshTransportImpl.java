/*
 * Adds no members to KeyCodec, which it extends as a final class.
 */
package unnamed;

public final class SshTransportImpl extends KeyCodec {
}
