/*
 * Drives VncConnection against a one-connection ServerSocket that the test scripts byte by byte as
 * the RFB server. open accepts the client and trades version strings, challenge checks VNC
 * authentication against JDK DES, and serverInit sends a ServerInit and drains the client's setup
 * messages. rect and zrle write rectangles, and the results are read back from the VncCanvas pixel
 * map and cursor, with Phone finding and firing the screens shown. The fields set by open are
 * closed by stop after each test. Other tests call BitmapDecoder, the zlib and limit streams and
 * the tunnel byte queue directly with in-memory input, where bad may require an IOException.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.lang.reflect.Method;
import java.util.zip.Deflater;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.lcdui.*;
import org.junit.*;

/** RFB versions and security branches against a scripted server, the decoders' rules, DES. */
public class VncRulesTest {
    /**
     * Set by open and used by the scripted-server helpers; stop closes the session and the socket
     * after each test.
     */
    ServerSocket ss;
    DataInputStream in;
    DataOutputStream out;
    VncConnection v;

    @BeforeClass
    public static void start() throws Exception {
        Phone.behindLicence();
    }

    @After
    public void stop() throws Exception {
        if (v != null) v.disconnect();
        if (ss != null) ss.close();
        Phone.behindLicence();
    }

    /** Starts a session against a local scripted server, which announces the given version. */
    void open(String version, String password, int encodingIndex) throws Exception {
        // Port 0 takes a free port, and a backlog of 1 suffices for the single client.
        ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        v = new VncConnection(VncSessionTest.settings(ss.getLocalPort(), password, encodingIndex), null);
        // The session connects on its own, so the following accept receives its socket.
        v.startConnect();
        Socket s = ss.accept();
        // A 10-second read timeout turns a client that never answers into a failed read instead of
        // a hang.
        s.setSoTimeout(10000);
        in = new DataInputStream(s.getInputStream());
        out = new DataOutputStream(s.getOutputStream());
        out.write(version.getBytes());
        // The client's 12-byte version must echo the announced one exactly.
        byte[] b = new byte[12];
        in.readFully(b);
        assertEquals(version, new String(b));
    }

    /** Reads the VNC auth response to a challenge and checks it against the JDK's DES. */
    void challenge(String password) throws Exception {
        // The fixed seed gives the same challenge on every run.
        byte[] ch = new byte[16];
        new Random(7).nextBytes(ch);
        out.write(ch);
        byte[] key = new byte[8];
        // Each of the first 8 characters has its bit order reversed: Integer.reverse moves bit 0
        // to bit 31 and >>> 24 keeps the reversed low byte, so 's' (0x73) becomes 0xce; shorter
        // passwords leave zeros.
        for (int i = 0; i < password.length() && i < 8; i++) key[i] = (byte) (Integer.reverse(password.charAt(i)) >>> 24);
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        byte[] r = new byte[16];
        in.readFully(r);
        assertArrayEquals(c.doFinal(ch), r);
    }

    Set serverInit() throws Exception {
        return serverInit(32, 16);
    }

    /** ClientInit, a w x h ServerInit, then the client's messages up to its first update request; gives the encodings. */
    Set serverInit(int w, int h) throws Exception {
        // Discards the ClientInit shared flag.
        in.readByte();
        out.writeShort(w);
        out.writeShort(h);
        // Pixel format: 32 bits per pixel, depth 24, little-endian, true colour, each maximum 255,
        // shifts 16, 8 and 0, then three padding bytes.
        out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
        out.writeInt(4);
        out.write("fake".getBytes());
        Set enc = new HashSet();
        // Reads client messages until the first update request (type 3), accepting SetPixelFormat
        // (0), SetEncodings (2), pointer events (5) and cut text (6); anything else fails.
        for (int t; (t = in.readUnsignedByte()) != 3; ) {
            if (t == 0) {
                byte[] pf = new byte[19];
                in.readFully(pf);
                assertEquals(8, pf[3]); // 8 bits per pixel, true colour BGR233
                assertEquals(1, pf[6]);
                assertEquals(6, pf[15]);
            } else if (t == 2) {
                // After a padding byte, the count and then signed 32-bit encodings, so
                // pseudo-encodings such as -239 arrive negative.
                in.readByte();
                for (int n = in.readUnsignedShort(); n > 0; n--) enc.add(new Integer(in.readInt()));
            } else if (t == 5) in.readFully(new byte[5]);
            else if (t == 6) {
                in.readFully(new byte[3]);
                in.readFully(new byte[in.readInt()]);
            }
            else fail("message " + t);
        }
        // The rest of the update request: incremental flag, x, y, width and height.
        in.readFully(new byte[9]);
        return enc;
    }

