/*
 * The SSH-1 (protocol 1.5) transport the tunnel uses (NetConnection.newTransport): MD5 session
 * id, RSA for the session key, CRC-32 packet check, and SSH-1's triple DES: three DES stages, each
 * chained (CBC) on its own. sendIv, sendKey and sendMacKey hold the chaining blocks of the three
 * sending stages, recvIv, recvKey and recvMacKey those of the receiving stages. initCiphers sets the
 * ciphers up from the session key; PacketSink turns ciphering on once the session key is sent.
 */
package unnamed;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

public final class RdpTransport extends SecureTransport
{
    public boolean ciphering = false;

    private BlockCipher[] sendStages;
    private BlockCipher[] receiveStages;
    private Crc32 crc = new Crc32();
    private SecureRandom random = new SecureRandom();

    /**
     * Sending: DES-CBC encrypt with key 1, DES-CBC decrypt with key 2, DES-CBC encrypt with key 3.
     * Receiving undoes it: decrypt with key 3, encrypt with key 2, decrypt with key 1.
     */
    public final void initCiphers(byte[] iv, byte[] key)
    {
        sendStages = new BlockCipher[] { des(true, key, 0), des(false, key, 8), des(true, key, 16) };
        receiveStages = new BlockCipher[] { des(false, key, 16), des(true, key, 8), des(false, key, 0) };
        byte[][] chains = { sendIv, sendKey, sendMacKey, recvIv, recvKey, recvMacKey };
        for(int i = 0; i < chains.length; i++)
        {
            System.arraycopy(iv, 0, chains[i], 0, 8);
        }
    }

    private static BlockCipher des(boolean encrypting, byte[] key, int offset)
    {
        byte[] part = new byte[8];
        System.arraycopy(key, offset, part, 0, 8);
        BlockCipher cipher = new VncProtocol.JdkBlockCipher("DES");
        cipher.init(encrypting, part);
        return cipher;
    }

    /**
     * Decrypts the padding, type, data and check bytes (body) in place; the packet's length
     * field is never encrypted.
     */
    public final void decryptBlocks(byte[] packet, byte[] body)
    {
        if(!ciphering)
        {
            return;
        }
        for(int i = 0; i + 8 <= body.length; i += 8)
        {
            chainDecrypt(receiveStages[0], recvIv, body, i);
            chainEncrypt(receiveStages[1], recvKey, body, i);
            chainDecrypt(receiveStages[2], recvMacKey, body, i);
        }
    }

    public final void encryptBlocks(byte[] body, byte[] out)
    {
        if(!ciphering)
        {
            return;
        }
        for(int i = 0; i + 8 <= out.length; i += 8)
        {
            chainEncrypt(sendStages[0], sendIv, out, i);
            chainDecrypt(sendStages[1], sendKey, out, i);
            chainEncrypt(sendStages[2], sendMacKey, out, i);
        }
    }

    /** CBC encryption of one block in place: out = E(in ^ chain), chain = out. */
    private static void chainEncrypt(BlockCipher cipher, byte[] chain, byte[] data, int offset)
    {
        for(int j = 0; j < 8; j++)
        {
            data[offset + j] ^= chain[j];
        }
        cipher.processBlock(data, offset, data, offset);
        System.arraycopy(data, offset, chain, 0, 8);
    }

    /** CBC decryption of one block in place: out = D(in) ^ chain, chain = in. */
    private static void chainDecrypt(BlockCipher cipher, byte[] chain, byte[] data, int offset)
    {
        byte[] in = new byte[8];
        System.arraycopy(data, offset, in, 0, 8);
        cipher.processBlock(data, offset, data, offset);
        for(int j = 0; j < 8; j++)
        {
            data[offset + j] ^= chain[j];
        }
        System.arraycopy(in, 0, chain, 0, 8);
    }

    /**
     * Raw RSA: data^exponent mod modulus, as many bytes as the modulus.
     */
    public final byte[] rsaEncrypt(byte[] data, byte[] exponent, byte[] modulus)
    {
        byte[] value = new BigInteger(1, data).modPow(new BigInteger(1, exponent), new BigInteger(1, modulus)).toByteArray();
        byte[] out = new byte[modulus.length];
        int length = Math.min(value.length, out.length);
        System.arraycopy(value, value.length - length, out, out.length - length, length);
        return out;
    }

    /**
     * SSH-1's CRC-32 (no inversion), carried on from the register value n.
     */
    public final int crc32(byte[] buffer, int n)
    {
        return crc.checksum(buffer, n);
    }

    public final int nextRandomInt(int i)
    {
        return random.nextInt(i);
    }

    public final void fillRandom(byte[] c)
    {
        random.nextBytes(c);
    }

    public final byte[] hash(byte[] m)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(m);
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
