/*
 * DES on single 8-byte blocks (ECB, no padding), for the RFB password challenge. The key is used
 * as given: VncConnection already reverses each key byte's bits as RFB requires.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher {
    private Cipher cipher;

    public final void setKey(byte[] key) {
        try {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        try {
            cipher.doFinal(in, inOffset, 8, out, outOffset);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
