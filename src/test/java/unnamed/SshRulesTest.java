/*
 * Checks the SSH tunnel's transport code by building inputs by hand (packets, KEXINIT lists, keys,
 * signatures) with bytes, join and PacketWriter. These go to VncProtocol, RdpTransport or
 * CredentialPrompt, and the results are compared with values recomputed through MessageDigest,
 * Signature and Cipher. The SSH-2 packet test pairs a client and a server VncProtocol whose
 * directional keys are wired crosswise, so what one side encrypts the other unpacks. The SSH-1
 * tests recompute CRC-32, the three-stage DES and the double RSA sealing themselves. The host key
 * decision test runs acceptHostKey on its own thread while the main thread answers the alert,
 * relying on the saved key persisting between rounds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * The rules the SSH tunnel rests on: SSH-2 packets (padding, CBC, MAC, sequence numbers), key
 * derivation, algorithm negotiation, the host key signature and decisions, and SSH-1 packets
 * (CRC-32, padding, triple DES with inner chaining) and its key exchange.
 */
public class SshRulesTest {

    /**
     * Deterministic test data: element i is seed + 7i truncated to a byte, so bytes(3, 1) gives
     * {1, 8, 15}; n of 0 gives an empty array.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (seed + i * 7);
        return b;
    }

    /**
     * Gives a new array holding a followed by b; neither input is changed.
     */
    static byte[] join(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void ssh2PacketsPaddingCipherAndMac() throws Exception {
        // A length of 0 sets no keys on either side, so those packets travel in the clear with an
        // 8-byte block.
        int[] keyLengths = {0, 16, 24}; // clear, aes128-cbc, 3des-cbc
        for (int k = 0; k < keyLengths.length; k++) {
            VncProtocol client = new VncProtocol(), server = new VncProtocol();
            // 16 for AES-128 and 8 for both 3DES and the clear case, so the whole-blocks check
            // below holds in every round.
            int block = keyLengths[k] == 16 ? 16 : 8;
            if (keyLengths[k] > 0) {
                client.blockSize = block;
                // The client's outgoing key, IV and MAC key are the server's incoming ones, which
                // is what lets the server unpack the client's packets.
                client.encKeyClientToServer = server.encKeyServerToClient = bytes(keyLengths[k], 1);
                client.ivClientToServer = server.ivServerToClient = bytes(block, 2);
                client.macKeyClientToServer = server.macKeyServerToClient = bytes(20, 3);
                server.macLength = 20;
            }
            // n takes 0, 13, 26 and 39, giving payloads of 1, 14, 27 and 40 bytes, each sent with
            // sequence number 5 + n.
            for (int n = 0; n < 40; n += 13) {
                byte[] payload = bytes(n + 1, n);
                byte[] packet = client.encryptPacket(payload, 5 + n);
                // The body is the 4-byte length, the padding-length byte, the payload and the
                // padding; the MAC trailer is excluded.
                int body = packet.length - server.macLength;
                assertEquals("whole blocks", 0, body % block);
                // One byte short must give null, not an exception, meaning unpackPacket waits for
                // more data.
                assertNull("half a packet waits", server.unpackPacket(join(new byte[0], java.util.Arrays.copyOf(packet, packet.length - 1)), 5 + n, true));
                // Two extra bytes after the packet must come back untouched in out[1], so the
                // start of a following packet is not lost.
                Object[] out = server.unpackPacket(join(packet, new byte[] {9, 9}), 5 + n, true);
                assertArrayEquals(payload, (byte[]) out[0]);
                assertArrayEquals("the rest is kept", new byte[] {9, 9}, (byte[]) out[1]);
                // For example a body of 16 with a 1-byte payload leaves 16 - 5 - 1 = 10 bytes of
                // padding.
                int padding = body - 5 - payload.length;
                assertTrue("padding 4..255: " + padding, padding >= 4 && padding <= 255);
            }
            // Only keyed rounds carry a MAC, so only they can notice that a packet sent as 99 is
            // checked as 98; the error must name the MAC.
            if (keyLengths[k] > 0) {
                byte[] packet = client.encryptPacket(bytes(10, 0), 99);
                try {
                    server.unpackPacket(packet, 98, true);
                    fail("wrong sequence number accepted");
                } catch (IOException expected) {
                    assertTrue(expected.getMessage().indexOf("MAC") >= 0);
                }
            }
        }
        try {
            // The first four bytes give a length of 0x80000004, far too large, which must raise
            // IOException instead of being waited for.
            new VncProtocol().unpackPacket(new byte[] {(byte) 0x80, 0, 0, 0, 4, 0, 0, 0}, 0, false);
            fail("huge length accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void keyDerivationAndDigest() throws Exception {
        VncProtocol t = new VncProtocol();
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // Lengths 0, 9, ..., 135 cross SHA-1's 64-byte block boundaries, so the padding of the
        // last block is exercised in several positions.
        for (int n = 0; n < 140; n += 9) assertArrayEquals("SHA-1 of " + n, sha.digest(bytes(n, n)), t.hash(bytes(n, n)));
        byte[] k = bytes(132, 5), h = bytes(20, 6);
        t.sessionId = bytes(20, 7);
        // 24 bytes need more than one 20-byte SHA-1 output, so the result also depends on the
        // extension step K2.
        byte[] key = t.deriveKey('C', 24, k, h);
        // RFC 4253 7.2: K1 = HASH(K || H || "C" || session_id), K2 = HASH(K || H || K1)
        byte[] k1 = sha.digest(join(join(join(k, h), new byte[] {'C'}), t.sessionId));
        byte[] k2 = sha.digest(join(join(k, h), k1));
        assertArrayEquals(java.util.Arrays.copyOf(join(k1, k2), 24), key);
    }

    /**
     * An SSH_MSG_KEXINIT payload: message number 20, an all-zero 16-byte cookie, ten name-lists,
     * first_kex_packet_follows false and the reserved zero word.
     */
    static byte[] kexInit(String kex, String hostKey, String cipher, String mac) {
        PacketWriter w = new PacketWriter();
        w.writeByte((byte) 20);
        w.writeRaw(new byte[16]);
        // The cipher and MAC lists serve both directions; compression is none both ways and the
        // two language lists are empty.
        String[] lists = {kex, hostKey, cipher, cipher, mac, mac, "none", "none", "", ""};
        for (int i = 0; i < lists.length; i++) w.writeString(lists[i]);
        w.writeBoolean(false);
        w.writeInt(0);
        return w.toByteArray();
    }

    /**
     * Consumes the message-number byte so the reader starts at the cookie, while the whole payload
     * is passed too; a null result means success, otherwise it is the error text.
     */
    static String negotiate(VncProtocol t, byte[] init) {
        ByteReader r = new ByteReader(init);
        r.readByte();
        return t.negotiateAlgorithms(r, init);
    }

    @Test
    public void algorithmNegotiation() {
        VncProtocol t = new VncProtocol();
        assertNull(negotiate(t, kexInit("diffie-hellman-group1-sha1", "ssh-dss", "3des-cbc", "hmac-sha1")));
        assertEquals(SshTransport.CIPHER_3DES, t.cipherType);
        // The same instance as above is reused; with aes128-cbc now on offer and the supported
        // group1 exchange behind curve25519, negotiation succeeds with AES-128.
        assertNull(negotiate(t, kexInit("curve25519-sha256,diffie-hellman-group1-sha1", "ssh-rsa", "aes128-cbc,3des-cbc", "hmac-sha1")));
        assertEquals(SshTransport.CIPHER_AES128, t.cipherType);
        // Each offer leaves one category without a supported choice, and its error text must name
        // that category, in the order of what.
        String[] failing = {
            negotiate(t, kexInit("curve25519-sha256", "ssh-rsa", "aes128-cbc", "hmac-sha1")),
            negotiate(t, kexInit("diffie-hellman-group1-sha1", "ssh-ed25519", "aes128-cbc", "hmac-sha1")),
            negotiate(t, kexInit("diffie-hellman-group1-sha1", "ssh-rsa", "aes256-ctr", "hmac-sha1")),
            negotiate(t, kexInit("diffie-hellman-group1-sha1", "ssh-rsa", "aes128-cbc", "hmac-sha2-256"))};
        String[] what = {"key exchange", "host key", "encryption", "MAC"};
        for (int i = 0; i < failing.length; i++) assertTrue(failing[i], failing[i] != null && failing[i].indexOf(what[i]) >= 0);
    }

    /** The server's signature over the exchange hash, ssh-rsa and ssh-dss; a changed hash fails. */
    @Test
    public void hostKeySignature() throws Exception {
        String[] types = {"ssh-rsa", "ssh-dss"};
        for (int i = 0; i < 2; i++) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(i == 0 ? "RSA" : "DSA");
            // 1024-bit keys; for DSA this gives a 160-bit q, so r and s each fit the 20 bytes of
            // the flat form below.
            g.initialize(1024);
            KeyPair pair = g.generateKeyPair();
            VncProtocol t = new VncProtocol();
            t.hostKeyAlgorithm = types[i];
            // The 20-byte hash is the message that SHA1withRSA and SHA1withDSA sign, hashing it
            // once more.
            t.exchangeHash = bytes(20, 4);
            Signature s = Signature.getInstance(i == 0 ? "SHA1withRSA" : "SHA1withDSA");
            s.initSign(pair.getPrivate());
            s.update(t.exchangeHash);
            byte[] sig = s.sign();
            if (i == 0) {
                RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
                // toByteArray gives big-endian two's complement, with a leading zero byte when the
                // top bit is set.
                t.rsaExponent = key.getPublicExponent().toByteArray();
                t.rsaModulus = key.getModulus().toByteArray();
            } else {
                DSAPrivateKey key = (DSAPrivateKey) pair.getPrivate();
                t.dssP = key.getParams().getP().toByteArray();
                t.dssQ = key.getParams().getQ().toByteArray();
                t.dssG = key.getParams().getG().toByteArray();
                // The public value y = g^x mod p is recomputed from the private key.
                t.dssY = key.getParams().getG().modPow(key.getX(), key.getParams().getP()).toByteArray();
                // DER SEQUENCE { r, s } to the 40 bytes r || s
                int rl = sig[3], sl = sig[5 + rl];
                byte[] flat = new byte[40];
                // A 21-byte r with a sign byte skips that byte; a 19-byte r is right-aligned with
                // one zero in front, and the same is done for s in the second half.
                System.arraycopy(sig, 4 + Math.max(0, rl - 20), flat, Math.max(0, 20 - rl), Math.min(rl, 20));
                System.arraycopy(sig, 6 + rl + Math.max(0, sl - 20), flat, 20 + Math.max(0, 20 - sl), Math.min(sl, 20));
                sig = flat;
            }
            // The blob is the type name as a string followed by the signature as a string.
            PacketWriter w = new PacketWriter();
            w.writeString(types[i]);
            w.writeBytes(sig);
            t.signature = w.toByteArray();
            assertTrue(types[i], t.verifyHostKey(true, "ssh-rsa", true, "ssh-dss", "test"));
            // Flipping one bit of the hash must make the same signature fail, so the check really
            // depends on the hash.
            t.exchangeHash[0] ^= 1;
            assertFalse(types[i] + " over another hash", t.verifyHostKey(true, "ssh-rsa", true, "ssh-dss", "test"));
        }
    }

    /** First time asked (200), then saved and accepted silently; a changed key asks again (199). */
    @Test
    public void hostKeyDecisions() throws Exception {
        Phone.behindLicence();
        // One-element arrays let the anonymous prompt and the asking thread share values that the
        // loop replaces each round.
        final CredentialPrompt[] p = new CredentialPrompt[1];
        final Boolean[] result = new Boolean[1];
        final byte[] key = bytes(30, 1), other = bytes(30, 2);
        // Round 0 offers an unseen key, round 1 the same key once saved, round 2 a different key.
        for (int round = 0; round < 3; round++) {
            p[0] = new CredentialPrompt("rules.example", "u", "p", false) {
                public void execute() { }
                public void reportError(String m, Exception e, boolean f) { }
                public void onTunnelData(byte[] d) { }
                public void setTitle(String t) { }
                public void savePassword(String u, String pw) { }
                public String getUser() { return null; }
            };
            p[0].statusSink = new VncCanvas(null);
            final byte[] offered = round < 2 ? key : other;
            result[0] = null;
            // acceptHostKey waits for the user's answer, so it runs on its own thread while this
            // thread finds and answers the alert.
            Thread asker = new Thread() { public void run() { result[0] = Boolean.valueOf(p[0].acceptHostKey("fp", offered)); } };
            asker.start();
            // In round 1 no alert appears: the key saved in round 0 is accepted without asking.
            if (round != 1) {
                javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) SshTunnelTest.answerHostKey(
                        LocalizedStrings.getString(round == 0 ? 207 : 4));
                assertEquals(LocalizedStrings.getStringWithArg(round == 0 ? 200 : 199, "fp"), alert.getString());
            }
            // The bounded join lets a prompt that never returns fail the assertion below instead
            // of hanging the run.
            asker.join(5000);
            assertEquals("round " + round, Boolean.valueOf(round < 2), result[0]);
        }
        // The stored key is still the round 0 key, so refusing the changed key in round 2 did not
        // replace it.
        assertArrayEquals(key, SettingsStore.getBytes("SSHKey-rules.example", (byte[]) null));
    }

    /**
     * Bitwise CRC-32 with the reflected polynomial 0xedb88320, starting from 0 and without a final
     * XOR, unlike java.util.zip.CRC32, which starts and ends with all ones.
     */
    static int crc(byte[] b, int off, int len) {
        int c = 0;
        for (int i = off; i < off + len; i++) {
            c ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
        }
        return c;
    }

    /**
     * One DES stage in CBC mode with a zero IV and the 8 key bytes at off; a Cipher keeps its
     * chaining state across update calls, so each stage chains on its own.
     */
    static Cipher des(int mode, byte[] key, int off) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, off, 8, "DES"), new IvParameterSpec(new byte[8]));
        return c;
    }

    /** SSH-1 packets: length, 1..8 bytes of padding, CRC-32 over padding, type and data, 3DES. */
    @Test
    public void ssh1PacketsCrcPaddingAndTripleDes() throws Exception {
        byte[] key = bytes(32, 3);
        RdpTransport sender = new RdpTransport(), receiver = new RdpTransport();
        // the receiving side of SSH-1's 3DES, each stage chained on its own: D(k3), E(k2), D(k1)
        Cipher d3 = des(Cipher.DECRYPT_MODE, key, 16), e2 = des(Cipher.ENCRYPT_MODE, key, 8), d1 = des(Cipher.DECRYPT_MODE, key, 0);
        // n runs 0, 3, ..., 18; from n = 9 both sides encrypt, so the first three packets check
        // the framing in the clear.
        for (int n = 0; n < 20; n += 3) {
            if (n == 9) {
                sender.initCiphers(new byte[8], key);
                receiver.initCiphers(new byte[8], key);
                sender.ciphering = receiver.ciphering = true;
            }
            byte[] data = bytes(n, n);
            byte[] packet = sender.packPacket(data, (byte) 23);
            // The length counts the type byte, the data and the CRC: n + 1 + 4, so n = 3 gives 8.
            int length = ByteReader.bytesToInt(packet[0], packet[1], packet[2], packet[3]);
            assertEquals(n + 5, length);
            // Padding is 1 to 8 bytes, never 0: a length of 8 gets 8 bytes and a length of 5 gets
            // 3.
            int padding = 8 - length % 8;
            assertEquals(4 + padding + length, packet.length);
            byte[] body = java.util.Arrays.copyOfRange(packet, 4, packet.length);
            // The test's stages keep their chaining state from packet to packet, so they must see
            // every encrypted packet in order, as the receiver's do.
            if (sender.ciphering) body = d1.update(e2.update(d3.update(body)));
            assertEquals(23, body[padding]);
            // The last four bytes hold the CRC, big-endian, over padding, type and data.
            assertEquals(crc(body, 0, body.length - 4), ByteReader.bytesToInt(body[body.length - 4], body[body.length - 3], body[body.length - 2], body[body.length - 1]));
            Object[] out = receiver.unpackPacket(join(packet, new byte[] {1}));
            assertEquals(Byte.valueOf((byte) 23), out[0]);
            assertArrayEquals(data, (byte[]) out[1]);
            assertArrayEquals(new byte[] {1}, (byte[]) out[2]);
            if (n == 18) {
                packet = sender.packPacket(data, (byte) 23);
                // Flipping a ciphertext bit garbles the decrypted CRC, which the receiver must
                // reject.
                packet[packet.length - 1] ^= 1;
                try {
                    receiver.unpackPacket(packet);
                    fail("bad CRC accepted");
                } catch (IOException expected) {
                }
            }
        }
    }

    /** SSH-1 key exchange: session id, the host key offered for the decision, the sealed key. */
    @Test
    public void ssh1SessionKey() throws Exception {
        // Index 0 is a 768-bit server key and index 1 a 1024-bit host key; each row holds modulus,
        // public exponent and private exponent.
        BigInteger[][] keys = new BigInteger[2][];
        for (int i = 0; i < 2; i++) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(i == 0 ? 768 : 1024);
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
            keys[i] = new BigInteger[] {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent()};
        }
        // Mirrors SSH-1's public key message: the cookie, each key as bit count, exponent and
        // modulus, then three 32-bit words of 0, 8 and 8.
        PacketWriter w = new PacketWriter(true);
        byte[] cookie = bytes(8, 9);
        w.writeRaw(cookie);
        for (int i = 0; i < 2; i++) {
            w.writeInt(keys[i][0].bitLength());
            w.writeSizedBytes(keys[i][1].toByteArray());
            w.writeSizedBytes(keys[i][0].toByteArray());
        }
        w.writeInt(0);
        w.writeInt(8);
        w.writeInt(8);
        final byte[][] offered = new byte[1][];
        // The proxy stands in for Host: whatever method is called, it keeps the second argument as
        // the offered key blob and answers true.
        Host host = (Host) java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[] {Host.class},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object o, java.lang.reflect.Method m, Object[] a) {
                        offered[0] = (byte[]) a[1];
                        return Boolean.TRUE;
                    }
                });
        RdpTransport t = new RdpTransport();
        assertNull(t.handleKeyExchange(w.toByteArray(), host));
        // Drops a leading sign byte, leaving the modulus as unsigned big-endian bytes, which the
        // offered blob must contain.
        byte[] hostN = new BigInteger(1, keys[1][0].toByteArray()).toByteArray();
        hostN = hostN[0] == 0 ? java.util.Arrays.copyOfRange(hostN, 1, hostN.length) : hostN;
        assertTrue("the host key is what is saved", new String(offered[0], "ISO-8859-1").indexOf(new String(hostN, "ISO-8859-1")) >= 0);
        byte[] serverN = java.util.Arrays.copyOfRange(keys[0][0].toByteArray(), keys[0][0].toByteArray()[0] == 0 ? 1 : 0, keys[0][0].toByteArray().length);
        // The SSH-1 session id is MD5 over the host modulus, the server modulus and the cookie.
        byte[] sid = MessageDigest.getInstance("MD5").digest(join(join(hostN, serverN), cookie));
        // The session packet must start with type 3 and echo the cookie, followed by the sealed
        // key as a sized integer.
        ByteReader r = new ByteReader(t.buildSessionPacket(), true);
        assertEquals(3, r.readByte());
        byte[] echo = new byte[8];
        r.readInto(echo);
        assertArrayEquals(cookie, echo);
        BigInteger sealed = new BigInteger(1, r.readSizedBytes());
        // Each layer is PKCS#1 type 2 (00 02, nonzero padding, 00, data); toByteArray drops the
        // leading 00, which is why m[0] is 2 and the data starts after the first zero from index
        // 1.
        for (int i = 1; i >= 0; i--) { // the larger (host) key comes off first
            byte[] m = sealed.modPow(keys[i][2], keys[i][0]).toByteArray();
            assertEquals("PKCS#1 type 2", 2, m[0]);
            int z = 1;
            while (m[z] != 0) z++;
            sealed = new BigInteger(1, java.util.Arrays.copyOfRange(m, z + 1, m.length));
        }
        // Adding 2^256 fixes the array at 33 bytes, so a key whose top bytes are zero still comes
        // out as exactly 32 bytes.
        byte[] sessionKey = sealed.add(BigInteger.ONE.shiftLeft(256)).toByteArray(); // 33 bytes: 01, then the key
        sessionKey = java.util.Arrays.copyOfRange(sessionKey, 1, 33);
        // XORing the first 16 bytes with the session id undoes the sender's XOR and gives the
        // stored session key.
        for (int i = 0; i < 16; i++) sessionKey[i] ^= sid[i];
        assertArrayEquals(t.sessionKey, sessionKey);
    }

    @Test
    public void clientPreferring3desKeepsItWhenTheServerHasBoth() {
        VncProtocol t = new VncProtocol();
        // Preferring 3DES must put 3des-cbc ahead of aes128-cbc in the client's own list.
        t.cipherType = SshTransport.CIPHER_3DES;
        assertTrue(new String(t.buildKexInit()).indexOf("3des-cbc,aes128-cbc") > 0);
        // The server lists aes128-cbc first, yet the result stays 3DES: the client's order
        // decides.
        assertNull(negotiate(t, kexInit("diffie-hellman-group1-sha1", "ssh-rsa", "aes128-cbc,3des-cbc", "hmac-sha1")));
        assertEquals(SshTransport.CIPHER_3DES, t.cipherType); // the sshd picks the client's first
    }
}
