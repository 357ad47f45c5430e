/*
 * Standard RDP security (MS-RDPBCGR 5.3) for the one live session: the server's RSA key encrypts
 * the client random, both randoms give the session keys (5.3.5.1), RC4 encrypts each direction
 * with its own key, updated after every 4096 packets (5.3.7), and each encrypted PDU carries a MAC
 * (5.3.6.1, salted with the encryption count in the salted form). With ENCRYPTION_METHOD_NONE the
 * layer stays off. MD5, SHA-1, RC4 and the RSA arithmetic come from the JDK.
 */
package unnamed;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityLayer
{
    public static final int METHOD_NONE = 0;
    public static final int METHOD_40BIT = 1;
    public static final int METHOD_128BIT = 2;
    public static final int METHOD_56BIT = 8;

    private static final byte[] PAD1 = fill(40, 0x36);
    private static final byte[] PAD2 = fill(48, 0x5c);

    /** True once session keys are in use. */
    public static boolean enabled = false;
    public static int method = METHOD_NONE;
    /** Whether the client salts its MACs: set once the server is seen salting its own. */
    public static boolean salted = false;
    public static byte[] macKey;
    public static byte[] encryptKey;
    public static byte[] decryptKey;
    private static byte[] initialEncryptKey;
    private static byte[] initialDecryptKey;
    private static Cipher encryptCipher;
    private static Cipher decryptCipher;
    /** Packets encrypted and decrypted so far (the MAC salt and the key update clock). */
    public static PacketCounters sent = new PacketCounters();
    public static PacketCounters received = new PacketCounters();

    private static byte[] fill(int n, int v)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) v;
        }
        return b;
    }

    public static void reset()
    {
        enabled = false;
        method = METHOD_NONE;
        salted = false;
        encryptCipher = null;
        decryptCipher = null;
        sent.reset();
        received.reset();
    }

    public static byte[] newClientRandom()
    {
        byte[] r = new byte[32];
        new SecureRandom().nextBytes(r);
        return r;
    }

    /**
     * RSA-encrypts the client random (5.3.4.1): the little-endian random and key are read as
     * numbers, and the result is written little-endian into size bytes (the modulus length plus 8
     * bytes of zero padding).
     */
    public static byte[] encryptRandom(byte[] random, byte[] modulusLE, byte[] exponentLE, int size)
    {
        BigInteger m = new BigInteger(1, reverse(random, random.length));
        BigInteger n = new BigInteger(1, reverse(modulusLE, modulusLE.length));
        BigInteger e = new BigInteger(1, reverse(exponentLE, exponentLE.length));
        byte[] c = m.modPow(e, n).toByteArray();
        byte[] out = new byte[size];
        // toByteArray is big-endian and may carry a leading sign byte
        for (int i = 0; i < c.length && i < size; i++) {
            out[i] = c[c.length - 1 - i];
        }
        return out;
    }

    /** The first len bytes of b in reverse order. */
    public static byte[] reverse(byte[] b, int len)
    {
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            r[i] = b[len - 1 - i];
        }
        return r;
    }

    /** Turns the layer on with the keys made from the two randoms for the server's method. */
    public static void start(byte[] clientRandom, byte[] serverRandom, int encryptionMethod) throws java.io.IOException
    {
        byte[][] keys = makeKeys(clientRandom, serverRandom, encryptionMethod);
        method = encryptionMethod;
        macKey = keys[0];
        encryptKey = keys[1];
        decryptKey = keys[2];
        initialEncryptKey = keys[1];
        initialDecryptKey = keys[2];
        encryptCipher = rc4(encryptKey);
        decryptCipher = rc4(decryptKey);
        sent.reset();
        received.reset();
        enabled = true;
    }

    /**
     * The client's MAC key, encryption key and decryption key (5.3.5.1); 8 bytes each for the 40
     * and 56-bit methods (salted with 0xD1269E or 0xD1), 16 bytes for 128 bits.
     */
    public static byte[][] makeKeys(byte[] clientRandom, byte[] serverRandom, int encryptionMethod)
    {
        byte[] preMaster = new byte[48];
        System.arraycopy(clientRandom, 0, preMaster, 0, 24);
        System.arraycopy(serverRandom, 0, preMaster, 24, 24);
        byte[] master = hash48(preMaster, clientRandom, serverRandom, 'A');
        byte[] blob = hash48(master, clientRandom, serverRandom, 'X');
        byte[] mac = new byte[16];
        System.arraycopy(blob, 0, mac, 0, 16);
        byte[] decrypt = finalHash(blob, 16, clientRandom, serverRandom);
        byte[] encrypt = finalHash(blob, 32, clientRandom, serverRandom);
        if (encryptionMethod == METHOD_128BIT) {
            return new byte[][] { mac, encrypt, decrypt };
        }
        return new byte[][] { salt(mac, encryptionMethod), salt(encrypt, encryptionMethod), salt(decrypt, encryptionMethod) };
    }

    /** The first 8 bytes of key with the 40 or 56-bit salt over their start. */
    private static byte[] salt(byte[] key, int encryptionMethod)
    {
        byte[] k = new byte[8];
        System.arraycopy(key, 0, k, 0, 8);
        k[0] = (byte) 0xd1;
        if (encryptionMethod != METHOD_56BIT) {
            k[1] = (byte) 0x26;
            k[2] = (byte) 0x9e;
        }
        return k;
    }

    /** SaltedHash(S, I) for I = c, cc, ccc (c = 'A' or 'X'), joined: 48 bytes. */
    private static byte[] hash48(byte[] s, byte[] clientRandom, byte[] serverRandom, char c)
    {
        byte[] out = new byte[48];
        for (int i = 0; i < 3; i++) {
            byte[] salt = fill(i + 1, c + i);
            byte[] sha = digest("SHA-1", new byte[][] { salt, s, clientRandom, serverRandom });
            byte[] md5 = digest("MD5", new byte[][] { s, sha });
            System.arraycopy(md5, 0, out, i * 16, 16);
        }
        return out;
    }

    private static byte[] finalHash(byte[] blob, int off, byte[] clientRandom, byte[] serverRandom)
    {
        byte[] k = new byte[16];
        System.arraycopy(blob, off, k, 0, 16);
        return digest("MD5", new byte[][] { k, clientRandom, serverRandom });
    }

    public static byte[] digest(String algorithm, byte[][] parts)
    {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (int i = 0; i < parts.length; i++) {
                md.update(parts[i]);
            }
            return md.digest();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static Cipher rc4(byte[] key) throws java.io.IOException
    {
        try {
            Cipher c = Cipher.getInstance("ARCFOUR");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return c;
        } catch (Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }

    /**
     * The 8-byte MAC of len bytes of data at off (5.3.6.1); salted (5.3.6.1.1) adds the count of
     * packets encrypted before this one.
     */
    public static byte[] sign(byte[] key, byte[] data, int off, int len, boolean salted, int count)
    {
        byte[] part = new byte[len];
        System.arraycopy(data, off, part, 0, len);
        byte[] length = new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) };
        byte[] sha;
        if (salted) {
            byte[] c = new byte[] { (byte) count, (byte) (count >> 8), (byte) (count >> 16), (byte) (count >> 24) };
            sha = digest("SHA-1", new byte[][] { key, PAD1, length, part, c });
        } else {
            sha = digest("SHA-1", new byte[][] { key, PAD1, length, part });
        }
        byte[] md5 = digest("MD5", new byte[][] { key, PAD2, sha });
        byte[] mac = new byte[8];
        System.arraycopy(md5, 0, mac, 0, 8);
        return mac;
    }

    /**
     * Signs len bytes at off, writes the MAC into the 8 bytes before off and encrypts the data in
     * place with the client's key.
     */
    public static void encrypt(byte[] data, int off, int len) throws java.io.IOException
    {
        byte[] mac = sign(macKey, data, off, len, salted, sent.sequence);
        System.arraycopy(mac, 0, data, off - 8, 8);
        if (sent.sequence > 0 && sent.sequence % 4096 == 0) {
            encryptKey = updateKey(initialEncryptKey, encryptKey, method);
            encryptCipher = rc4(encryptKey);
        }
        try {
            encryptCipher.update(data, off, len, data, off);
        } catch (Exception e) {
            throw new java.io.IOException(e.toString());
        }
        sent.sequence++;
        sent.length += len;
    }

    /** Decrypts a received PDU's data in place with the server's key. */
    public static void decrypt(byte[] data) throws ProtocolException
    {
        decrypt(data, 0, data.length);
    }

    public static void decrypt(byte[] data, int off, int len) throws ProtocolException
    {
        try {
            if (received.sequence > 0 && received.sequence % 4096 == 0) {
                decryptKey = updateKey(initialDecryptKey, decryptKey, method);
                decryptCipher = rc4(decryptKey);
            }
            decryptCipher.update(data, off, len, data, off);
        } catch (Exception e) {
            throw new ProtocolException(e.toString());
        }
        received.sequence++;
        received.length += len;
    }

    /** The next key after 4096 packets (5.3.7). */
    public static byte[] updateKey(byte[] initialKey, byte[] currentKey, int encryptionMethod) throws java.io.IOException
    {
        byte[] sha = digest("SHA-1", new byte[][] { initialKey, PAD1, currentKey });
        byte[] md5 = digest("MD5", new byte[][] { initialKey, PAD2, sha });
        byte[] temp = new byte[initialKey.length];
        System.arraycopy(md5, 0, temp, 0, temp.length);
        byte[] next = new byte[temp.length];
        try {
            rc4(temp).update(temp, 0, temp.length, next, 0);
        } catch (Exception e) {
            throw new java.io.IOException(e.toString());
        }
        if (encryptionMethod != METHOD_128BIT) {
            next = salt(next, encryptionMethod);
        }
        return next;
    }

    /**
     * The licensing MAC salt key and licence encryption key (MS-RDPELE 5.1.2): the master secret as
     * for the session keys, the key blob with the randoms the other way round.
     */
    public static byte[][] makeLicenceKeys(byte[] preMaster, byte[] clientRandom, byte[] serverRandom)
    {
        byte[] master = hash48(preMaster, clientRandom, serverRandom, 'A');
        byte[] blob = hash48(master, serverRandom, clientRandom, 'A');
        byte[] mac = new byte[16];
        System.arraycopy(blob, 0, mac, 0, 16);
        return new byte[][] { mac, finalHash(blob, 16, clientRandom, serverRandom) };
    }

    /** The 16-byte licensing MAC of data (MS-RDPELE 5.1.6). */
    public static byte[] licenceMac(byte[] key, byte[] data)
    {
        int len = data.length;
        byte[] length = new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) };
        byte[] sha = digest("SHA-1", new byte[][] { key, PAD1, length, data });
        return digest("MD5", new byte[][] { key, PAD2, sha });
    }

    /** RC4 with a fresh key over the whole array, in place. */
    public static void rc4Apply(byte[] key, byte[] data) throws java.io.IOException
    {
        try {
            rc4(key).update(data, 0, data.length, data, 0);
        } catch (Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }
}