    /**
     * Rectangle header: x, y, width and height as 16-bit values and the encoding as a signed
     * 32-bit value.
     */
    void rect(int x, int y, int w, int h, int enc) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(enc);
    }

    /**
     * One Deflater for the whole test, since the client inflates all ZRLE data of a session as one
     * continuing stream.
     */
    Deflater zip = new Deflater();

    void zrle(int x, int y, byte[] tile) throws IOException {
        zrle(x, y, 4, 4, tile);
    }

    /** A ZRLE rectangle of one tile, compressed with a sync flush; gives the compressed size. */
    int zrle(int x, int y, int w, int h, byte[] tile) throws IOException {
        // SYNC_FLUSH outputs everything so far up to a byte boundary without ending the stream;
        // the 64 spare bytes cover incompressible tiles.
        zip.setInput(tile);
        byte[] z = new byte[tile.length + 64];
        int n = zip.deflate(z, 0, z.length, Deflater.SYNC_FLUSH);
        rect(x, y, w, h, 16);
        out.writeInt(n);
        out.write(z, 0, n);
        return n;
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** Skips client messages up to the next key press; gives its keysym. */
    int key() throws IOException {
        while (true) {
            int t = in.readUnsignedByte();
            if (t != 4) {
                in.readFully(new byte[t == 3 ? 9 : 5]);
                continue;
            }
            boolean down = in.readByte() == 1;
            in.readShort();
            int k = in.readInt();
            if (down) return k;
        }
    }

    @Test
    public void rfb33PasswordEveryEncodingCursorAndKeys() throws Exception {
        open("RFB 003.003\n", "secret1", 0);
        // RFB 3.3: the server names the security type as a 32-bit word, 2 for VNC authentication,
        // and result 0 below means success.
        out.writeInt(2);
        challenge("secret1");
        out.writeInt(0);
        Set enc = serverInit();
        assertTrue(enc + "", enc.contains(new Integer(16)) && enc.contains(new Integer(5)) && enc.contains(new Integer(-239)));
        // FramebufferUpdate header with 11 rectangles.
        out.write(b(0, 0, 0, 11));
        rect(0, 0, 2, 2, 0);
        out.write(b(1, 2, 3, 4));
        // CopyRect from (0, 0) repeats the raw square at columns 2 and 3.
        rect(2, 0, 2, 2, 1);
        out.write(b(0, 0, 0, 0));
        // RRE: one subrectangle, background 5, colour 6 at (1, 1) sized 2x2, giving 5, 6, 6, 5 in
        // row 1.
        rect(4, 0, 4, 4, 2);
        out.write(b(0, 0, 0, 1, 5, 6, 0, 1, 0, 1, 0, 2, 0, 2));
        // CoRRE: background 7 and one 1x4 subrectangle of colour 8 at (0, 0), so column 8 reads 8
        // in every row.
        rect(8, 0, 4, 4, 4);
        out.write(b(0, 0, 0, 1, 7, 8, 0, 0, 1, 4));
        // Hextile subencoding 14 sets background 9 and foreground 10 with one subrectangle; 0x12
        // puts it at (1, 2) and 0x10 makes it 2x1, so row 2 columns 13 and 14 get 10.
        rect(12, 0, 4, 4, 5);
        out.write(b(14, 9, 10, 1, 0x12, 0x10));
        // ZRLE subencoding 1: the tile is solid colour 11.
        zrle(16, 0, b(1, 11));
        zrle(20, 0, b(5, 20, 21, 22, 23, 24, 0x40, 0, 0, 0, 0, 0, 0, 0)); // 4-bit index 4
        // Plain RLE: colour 30 for 9 + 1 = 10 pixels, then colour 31 for 5 + 1 = 6, so row 2
        // switches at column 26.
        zrle(24, 0, b(128, 30, 9, 31, 5));
        // Palette RLE with entries 40 and 41: 0x81 runs index 1 for 14 + 1 = 15 pixels, then index
        // 0 gives one pixel of 40 at the tile's last position.
        zrle(28, 0, b(130, 40, 41, 0x81, 14, 0));
        // Subencoding 0 with 16 zero pixels: a raw tile.
        zrle(16, 4, new byte[17]);
        // Cursor with hotspot (1, 1), 2x2 pixels, then one mask byte per row: 0x80 keeps only the
        // first pixel of row 0.
        rect(1, 1, 2, 2, -239);
        out.write(b(0xff, 1, 2, 0xc0, 0x80, 0x40));
        out.flush();
        VncCanvas c = (VncCanvas) Phone.waitFor(VncCanvas.class);
        byte[][] p = c.mapView.pixels;
        assertArrayEquals(b(1, 2, 1, 2, 5, 5, 5, 5, 8, 7, 7, 7, 9, 9, 9, 9, 11, 11, 11, 11, 24, 20, 20, 20, 30, 30, 30, 30, 41, 41, 41, 41), p[0]);
        assertArrayEquals(b(3, 4, 3, 4, 5, 6, 6, 5, 8, 7, 7, 7, 9, 9, 9, 9), Arrays.copyOf(p[1], 16));
        assertEquals(10, p[2][13]);
        assertEquals(10, p[2][14]);
        assertEquals(31, p[2][26]);
        assertEquals(40, p[3][31]);
        Cursor cur = c.getCursor();
        assertEquals(1, cur.hotX);
        assertEquals(2, cur.width);
        int[] argb = new int[4];
        cur.image.getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertEquals(0xffffffff, argb[0]); // BGR233 255 is white
        assertEquals(0, argb[1] >>> 24); // masked out
        // The key menu's sixth entry is Esc; Ctrl+key sends Control around the key.
        Phone.fire(c, "Keys");
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        // Five steps right from the first entry reach the sixth.
        for (int i = 0; i < 5; i++) menu.keyPressed(menu.getKeyCode(Canvas.RIGHT));
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        assertEquals(0xff1b, key());
        // The Control key down event (0xffe3) must come before the 'c'.
        c.controller.sendCtrlKey('c');
        assertEquals(0xffe3, key());
        assertEquals('c', key());
    }

    @Test
    public void rfb37NoneAsksHextileNotZrle() throws Exception {
        open("RFB 003.007\n", "", 1);
        // RFB 3.7 security list: one type, None, which the client must pick.
        out.write(b(1, 1));
        assertEquals(1, in.readByte());
        Set enc = serverInit(); // 3.7 sends no security result after None
        assertTrue(enc + "", enc.contains(new Integer(5)) && !enc.contains(new Integer(16)));
    }

    @Test
    public void rfb38RefusalsShowMessagesThenRawOnly() throws Exception {
        open("RFB 003.008\n", "wrong", 2);
        // RFB 3.8 offers only type 2; the failure result 1 below is followed by a 6-byte reason,
        // which the alert must show.
        out.write(b(1, 2));
        assertEquals(2, in.readByte());
        challenge("wrong");
        out.writeInt(1);
        out.writeInt(6);
        out.write("denied".getBytes());
        Alert a = (Alert) Phone.waitFor(Alert.class);
        assertEquals("VNC authentication failed: denied", a.getString());
        ss.close();
        open("RFB 003.008\n", "", 0);
        // Zero security types, then a 4-byte reason; the alert shows a fixed refusal text.
        out.write(b(0, 0, 0, 0, 4));
        out.write("busy".getBytes());
        // Waits for an alert other than the earlier one.
        for (int i = 0; i < 50 && (Phone.cur() == a || !(Phone.cur() instanceof Alert)); i++) Thread.sleep(100);
        assertEquals("The VNC server refused the connection.", ((Alert) Phone.cur()).getString());
        ss.close();
        open("RFB 003.008\n", "secret1", 2);
        out.write(b(1, 2));
        in.readByte();
        challenge("secret1");
        out.writeInt(0);
        Set enc = serverInit();
        // With encoding index 2 neither Hextile nor ZRLE is asked for.
        assertFalse(enc + "", enc.contains(new Integer(5)) || enc.contains(new Integer(16)));
    }

    @Test
    public void emptyPasswordIsAskedAndCancelEndsSession() throws Exception {
        open("RFB 003.008\n", "", 0);
        out.write(b(1, 2));
        in.readByte();
        // An empty password makes the client ask for one before answering the challenge;
        // cancelling returns to the connection list and must end the session.
        out.write(new byte[16]);
        Phone.fire(Phone.waitFor(TextBox.class), "Cancel");
        Phone.waitFor(ConnectionListScreen.class);
        for (int i = 0; i < 20 && v.isRunning(); i++) Thread.sleep(100);
        assertFalse(v.isRunning());
    }

    @Test
    public void zrleRectangleIsReadToItsEndThenTheNextInStep() throws Exception {
        open("RFB 003.008\n", "", 0);
        out.write(b(1, 1));
        in.readByte();
        out.writeInt(0);
        serverInit(56, 9);
        // A raw tile of noise: stored, its flush marker lies past the inflater's first 512-byte read.
        byte[] tile = new byte[1 + 56 * 9];
        new Random(3).nextBytes(tile);
        // Subencoding 0 makes the tile raw: 504 random pixels follow.
        tile[0] = 0;
        out.write(b(0, 0, 0, 1));
        // 517 = 2-byte zlib header + 5-byte stored block header + the 505 bytes + the 5-byte empty
        // block of the sync flush.
        assertEquals(517, zrle(0, 0, 56, 9, tile));
        out.write(b(0, 0, 0, 1));
        // This tile shows up only if the client consumed the previous rectangle's compressed data
        // exactly to its end.
        zrle(4, 4, b(1, 77));
        out.flush();
        VncCanvas c = (VncCanvas) Phone.waitFor(VncCanvas.class);
        for (int i = 0; i < 100 && c.mapView.pixels[4][4] != 77; i++) Thread.sleep(100);
        assertEquals(77, c.mapView.pixels[4][4]);
        // Pixel (55, 8) is the tile's last: offset 8 * 56 + 55, plus 1 for the subencoding byte.
        assertEquals(tile[8 * 56 + 55 + 1], c.mapView.pixels[8][55]);
    }

    static BitmapDecoder frame() {
        return new BitmapDecoder(64, 64, 10, 10);
    }

    /**
     * Passes only on IOException; another exception fails with its text, and a normal return fails
     * as accepted.
     */
    static void bad(Callable c) {
        try {
            c.call();
            fail("accepted");
        } catch (IOException expected) {
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /**
     * Unlike Runnable, call may throw checked exceptions.
     */
    interface Callable { void call() throws Exception; }

    static InputStream s(int... v) {
        return new ByteArrayInputStream(b(v));
    }

    @Test
    public void decodersCheckRunsIndicesAndBounds() throws Exception {
        final BitmapDecoder f = frame();
        // Colour 7 runs 255 + 255 + 10 + 1 = 521 pixels; colour 8 runs 14 * 255 + 4 + 1 = 3575,
        // and together they fill 4096 = 64 * 64 exactly.
        f.decodeRle(0, 0, 64, 64, s(7, 255, 255, 10, 8, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 4));
        assertEquals(7, f.pixels[8][8]); // 255 + 255 + 11 = 521 pixels: row 8, column 8 is the last
        assertEquals(8, f.pixels[8][9]);
        // A run byte of 16 means 17 pixels, more than the 16 of a 4x4 tile.
        bad(new Callable() { public void call() throws Exception { f.decodeRle(0, 0, 4, 4, s(1, 16)); } });
        // Palette size 130 - 128 = 2, so index 2 is out of range.
        bad(new Callable() { public void call() throws Exception { f.decodePaletteRle(0, 0, 4, 4, 130, s(1, 2, 2)); } });
        // The same out-of-range index as a run (0x82) must fail too.
        bad(new Callable() { public void call() throws Exception { f.decodePaletteRle(0, 0, 4, 4, 130, s(1, 2, 0x82, 0)); } });
        // Three entries take 2 bits per pixel, and 0xc0 starts with index 3.
        bad(new Callable() { public void call() throws Exception { f.decodePackedPalette(0, 0, 4, 1, 3, s(1, 2, 3, 0xc0)); } });
        // x = 60 with width 8 runs past the 64-pixel frame.
        bad(new Callable() { public void call() throws Exception { f.decodeRaw(60, 0, 8, 1, s(new int[8])); } });
        // The subrectangle at x = 15 (0xf0) with width 2 (0x10) ends at 17, outside the 16-pixel
        // tile.
        bad(new Callable() { public void call() throws Exception { f.decodeHextile(0, 0, 16, 16, new CountingInputStream(s(8, 1, 0xf0, 0x10), null)); } });
        // Sixteen entries take 4 bits per pixel: 0x9f gives indices 9 and 15.
        f.decodePackedPalette(0, 0, 2, 1, 16, s(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0x9f));
        assertEquals(9, f.pixels[0][0]);
        assertEquals(15, f.pixels[0][1]);
        // Background set in one tile carries to the next; the raw tile arrives one byte per read.
        f.decodeHextile(0, 0, 20, 2, new CountingInputStream(s(2, 33, 0), null));
        assertEquals(33, f.pixels[1][19]);
        f.decodeRaw(0, 0, 3, 1, new FilterInputStream(s(4, 5, 6)) {
            // read gives at most one byte per call, so decodeRaw must keep reading until the
            // rectangle is full.
            public int read(byte[] b, int o, int l) throws IOException { return super.read(b, o, 1); }
        });
        assertEquals(6, f.pixels[0][2]);
    }

    @Test(timeout = 5000)
    public void rleEndingEarlyIsRejected() throws Exception {
        // Colour 7 for 4 pixels, then the stream ends with 12 pixels missing; the timeout catches
        // a decoder that keeps waiting instead of throwing.
        bad(new Callable() { public void call() throws Exception { frame().decodeRle(0, 0, 4, 4, s(7, 3)); } });
    }

    /** A session with no security; the client's messages are read by the test. */
    void plain() throws Exception {
        open("RFB 003.008\n", "", 0);
        out.write(b(1, 1));
        in.readByte();
        out.writeInt(0);
        serverInit();
    }

    @Test
    public void keysAndUpdateRequestsFromTwoThreadsStayWhole() throws Exception {
        plain();
        // The update request sender is private, so it is reached through reflection.
        final Method m = VncConnection.class.getDeclaredMethod("sendFramebufferUpdateRequest", int.class, int.class, int.class, int.class, boolean.class);
        m.setAccessible(true);
        Thread t = new Thread() { public void run() {
            try { for (int i = 0; i < 3000; i++) m.invoke(v, 1, 2, 3, 4, true); } catch (Exception e) { }
        } };
        t.start();
        for (int i = 0; i < 3000; i++) v.sendKey('a');
        t.join();
        // 3000 presses send 6000 key events (down and up) and 3000 requests; any message
        // interleaved inside another misaligns the read and fails the type check.
        for (int keys = 0, asks = 0; keys < 6000 || asks < 3000; ) {
            int type = in.readUnsignedByte();
            byte[] rest = new byte[type == 3 ? 9 : type == 5 ? 5 : 7];
            in.readFully(rest);
            // rest[8] is the low byte of the height, 4, which tells these requests apart from the
            // client's own.
            if (type == 3 && rest[8] == 4) asks++;
            if (type == 4) keys++;
            assertTrue("message " + type + " " + Arrays.toString(rest), type == 3 || type == 5 || type == 4 && rest[6] == 'a');
        }
    }

    @Test
    public void latin1AndUnicodeKeysKeepTheirKeysyms() throws Exception {
        plain();
        // A Latin-1 character keeps its code point, the euro sign outside Latin-1 gets 0x01000000
        // plus its code point, and backspace maps to 0xff08.
        v.sendText("\u00e9\u20ac\b");
        assertEquals(0xe9, key());
        assertEquals(0x010020ac, key());
        assertEquals(0xff08, key());
    }

    @Test
    public void refusalWithNoSecurityTypesClosesTheConnection() throws Exception {
        open("RFB 003.008\n", "", 0);
        out.write(b(0, 0, 0, 0, 4));
        out.write("busy".getBytes());
        // After the refusal the client closes its socket, so the read sees end of stream.
        assertEquals(-1, in.read());
        assertFalse(v.isRunning());
        Phone.waitFor(Alert.class); // the warning comes on the UI thread, after the close
    }

    @Test
    public void zlibRectangleStreamsSkip() throws Exception {
        LimitedInputStream l = new LimitedInputStream();
        // Limited to 4 of the 5 bytes: skipping 2 leaves 3 next.
        l.setSource(s(1, 2, 3, 4, 5), 4);
        assertEquals(2, l.skip(2));
        assertEquals(3, l.read());
        Deflater d = new Deflater();
        d.setInput(new byte[] {1, 2});
        d.finish();
        byte[] z = new byte[64];
        // The two inflated bytes come out, then end of stream, and skipping at the end gives 0.
        InputStream in = new ZlibInputStream(new ByteArrayInputStream(z, 0, d.deflate(z)));
        assertEquals(2, in.read(new byte[8]));
        assertEquals(-1, in.read());
        assertEquals(0, in.skip(4));
    }

    @Test(timeout = 20000)
    public void tunnelQueueWaitsSkipsAndKeepsOrder() throws Exception {
        final ByteQueueInputStream q = new ByteQueueInputStream();
        // The writer waits 300 ms first, so the first read must block instead of returning 0.
        new Thread() {
            public void run() {
                try { Thread.sleep(300); } catch (InterruptedException e) {}
                q.append(new byte[] {1, 2, 3, 4});
                for (int i = 0; i < 30000; i++) q.append(new byte[] {(byte) i});
            }
        }.start();
        byte[] b = new byte[3];
        assertEquals(1, q.read(b, 0, 3)); // waits for the data instead of giving 0
        assertEquals(1, b[0]);
        // skip gives the number of bytes skipped, here the 2.
        assertEquals(1, q.skip(1));
        assertEquals(3, q.read());
        assertEquals(4, q.read());
        // The 30000 one-byte appends must read back in order whatever chunk sizes read returns.
        for (int i = 0; i < 30000;) {
            int n = q.read(b, 0, 3);
            for (int j = 0; j < n; j++, i++) assertEquals((byte) i, b[j]);
        }
    }
}
