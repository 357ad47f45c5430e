/*
 * Marker for anything that can key a signer: key records, group parameters, or a key with its
 * random source.
 */
package unnamed;

public interface KeyData
{
}
