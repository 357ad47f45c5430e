/*
 * Keyed block cipher: init picks direction and key, processBlock transforms one block.
 */
package unnamed;

public interface BlockCipher {

    void init(boolean encrypting, byte[] key) throws IllegalArgumentException;

    int getBlockSize();

    int processBlock(byte[] in, int inOffset, byte[] out, int outOffset) throws IllegalArgumentException, IllegalStateException;
}
