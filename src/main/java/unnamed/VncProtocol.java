/*
 * The SSH-2 transport the tunnel uses (NetConnection.newProtocol): Diffie-Hellman group 1 key
 * exchange, ssh-rsa and ssh-dss host key signatures, aes128-cbc or 3des-cbc in CBC mode over a
 * BlockCipher, and hmac-sha1. Keys are taken into use when PacketSink stores them in the fields of
 * SshTransport: a cipher or MAC key stays off while its field is null.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class VncProtocol extends SshTransport
{
    /**
     * One block of a JDK cipher in ECB mode ("AES", "DESede" or "DES"); the callers chain the
     * blocks themselves.
     */
    public static final class JdkBlockCipher implements BlockCipher
    {
        private String algorithm;
        private Cipher cipher;

        public JdkBlockCipher(String algorithm)
        {
            this.algorithm = algorithm;
        }

        public void init(boolean encrypting, byte[] key) throws IllegalArgumentException
        {
            try
            {
                cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
                cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
            }
            catch(Exception e)
            {
                throw new IllegalArgumentException(e.toString());
            }
        }

        public int getBlockSize()
        {
            return cipher.getBlockSize();
        }

        public int processBlock(byte[] in, int inOffset, byte[] out, int outOffset) throws IllegalArgumentException, IllegalStateException
        {
            try
            {
                return cipher.update(in, inOffset, getBlockSize(), out, outOffset);
            }
            catch(Exception e)
            {
                throw new IllegalStateException(e.toString());
            }
        }
    }

    /** Oakley group 2 (RFC 2409), the group of diffie-hellman-group1-sha1. */
    public static final BigInteger GROUP1_PRIME = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
        + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    private static final byte[] SHA1_DIGEST_INFO = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

    /** The exchange hash H and the server's signature over it, from the KEXDH reply. */
    public byte[] exchangeHash;
    public byte[] signature;

    private SecureRandom random = new SecureRandom();
    private BigInteger privateExponent;
    private byte[] publicValue;

    private BlockCipher encryptCipher, decryptCipher;
    private byte[] encryptKeyInUse, decryptKeyInUse, encryptChain, decryptChain;
    private Mac sendMac, receiveMac;
    private byte[] sendMacKeyInUse, receiveMacKeyInUse;

    public final void fillRandom(byte[] data)
    {
        random.nextBytes(data);
    }

    /**
     * Starts a key exchange: a new secret exponent x and e = 2^x mod p.
     */
    public final void reset()
    {
        privateExponent = new BigInteger(256, random).setBit(255);
        publicValue = BigInteger.valueOf(2).modPow(privateExponent, GROUP1_PRIME).toByteArray();
        exchangeHash = null;
        signature = null;
    }

    /**
     * Forgets the exponent and every key when the session ends.
     */
    public final void release()
    {
        privateExponent = null;
        publicValue = null;
        serverPublicValue = null;
        encKeyClientToServer = encKeyServerToClient = null;
        macKeyClientToServer = macKeyServerToClient = null;
        ivClientToServer = ivServerToClient = null;
        encryptCipher = decryptCipher = null;
        sendMac = receiveMac = null;
    }

    /**
     * The text of a banner or disconnect message; the reader stands at the text.
     */
    public final String readBanner(ByteReader packet)
    {
        return packet.readString();
    }

    /**
     * Decrypts the first whole packet of data (length, padding length, payload, padding), or
     * returns null while it has not fully arrived, MAC included. The chaining state moves on only
     * when a packet is returned.
     */
    public final byte[] decrypt(byte[] data) throws IOException
    {
        if(encKeyServerToClient != decryptKeyInUse)
        {
            decryptKeyInUse = encKeyServerToClient;
            decryptCipher = newCipher(decryptKeyInUse, false);
            decryptChain = copy(ivServerToClient);
        }
        int size = decryptCipher == null ? 8 : decryptCipher.getBlockSize();
        if(data.length < size)
        {
            return null;
        }
        byte[] first = new byte[size];
        System.arraycopy(data, 0, first, 0, size);
        if(decryptCipher != null)
        {
            cbcDecrypt(first, copy(decryptChain));
        }
        int length = ByteReader.bytesToInt(first[0], first[1], first[2], first[3]);
        if(length < 5 || length > 260000 || (decryptCipher != null && (length + 4) % size != 0))
        {
            throw new IOException("Invalid packet length");
        }
        if(data.length < length + 4 + macLength)
        {
            return null;
        }
        byte[] plain = new byte[length + 4];
        System.arraycopy(data, 0, plain, 0, plain.length);
        if(decryptCipher != null)
        {
            cbcDecrypt(plain, decryptChain);
        }
        return plain;
    }

    public final byte[] encrypt(byte[] data) throws IOException
    {
        if(encKeyClientToServer != encryptKeyInUse)
        {
            encryptKeyInUse = encKeyClientToServer;
            encryptCipher = newCipher(encryptKeyInUse, true);
            encryptChain = copy(ivClientToServer);
        }
        if(encryptCipher == null)
        {
            return data;
        }
        byte[] out = copy(data);
        int size = encryptCipher.getBlockSize();
        for(int i = 0; i + size <= out.length; i += size)
        {
            for(int j = 0; j < size; j++)
            {
                out[i + j] ^= encryptChain[j];
            }
            encryptCipher.processBlock(out, i, out, i);
            System.arraycopy(out, i, encryptChain, 0, size);
        }
        return out;
    }

    private void cbcDecrypt(byte[] data, byte[] chain)
    {
        int size = decryptCipher.getBlockSize();
        byte[] saved = new byte[size];
        for(int i = 0; i + size <= data.length; i += size)
        {
            System.arraycopy(data, i, saved, 0, size);
            decryptCipher.processBlock(data, i, data, i);
            for(int j = 0; j < size; j++)
            {
                data[i + j] ^= chain[j];
            }
            System.arraycopy(saved, 0, chain, 0, size);
        }
    }

    /** AES for a 16-byte key, triple DES for a 24-byte one. */
    private static BlockCipher newCipher(byte[] key, boolean encrypting)
    {
        if(key == null)
        {
            return null;
        }
        BlockCipher cipher = new JdkBlockCipher(key.length == 16 ? "AES" : "DESede");
        cipher.init(encrypting, key);
        return cipher;
    }

    private static byte[] copy(byte[] data)
    {
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    public final byte[] hash(byte[] data)
    {
        Sha1Digest digest = new Sha1Digest();
        digest.updateBytes(data);
        byte[] out = new byte[digest.getDigestLength()];
        digest.writeDigest(out, 0);
        return out;
    }

    /**
     * Checks the server's signature over the exchange hash with the host key it sent. rsa and
     * dss say which key types are accepted, rsaName and dssName the signature format each must
     * carry; address only names the server in the log.
     */
    public final boolean verifyHostKey(boolean rsa, String rsaName, boolean dss, String dssName, String address)
    {
        ByteReader reader = new ByteReader(signature);
        String format = reader.readString();
        byte[] blob = reader.readBytes();
        byte[] digest = hash(exchangeHash);
        boolean valid = false;
        if(rsa && rsaName.equals(hostKeyAlgorithm) && rsaName.equals(format))
        {
            BigInteger modulus = new BigInteger(1, rsaModulus);
            int size = (modulus.bitLength() + 7) / 8;
            // PKCS#1 v1.5: 00 01 FF..FF 00, the SHA-1 DigestInfo, the digest
            byte[] expected = new byte[size];
            expected[1] = 1;
            for(int i = 2; i < size - SHA1_DIGEST_INFO.length - digest.length - 1; i++)
            {
                expected[i] = (byte)0xff;
            }
            System.arraycopy(SHA1_DIGEST_INFO, 0, expected, size - digest.length - SHA1_DIGEST_INFO.length, SHA1_DIGEST_INFO.length);
            System.arraycopy(digest, 0, expected, size - digest.length, digest.length);
            BigInteger value = new BigInteger(1, blob);
            valid = value.compareTo(modulus) < 0
                && value.modPow(new BigInteger(1, rsaExponent), modulus).equals(new BigInteger(1, expected));
        }
        else if(dss && dssName.equals(hostKeyAlgorithm) && dssName.equals(format) && blob.length == 40)
        {
            BigInteger p = new BigInteger(1, dssP), q = new BigInteger(1, dssQ);
            byte[] half = new byte[20];
            System.arraycopy(blob, 0, half, 0, 20);
            BigInteger r = new BigInteger(1, half);
            System.arraycopy(blob, 20, half, 0, 20);
            BigInteger s = new BigInteger(1, half);
            if(r.signum() > 0 && r.compareTo(q) < 0 && s.signum() > 0 && s.compareTo(q) < 0)
            {
                BigInteger w = s.modInverse(q);
                BigInteger u1 = new BigInteger(1, digest).multiply(w).mod(q);
                BigInteger u2 = r.multiply(w).mod(q);
                BigInteger v = new BigInteger(1, dssG).modPow(u1, p).multiply(new BigInteger(1, dssY).modPow(u2, p)).mod(p).mod(q);
                valid = v.equals(r);
            }
        }
        Log.log("Host key signature of " + address + (valid ? " is valid" : " is NOT valid"));
        return valid;
    }

    /**
     * The fingerprint of the server's host key: the digest named by algorithm (such as "MD5")
     * over the key blob.
     */
    public final byte[] computeFingerprint(String algorithm, String host) throws IOException
    {
        try
        {
            return MessageDigest.getInstance(algorithm).digest(encodeHostKey());
        }
        catch(Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * hmac-sha1 over the sequence number and the unencrypted packet; empty while no key is set.
     */
    public final byte[] computeMac(byte[] packet, long sequence)
    {
        if(macKeyClientToServer == null)
        {
            return new byte[0];
        }
        if(sendMacKeyInUse != macKeyClientToServer)
        {
            sendMacKeyInUse = macKeyClientToServer;
            sendMac = newMac(sendMacKeyInUse);
        }
        return mac(sendMac, packet, packet.length, sequence);
    }

    /**
     * This side's part of the exchange hash after the host key: e, its public DH value.
     */
    public final byte[] getPublicValue()
    {
        return publicValue;
    }

    /**
     * Compares the MAC that follows the packet (at dataLength in received) with hmac-sha1 over the
     * sequence number and the decrypted packet.
     */
    public final boolean verifyMac(byte[] packet, byte[] received, int dataLength, long sequence)
    {
        if(macKeyServerToClient == null)
        {
            return true;
        }
        if(receiveMacKeyInUse != macKeyServerToClient)
        {
            receiveMacKeyInUse = macKeyServerToClient;
            receiveMac = newMac(receiveMacKeyInUse);
        }
        byte[] expected = mac(receiveMac, packet, dataLength, sequence);
        if(received.length < dataLength + expected.length)
        {
            return false;
        }
        for(int i = 0; i < expected.length; i++)
        {
            if(expected[i] != received[dataLength + i])
            {
                return false;
            }
        }
        return true;
    }

    private static Mac newMac(byte[] key)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac;
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private static byte[] mac(Mac mac, byte[] data, int length, long sequence)
    {
        mac.update((byte)(sequence >>> 24));
        mac.update((byte)(sequence >>> 16));
        mac.update((byte)(sequence >>> 8));
        mac.update((byte)sequence);
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    /**
     * K = f^x mod p, with f (serverPublicValue, the server's DH value) checked to lie in 1 < f < p - 1;
     * null when it does not.
     */
    public final byte[] getSharedSecret()
    {
        BigInteger f = new BigInteger(1, serverPublicValue);
        if(f.compareTo(BigInteger.ONE) <= 0 || f.compareTo(GROUP1_PRIME.subtract(BigInteger.ONE)) >= 0)
        {
            return null;
        }
        return f.modPow(privateExponent, GROUP1_PRIME).toByteArray();
    }
}
