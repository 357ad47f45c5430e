/*
 * Checks the protocol building blocks the RDP connection depends on against values the test works
 * out itself: BER and PER length coding in ChannelConnection, session key derivation, MAC signing
 * and RC4 in SecurityLayer, the RSA encryption of the client random, the character-to-scancode
 * table, the buffered output stream and channel fragment reassembly. The crypto tests compute
 * their expected bytes with the JDK's MessageDigest and ARCFOUR Cipher and compare them with
 * SecurityLayer's output. SecurityLayer keeps its keys in static fields, so each test that starts
 * it calls reset before and after, keeping the other tests independent of its state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.*;

/** The rules the RDP connection rests on: lengths, keys, RC4 and MACs, RSA, scancodes. */
public class RdpProtocolTest {

    /**
     * Returns n consecutive byte values counting up from start and wrapping modulo 256, so randoms
     * and data are distinct but the same on every run.
     */
    static byte[] bytes(int n, int start) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (start + i);
        return b;
    }

    /**
     * Feeds the parts to one digest in order, which equals hashing their concatenation.
     */
    static byte[] hash(String alg, byte[][] parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance(alg);
        for (int i = 0; i < parts.length; i++) d.update(parts[i]);
        return d.digest();
    }

    /**
     * Copies len bytes from offset off; it throws if that range runs past the end of b.
     */
    static byte[] cut(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    /**
     * A fresh JDK cipher per call starts its keystream from the beginning, so the comparisons hold
     * only while SecurityLayer has used the same key on nothing else since start.
     */
    static byte[] rc4(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c.doFinal(data);
    }

    @Test
    public void berAndPerLengths() {
        BufferStream s = new BufferStream(8);
        // A length below 0x80 takes one byte; 0x180 needs the long form: 0x82 says two length
        // bytes follow, then 0x01 0x80 big-endian.
        ChannelConnection.writeBerLength(s, 0x7f);
        ChannelConnection.writeBerLength(s, 0x180);
        assertArrayEquals(new byte[] {0x7f, (byte) 0x82, 1, (byte) 0x80}, s.toArray(0));
        // Three BER lengths (5 short, 0x81 0xC8 = 200, 0x82 0x01 0x02 = 0x102) followed by two PER
        // lengths: 0x7F in one byte, then 0x81 0x23 where the set top bit marks the two-byte form,
        // (0x01 << 8) | 0x23 = 0x123.
        s = new BufferStream(new byte[] {0x05, (byte) 0x81, (byte) 0xc8, (byte) 0x82, 1, 2, 0x7f, (byte) 0x81, 0x23}, 0, 9);
        assertEquals(5, ChannelConnection.readBerLength(s));
        assertEquals(200, ChannelConnection.readBerLength(s));
        assertEquals(0x102, ChannelConnection.readBerLength(s));
        assertEquals(0x7f, ChannelConnection.readPerLength(s));
        assertEquals(0x123, ChannelConnection.readPerLength(s));
    }

    /** MS-RDPBCGR 5.3.5.1, worked out here with the JDK's MD5 and SHA-1. */
    @Test
    public void sessionKeysFollowTheSpecForEachMethod() throws Exception {
        byte[] cr = bytes(32, 1), sr = bytes(32, 0x40);
        byte[] pre = new byte[48];
        // The pre-master secret is the first 24 bytes of the client random followed by the first
        // 24 of the server random.
        System.arraycopy(cr, 0, pre, 0, 24);
        System.arraycopy(sr, 0, pre, 24, 24);
        byte[] master = new byte[48], blob = new byte[48];
        String[] a = {"A", "BB", "CCC"}, x = {"X", "YY", "ZZZ"};
        // Master secret: three 16-byte MD5 blocks, each over the pre-master secret and a SHA-1 of
        // a salt string (A, BB, CCC), the pre-master secret and both randoms.
        for (int i = 0; i < 3; i++)
            System.arraycopy(hash("MD5", new byte[][] {pre, hash("SHA-1", new byte[][] {a[i].getBytes(), pre, cr, sr})}), 0, master, 16 * i, 16);
        // The key blob repeats the same construction over the master secret with the salts X, YY,
        // ZZZ; its first 16 bytes are the MAC key.
        for (int i = 0; i < 3; i++)
            System.arraycopy(hash("MD5", new byte[][] {master, hash("SHA-1", new byte[][] {x[i].getBytes(), master, cr, sr})}), 0, blob, 16 * i, 16);
        // The second and third 16-byte blocks of the blob, each hashed with both randoms, give the
        // decrypt key and the encrypt key.
        byte[] decrypt = hash("MD5", new byte[][] {cut(blob, 16, 16), cr, sr});
        byte[] encrypt = hash("MD5", new byte[][] {cut(blob, 32, 16), cr, sr});
        // makeKeys is expected to return the MAC key, the encrypt key and the decrypt key in that
        // order.
        byte[][] k = SecurityLayer.makeKeys(cr, sr, SecurityLayer.METHOD_128BIT);
        assertArrayEquals(cut(blob, 0, 16), k[0]);
        assertArrayEquals(encrypt, k[1]);
        assertArrayEquals(decrypt, k[2]);
        // The 40- and 56-bit methods keep the first 8 bytes of the encrypt key and overwrite the
        // first three or the first one with fixed bytes; bytes 3 to 7 stay as derived.
        byte[] k40 = SecurityLayer.makeKeys(cr, sr, SecurityLayer.METHOD_40BIT)[1];
        byte[] k56 = SecurityLayer.makeKeys(cr, sr, SecurityLayer.METHOD_56BIT)[1];
        assertArrayEquals(new byte[] {(byte) 0xd1, 0x26, (byte) 0x9e, encrypt[3], encrypt[4], encrypt[5], encrypt[6], encrypt[7]}, k40);
        assertArrayEquals(new byte[] {(byte) 0xd1, encrypt[1], encrypt[2], encrypt[3], encrypt[4], encrypt[5], encrypt[6], encrypt[7]}, k56);
    }

    /** Outgoing: MAC (5.3.6.1, salted 5.3.6.1.1) before the RC4-encrypted data; incoming decrypted in place. */
    @Test
    public void encryptionAndMacBothWays() throws Exception {
        byte[] cr = bytes(32, 7), sr = bytes(32, 99);
        // reset first, so the keys and RC4 state checked here come only from this start.
        SecurityLayer.reset();
        SecurityLayer.start(cr, sr, SecurityLayer.METHOD_128BIT);
        byte[] mac = SecurityLayer.macKey, data = bytes(20, 3);
        // pad1 is 40 bytes of 0x36 and pad2 48 bytes of 0x5C; len is the data length, 20, as a
        // 32-bit little-endian value.
        byte[] pad1 = new byte[40], pad2 = new byte[48];
        java.util.Arrays.fill(pad1, (byte) 0x36);
        java.util.Arrays.fill(pad2, (byte) 0x5c);
        byte[] len = {20, 0, 0, 0};
        // The MAC is the first 8 bytes of MD5(macKey, pad2, SHA-1(macKey, pad1, length, data));
        // the salted form appends the count, here 5, little-endian after the data.
        byte[] plain = cut(hash("MD5", new byte[][] {mac, pad2, hash("SHA-1", new byte[][] {mac, pad1, len, data})}), 0, 8);
        byte[] salted = cut(hash("MD5", new byte[][] {mac, pad2, hash("SHA-1", new byte[][] {mac, pad1, len, data, new byte[] {5, 0, 0, 0}})}), 0, 8);
        assertArrayEquals(plain, SecurityLayer.sign(mac, data, 0, 20, false, 0));
        assertArrayEquals(salted, SecurityLayer.sign(mac, data, 0, 20, true, 5));

        // A 28-byte PDU: 8 bytes left for the signature, then the 20 data bytes at offset 8;
        // encrypt is expected to write the plain MAC in front and replace the data with RC4
        // ciphertext.
        byte[] pdu = new byte[28];
        System.arraycopy(data, 0, pdu, 8, 20);
        SecurityLayer.encrypt(pdu, 8, 20);
        assertArrayEquals(plain, cut(pdu, 0, 8));
        assertArrayEquals(rc4(SecurityLayer.encryptKey, data), cut(pdu, 8, 20));

        // Data as the server would send it, encrypted with the decrypt key; decrypting in place
        // must give back the plaintext.
        byte[] fromServer = rc4(SecurityLayer.decryptKey, data);
        SecurityLayer.decrypt(fromServer);
        assertArrayEquals(data, fromServer);
        SecurityLayer.reset();
    }

    /** OrderProcessor reads the orders of an encrypted fast-path update from the decrypted bytes. */
    @Test
    public void encryptedFastPathUpdateIsReadDecrypted() throws Exception {
        SecurityLayer.reset();
        SecurityLayer.start(bytes(32, 1), bytes(32, 2), SecurityLayer.METHOD_128BIT);
        // Each update is a code byte followed by a two-byte size of zero, so neither carries a
        // body.
        byte[] update = {3, 0, 0, 6, 0, 0}; // synchronize, then the default pointer
        // The first 7 bytes stay zero ahead of the encrypted data; processOrders, told the update
        // is encrypted, must decrypt the bytes after them in place, which the check on s.data at
        // offset 7 shows.
        byte[] pdu = new byte[7 + update.length];
        System.arraycopy(rc4(SecurityLayer.decryptKey, update), 0, pdu, 7, update.length);
        BufferStream s = new BufferStream(pdu, 0, pdu.length);
        new OrderProcessor(new FragmentBuffer()).processOrders(s, true);
        assertArrayEquals(update, cut(s.data, 7, update.length));
        // Position at the end of the PDU shows both updates were consumed.
        assertEquals(pdu.length, s.position);
        SecurityLayer.reset();
    }

    /** 5.3.4.1: the little-endian random raised to the exponent modulo the key, little-endian, padded. */
    @Test
    public void clientRandomIsRsaEncryptedLittleEndian() {
        // n = 61 * 53 = 3233, e = 17: 65^17 mod 3233 = 2790 = 0x0ae6
        byte[] c = SecurityLayer.encryptRandom(new byte[] {65, 0}, new byte[] {(byte) 0xa1, 0x0c}, new byte[] {17, 0, 0, 0}, 10);
        // The last argument sets the output size: the two significant result bytes come low byte
        // first, then eight zero bytes of padding.
        assertArrayEquals(new byte[] {(byte) 0xe6, 0x0a, 0, 0, 0, 0, 0, 0, 0, 0}, c);
    }

    @Test
    public void keyMapGivesScancodeAndShift() {
        // Each case is a character, its expected scancode and its expected shift flag; lookup's
        // result holds them at elements 1 and 2, and element 0 is not checked.
        int[][] cases = {{'a', 30, 0}, {'A', 30, 1}, {'1', 2, 0}, {'!', 2, 1}, {'\n', 28, 0}, {' ', 57, 0},
            {'\\', 43, 0}, {'?', 53, 1}, {'"', 40, 1}, {'p', 25, 0}, {'~', 41, 1}};
        for (int i = 0; i < cases.length; i++) {
            int[] k = KeyMap.lookup(cases[i][0]);
            assertEquals("code of " + (char) cases[i][0], cases[i][1], k[1]);
            assertEquals("shift of " + (char) cases[i][0], cases[i][2], k[2]);
        }
    }

    @Test
    public void flushStreamSendsTheRestOnClose() throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        // The bytes are checked only after close, so the test covers data still buffered when the
        // stream is closed; 0x80 checks a byte with the top bit set.
        BufferedFlushStream f = new BufferedFlushStream(o, null);
        f.write(new byte[] {0x21, (byte) 0x80});
        f.close();
        assertArrayEquals(new byte[] {0x21, (byte) 0x80}, o.toByteArray());
    }

    @Test
    public void channelFragmentsMakeOnePayload() throws Exception {
        FragmentBuffer f = new FragmentBuffer();
        f.size = 1;
        // Each section starts with two bytes, 0 1 and then 0 2, that are not part of the payload;
        // the data after them, 7 8 and then 9, must be joined in arrival order under the same
        // message id.
        f.readSection(new BufferStream(new byte[] {0, 1, 7, 8}, 0, 4), FragmentBuffer.toMessageId(0));
        f.readSection(new BufferStream(new byte[] {0, 2, 9}, 0, 3), FragmentBuffer.toMessageId(0));
        assertArrayEquals(new byte[] {7, 8, 9}, f.payload.data);
    }
}
