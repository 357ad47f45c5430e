/*
 * Stand-in SSH-1 server (protocol 1.5) for trying the client's SSH-1 tunnel: no SSH-1 server is
 * packaged any more. It offers an RSA host key (1024 bits, kept in a file so that it stays the same
 * between runs) and an RSA server key (768 bits, new at each start), takes the client's session
 * key, ciphers with SSH-1's triple DES (three DES-CBC stages, each chained on its own), checks the
 * CRC-32 of every packet, accepts one user name and password, and forwards SSH_MSG_PORT_OPEN
 * channels to the host and port the client names. No shell, no pty, no other login method.
 *
 * Usage: java stubs/Ssh1Server.java PORT USER PASSWORD [HOSTKEYFILE]
 *   e.g. java stubs/Ssh1Server.java 2201 tunnel tunnelpw /tmp/ssh1_host_key
 * Listens on 127.0.0.1 only; logs to standard output.
 */

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Hashtable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Ssh1Server {
    static BigInteger hostN, hostE, hostD, serverN, serverE, serverD;
    static String user, password;
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/Ssh1Server.java PORT USER PASSWORD [HOSTKEYFILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        user = args[1];
        password = args[2];
        File keyFile = args.length > 3 ? new File(args[3]) : null;
        if (keyFile != null && keyFile.exists()) {
            BufferedReader r = new BufferedReader(new FileReader(keyFile));
            hostN = new BigInteger(r.readLine().trim(), 16);
            hostE = new BigInteger(r.readLine().trim(), 16);
            hostD = new BigInteger(r.readLine().trim(), 16);
            r.close();
        } else {
            BigInteger[] k = generate(1024);
            hostN = k[0]; hostE = k[1]; hostD = k[2];
            if (keyFile != null) {
                PrintWriter w = new PrintWriter(new FileWriter(keyFile));
                w.println(hostN.toString(16)); w.println(hostE.toString(16)); w.println(hostD.toString(16));
                w.close();
            }
        }
        BigInteger[] k = generate(768);
        serverN = k[0]; serverE = k[1]; serverD = k[2];
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("SSH-1 stand-in listening on 127.0.0.1:" + port);
        while (true) {
            final Socket s = listener.accept();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        new Session(s).run();
                    } catch (Exception e) {
                        System.out.println("session ended: " + e);
                    }
                    try { s.close(); } catch (IOException e) { }
                }
            }).start();
        }
    }

    static BigInteger[] generate(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits, random);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        return new BigInteger[] { key.getModulus(), key.getPublicExponent(), key.getPrivateExponent() };
    }

    static byte[] magnitude(BigInteger n) {
        byte[] b = n.toByteArray();
        if (b[0] != 0) return b;
        byte[] m = new byte[b.length - 1];
        System.arraycopy(b, 1, m, 0, m.length);
        return m;
    }

    /** SSH-1's CRC-32: the reflected 0xEDB88320 polynomial, register starting at 0, no inversion. */
    static int crc(byte[] b, int off, int len) {
        int c = 0;
        for (int i = off; i < off + len; i++) {
            c ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
        }
        return c;
    }

    static class Session {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        Cipher[] send, receive;
        final Hashtable channels = new Hashtable(); // our channel number -> Forward
        int nextChannel = 0;

        Session(Socket s) throws IOException {
            socket = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
        }

        void run() throws Exception {
            out.write("SSH-1.5-Ssh1StandIn\n".getBytes());
            out.flush();
            StringBuffer line = new StringBuffer();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new EOFException();
                if (c != '\r') line.append((char) c);
            }
            System.out.println("client: " + line);
            if (!line.toString().startsWith("SSH-1.")) throw new IOException("not an SSH-1 client");

            byte[] cookie = new byte[8];
            random.nextBytes(cookie);
            Packet p = new Packet();
            p.raw(cookie);
            p.integer(serverN.bitLength()); p.mp(serverE); p.mp(serverN);
            p.integer(hostN.bitLength()); p.mp(hostE); p.mp(hostN);
            p.integer(0);        // protocol flags
            p.integer(1 << 3);   // ciphers: 3DES
            p.integer(1 << 3);   // logins: password
            sendPacket(2, p);

            DataInputStream m = receivePacket(3);
            if (m.readUnsignedByte() != 3) throw new IOException("cipher not 3DES");
            byte[] echo = new byte[8];
            m.readFully(echo);
            if (!java.util.Arrays.equals(echo, cookie)) throw new IOException("cookie mismatch");
            // Only the double-sealed session key is read here; the protocol flags that end the
            // client's session-key message are left unread, where a real SSH-1 server reads them.
            BigInteger sealed = readMp(m);
            // the client sealed with the smaller key first, so the larger one comes off first
            boolean hostLarger = hostN.bitLength() > serverN.bitLength();
            byte[] key = unseal(new BigInteger(1, unseal(sealed, hostLarger ? hostN : serverN, hostLarger ? hostD : serverD)),
                    hostLarger ? serverN : hostN, hostLarger ? serverD : hostD);
            if (key.length != 32) throw new IOException("session key length " + key.length);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(magnitude(hostN)); md5.update(magnitude(serverN)); md5.update(cookie);
            byte[] sessionId = md5.digest();
            for (int i = 0; i < 16; i++) key[i] ^= sessionId[i];
            send = new Cipher[] { des(Cipher.ENCRYPT_MODE, key, 0), des(Cipher.DECRYPT_MODE, key, 8), des(Cipher.ENCRYPT_MODE, key, 16) };
            receive = new Cipher[] { des(Cipher.DECRYPT_MODE, key, 16), des(Cipher.ENCRYPT_MODE, key, 8), des(Cipher.DECRYPT_MODE, key, 0) };
            sendPacket(14, new Packet());

            boolean loggedIn = false;
            String name = null;
            while (true) {
                int[] type = new int[1];
                DataInputStream d = receive(type);
                switch (type[0]) {
                case 1: System.out.println("client disconnected: " + readString(d)); return;
                case 4:
                    name = readString(d);
                    System.out.println("user " + name);
                    sendPacket(15, new Packet());
                    break;
                case 9:
                    loggedIn = user.equals(name) && readString(d).equals(password);
                    System.out.println("password " + (loggedIn ? "accepted" : "refused"));
                    sendPacket(loggedIn ? 14 : 15, new Packet());
                    break;
                // A real SSH-1 server would start the shell or run the command here, relay its
                // output as standard-output data and end with an exit status; this one only checks
                // the login and sends nothing back, so a client waiting for output or an exit
                // status gets none.
                case 12: case 13: // exec shell / command: the interactive session begins (nothing runs)
                    if (!loggedIn) throw new IOException("not logged in");
                    break;
                case 29: openChannel(d, loggedIn); break;
                case 23: {
                    Forward f = (Forward) channels.get(Integer.valueOf(d.readInt()));
                    byte[] data = readBytes(d);
                    if (f != null) { f.target.getOutputStream().write(data); f.target.getOutputStream().flush(); }
                    break;
                }
                case 24: case 25: {
                    int ours = d.readInt();
                    Forward f = (Forward) channels.remove(Integer.valueOf(ours));
                    if (f != null) {
                        if (type[0] == 24) { Packet c = new Packet(); c.integer(f.clientChannel); sendPacket(25, c); }
                        f.target.close();
                    }
                    break;
                }
                // Standard-input data (16), end-of-file (19) and window-size changes (11) are
                // dropped here, where a real server passes them on to the running session; ignore
                // (32) and debug (36) are dropped as a real server drops them.
                case 16: case 19: case 11: case 32: case 36: break;
                // Every other message type from 1 to 50, such as a pty request or a remote
                // port-forward request, is answered with failure instead of being carried out.
                default:
                    if (type[0] < 1 || type[0] > 50) throw new IOException("bad message " + type[0]);
                    sendPacket(15, new Packet());
                }
            }
        }

        void openChannel(DataInputStream d, boolean loggedIn) throws Exception {
            int clientChannel = d.readInt();
            String host = readString(d);
            int port = d.readInt();
            Packet reply = new Packet();
            reply.integer(clientChannel);
            Socket target;
            try {
                if (!loggedIn) throw new IOException("not logged in");
                target = new Socket(host, port);
            } catch (IOException e) {
                System.out.println("port open " + host + ":" + port + " failed: " + e);
                sendPacket(22, reply);
                return;
            }
            final Forward f = new Forward();
            f.target = target;
            f.clientChannel = clientChannel;
            final int ours = nextChannel++;
            channels.put(Integer.valueOf(ours), f);
            reply.integer(ours);
            sendPacket(21, reply);
            System.out.println("forwarding channel " + ours + " to " + host + ":" + port);
            new Thread(new Runnable() {
                public void run() {
                    byte[] buffer = new byte[16384];
                    try {
                        InputStream s = f.target.getInputStream();
                        for (int n; (n = s.read(buffer)) > 0; ) {
                            Packet p = new Packet();
                            p.integer(f.clientChannel);
                            p.integer(n);
                            p.raw(buffer, n);
                            sendPacket(23, p);
                        }
                        if (channels.remove(Integer.valueOf(ours)) != null) {
                            Packet c = new Packet();
                            c.integer(f.clientChannel);
                            sendPacket(24, c);
                        }
                    } catch (IOException e) {
                        System.out.println("channel " + ours + ": " + e);
                    }
                }
            }).start();
        }

        static Cipher des(int mode, byte[] key, int offset) throws Exception {
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, offset, 8, "DES"), new IvParameterSpec(new byte[8]));
            return c;
        }

        /** RSA with the private exponent, then PKCS#1 type 2 padding off: 00 02 nonzero... 00 data. */
        static byte[] unseal(BigInteger sealed, BigInteger n, BigInteger d) throws IOException {
            byte[] m = sealed.modPow(d, n).toByteArray();
            int size = (n.bitLength() + 7) / 8;
            byte[] b = new byte[size];
            System.arraycopy(m, Math.max(0, m.length - size), b, Math.max(0, size - m.length), Math.min(m.length, size));
            if (b[0] != 0 || b[1] != 2) throw new IOException("bad session key padding");
            int i = 2;
            while (i < b.length && b[i] != 0) i++;
            byte[] data = new byte[b.length - i - 1];
            System.arraycopy(b, i + 1, data, 0, data.length);
            return data;
        }

        synchronized void sendPacket(int type, Packet body) throws IOException {
            byte[] data = body.bytes.toByteArray();
            int length = data.length + 5;
            int pad = 8 - (length % 8);
            byte[] p = new byte[pad + length];
            byte[] padding = new byte[pad];
            random.nextBytes(padding);
            System.arraycopy(padding, 0, p, 0, pad);
            p[pad] = (byte) type;
            System.arraycopy(data, 0, p, pad + 1, data.length);
            int c = crc(p, 0, p.length - 4);
            for (int i = 0; i < 4; i++) p[p.length - 4 + i] = (byte) (c >>> (24 - 8 * i));
            if (send != null) p = send[2].update(send[1].update(send[0].update(p)));
            DataOutputStream o = new DataOutputStream(out);
            o.writeInt(length);
            o.write(p);
            o.flush();
        }

        DataInputStream receivePacket(int expected) throws IOException {
            int[] type = new int[1];
            DataInputStream d = receive(type);
            if (type[0] != expected) throw new IOException("expected message " + expected + ", got " + type[0]);
            return d;
        }

        DataInputStream receive(int[] type) throws IOException {
            int length = in.readInt();
            if (length < 5 || length > 262144) throw new IOException("bad packet length " + length);
            int pad = 8 - (length % 8);
            byte[] p = new byte[pad + length];
            in.readFully(p);
            if (receive != null) p = receive[2].update(receive[1].update(receive[0].update(p)));
            int c = crc(p, 0, p.length - 4);
            int sent = ((p[p.length - 4] & 0xff) << 24) | ((p[p.length - 3] & 0xff) << 16) | ((p[p.length - 2] & 0xff) << 8) | (p[p.length - 1] & 0xff);
            if (c != sent) throw new IOException("CRC mismatch");
            type[0] = p[pad] & 0xff;
            return new DataInputStream(new ByteArrayInputStream(p, pad + 1, length - 5));
        }

        static BigInteger readMp(DataInputStream d) throws IOException {
            int bits = d.readUnsignedShort();
            byte[] b = new byte[(bits + 7) / 8];
            d.readFully(b);
            return new BigInteger(1, b);
        }

        static byte[] readBytes(DataInputStream d) throws IOException {
            byte[] b = new byte[d.readInt()];
            d.readFully(b);
            return b;
        }

        static String readString(DataInputStream d) throws IOException {
            return new String(readBytes(d));
        }
    }

    static class Forward {
        Socket target;
        int clientChannel;
    }

    static class Packet {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        void raw(byte[] b) { bytes.write(b, 0, b.length); }
        void raw(byte[] b, int n) { bytes.write(b, 0, n); }
        void integer(int v) { bytes.write(v >>> 24); bytes.write(v >>> 16); bytes.write(v >>> 8); bytes.write(v); }
        void mp(BigInteger n) {
            int bits = n.bitLength();
            bytes.write(bits >>> 8); bytes.write(bits);
            raw(magnitude(n));
        }
    }
}
