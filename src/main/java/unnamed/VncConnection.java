/*
 * Runs a client for the RFB remote framebuffer protocol, over a direct socket or an SSH tunnel,
 * drawing the remote screen on a VncCanvas and sending pointer and key input back. openConnection
 * opens the link, then the handshake runs as a chain: negotiateVersion calls negotiateSecurity,
 * which may call authenticate, then readSecurityResult, then readServerInit. readServerInit starts
 * a reader thread that sends each server message to its decoder, and a single polling thread that
 * asks for screen updates after input has arrived. These threads and the caller's input methods
 * share disconnected, readingMessage, reconnecting and the timestamp fields, and every send method
 * is synchronized so their messages cannot interleave. When the stream ends, or a read fails with
 * one of two error texts, the reader thread waits 3 seconds and starts a new ConnectTask.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class VncConnection implements GameControl
{

    /**
     * authenticate stores the password it used here, so a reconnect answers the challenge with it
     * before trying config.password or a prompt.
     */
    public String password = null;

    private StreamConnection socket;

    /**
     * Set only when the SSH path is taken; disconnect and the reconnect path close it when it is
     * non-null.
     */
    private PacketSink sshTunnel;

    /**
     * In the SSH path, onTunnelData appends tunnel data here, and it is the source wrapped by
     * inputStream.
     */
    public ByteQueueInputStream tunnelBuffer;

    /**
     * Counts bytes read; it wraps either the socket input or tunnelBuffer, and disconnect sets it
     * to null after closing it.
     */
    private CountingInputStream inputStream;

    /**
     * Counts bytes written; bytesTransferred and disconnect add its bytesWritten to
     * inputStream.bytesRead.
     */
    private BufferedFlushStream outputStream;

    private VncCanvas canvas;

    /**
     * Same object as canvas.mapView, cast in readServerInit; the decoders draw into it.
     */
    private BitmapDecoder frameBuffer;

    private int bitsPerPixel; // usually 8, 16 or 32

    /**
     * Always bitsPerPixel / 8, so 32 gives 4, 16 gives 2 and 8 gives 1; decodeCursor sizes its
     * pixel data with it.
     */
    private int bytesPerPixel;

    private int depth;

    private boolean bigEndian;

    private boolean trueColour;

    // maximum colour value = 2^n - 1 where n is the number of bits of that
    // colour in the original pixel
    private int redMax;

    private int greenMax;

    private int blueMax;

    // how much to shift each colour to get it into the least significant bits
    private int redShift;

    private int greenShift;

    private int blueShift;

    /**
     * Maps the first byte of a pixel to an ARGB int; readColourMap replaces it and
     * convertPixelsInto reads it.
     */
    private int[] colourMap;

    public ConnectionSettings config;

    /**
     * Set by disconnect and cleared by openConnection; both background loops check it to stop, and
     * the error paths check it to avoid a second warning.
     */
    public boolean disconnected = false;

    /**
     * Created on the first ZRLE rectangle and kept for later rectangles of the same connection;
     * the reader thread nulls both before reconnecting, so a new connection starts a new inflater.
     */
    private LimitedInputStream zlibBuffer = null;

    private InputStream zlibStream = null;

    /**
     * True from the reader thread's reconnect until readServerInit finishes; it keeps the view
     * position and pauses the polling thread.
     */
    private boolean reconnecting = false;

    /**
     * True while the reader thread handles a message; the polling thread sends no request while it
     * is set.
     */
    public boolean readingMessage = false;

    /**
     * View origin used by the last update request; compared with the current view to choose a
     * non-incremental request.
     */
    private int requestedViewX = 0, requestedViewY = 0;

    /**
     * Minimum milliseconds between the last frame and the next polled update request, read once
     * when the class loads from the "bufferupdate" setting.
     */
    private static final int bufferUpdateDelay = SettingsStore.getInt("bufferupdate",
            MobileDesktop.checkLicense());

    /**
     * Created once; because it stays non-null, a reconnect does not start a second polling thread.
     */
    private Runnable updateRequester;

    /**
     * After negotiateVersion these hold the version in use, capped at 3.8.
     */
    private int serverMajor, serverMinor;

    /**
     * Time the last framebuffer update was fully decoded; 0 before the first one.
     */
    private long lastFrameTime;

    /**
     * Time of the last input, set by noteInput.
     */
    private long lastInputTime;

    /**
     * Time the polling thread last sent a request; a new one waits until input is newer than this.
     */
    private long lastUpdateRequest;

    /**
     * Set when the "usecachedcanvas" setting is false; then a moved view gets a non-incremental
     * request.
     */
    private boolean noCachedCanvas = false;

    /**
     * Passed to ConnectionListScreen.saveConnections when the SSH prompt saves credentials;
     * whether it is null is also passed to CredentialPrompt.
     */
    public Vector listeners;

    public VncConnection(ConnectionSettings config, Vector listeners)
    {
        this.config = config;
        this.listeners = listeners;
        canvas = new VncCanvas(this);
        canvas.setZoom(config.scaleMode, 0, 0);
        // Both branches call prepare; the setting only decides noCachedCanvas.
        if (!SettingsStore.getBoolean("usecachedcanvas", true))
        {
            noCachedCanvas = true;
            canvas.prepare();
        }
        else
        {
            canvas.prepare();
        }
        canvas.showPopup(LocalizedStrings.getString(94));
        // Starts a new log buffer for this connection.
        Log.buffer = new StringBuffer();
    }

    public final void startConnect()
    {
        // Runs openConnection on a new thread so the caller is not blocked by network I/O.
        new Thread(new ConnectTask(this)).start();
    }

    /**
     * query running state
     */

    public final boolean isRunning()
    {
        if (disconnected)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * True when the server version is below major.minor; for 3.7 against (3, 8) the minors decide
     * and it is true, for 4.0 against (3, 8) the majors decide and it is false.
     */
    private boolean isServerOlderThan(int major, int minor)
    {
        return !(serverMajor >= major && (serverMajor != major || serverMinor >= minor));
    }

    /**
     * Opens the link and starts the handshake; any failure is shown on the canvas and passed to
     * disconnect unless disconnected is already set.
     */
    void openConnection()
    {
        try
        {
            Log.log("Connecting to VNC...");
            disconnected = false;
            // A direct socket is used only when neither the connection's useSsh nor the global
            // "sshtunnel" setting is on.
            if (!config.useSsh && !SettingsStore.getBoolean("sshtunnel", false))
            {
                socket = (StreamConnection) Connector.open(ErrorMessages
                        .identity("socket://" + config.address + ":"
                                + config.port), Connector.READ_WRITE);
                // Each wrapper is given the previous wrapper of the same kind as its second
                // argument, null on the first connect.
                inputStream = new CountingInputStream(socket.openInputStream(),
                        inputStream);
                outputStream = new BufferedFlushStream(socket
                        .openOutputStream(), outputStream);
                // On the direct path the whole handshake runs on this thread; on the SSH path it
                // runs in the prompt's execute callback.
                negotiateVersion();
            }
            else
            {
                canvas.showPopup(LocalizedStrings.getString(95));
                String sshHost, sshUser, sshPassword;
                int sshPort;
                // The global tunnel setting wins over the connection's own SSH fields.
                if (SettingsStore.getBoolean("sshtunnel", false))
                {
                    sshHost = SettingsStore.getString("sshhost", null);
                    sshPort = SettingsStore.getInt("sshport", 22);
                    sshUser = SettingsStore.getString("sshusername", null);
                    sshPassword = SettingsStore.getString("sshpassword", null);
                }
                else
                {
                    sshHost = config.sshHost;
                    sshPort = config.sshPort;
                    sshUser = config.sshUser;
                    sshPassword = config.sshPassword;
                }

                CredentialPrompt identityPrompt = new CredentialPrompt(sshHost,
                        sshUser, sshPassword, listeners != null)
                {

                    // Stores the entered SSH credentials in the connection settings and saves the
                    // whole connection list.
                    public final void savePassword(String username, String sshPassword)
                    {
                        config.sshUser = username;
                        config.sshPassword = sshPassword;
                        ConnectionListScreen.saveConnections(listeners);
                    }

                    public final void setTitle(String title)
                    {
                        statusSink.showPopup(title);
                    }

                    // Data is queued into tunnelBuffer only while busy is set; otherwise it is
                    // logged and dropped.
                    public final void onTunnelData(byte[] data)
                    {
                        Log.log("Received SSH data: " + data.length);
                        if (busy)
                        {
                            tunnelBuffer.append(data);
                        }
                    }

                    // When all is false and the client is still connected, an IOException is
                    // stored in tunnelBuffer.error and a warning is shown, using s if present,
                    // else the exception's message.
                    public final void reportError(String s, Exception e, boolean all)
                    {
                        Log.log("ssh disconnected: " + all);
                        Log.log(s);
                        Log.log(e);
                        if (!all && !disconnected)
                        {
                            if (e instanceof IOException)
                            {
                                tunnelBuffer.error = (IOException) e;
                            }
                            if (s != null)
                            {
                                statusSink.showWarning(s, true);
                            }
                            else if (e != null)
                            {
                                statusSink.showWarning(ErrorMessages.errorMessage(e), true);
                            }

                        }
                    }

                    // Runs the RFB handshake over the tunnel; failures are reported and
                    // disconnected the same way as in openConnection.
                    public final void execute()
                    {
                        try
                        {
                            negotiateVersion();
                        }
                        catch (Exception e)
                        {
                            Log.log(e);
                            if (!disconnected)
                            {
                                canvas.showWarning(e instanceof NumberFormatException ? LocalizedStrings.getString(96)
                                        : ErrorMessages.errorMessage(e), true);
                                disconnect();
                            }
                        }
                    }

                    public final String getUser()
                    {
                        return config.password;
                    }
                };
                // Must be set before the tunnel starts, because the callbacks above report through
                // statusSink.
                identityPrompt.statusSink = canvas;

                // The tunnel forwards to config.address and config.port from the SSH host.
                sshTunnel = new PacketSink(sshHost, sshPort, config.address,
                        config.port, false, 0, 16384,
                        identityPrompt, ErrorMessages.createNetConnection());
                // Output goes into the tunnel through an adapter, and input comes from
                // tunnelBuffer, so the handshake code reads and writes the same way on both paths.
                outputStream = new BufferedFlushStream(new OutputAdapter(
                        sshTunnel), outputStream);
                tunnelBuffer = new ByteQueueInputStream();
                inputStream = new CountingInputStream(tunnelBuffer,
                        inputStream);
                sshTunnel.start();
            }
        }
        catch (Exception e)
        {
            Log.log("Connecting error: " + e);
            if (!disconnected)
            {
                // negotiateVersion throws NumberFormatException for a banner without "RFB" or with
                // unparsable numbers; it gets its own message.
                if (e instanceof NumberFormatException)
                {
                    canvas.showWarning(LocalizedStrings.getString(96), true);
                }
                else
                {
                    canvas.showWarning(ErrorMessages.errorMessage(e), true);
                }
                disconnect(); // try to close streams and sockets
            }
        }
    }

    /**
     * Reads the 12-byte server banner such as "RFB 003.008\n" and answers with the version to use,
     * then moves on to security.
     */
    public final void negotiateVersion() throws IOException
    {
        byte initial[] = new byte[12];
        inputStream.readFully(initial, initial.length);
        canvas.showPopup(LocalizedStrings.getString(97));
        String proto = new String(initial);
        Log.log("Protocol:" + proto);
        if (!proto.startsWith("RFB"))
        {
            throw new NumberFormatException();
        }
        // For "RFB 003.008\n", characters 4 to 6 give "003" and characters 8 to 10 give "008", so
        // the version is 3.8.
        serverMajor = Integer.parseInt(proto.substring(4, 7));
        serverMinor = Integer.parseInt(proto.substring(8, 11));
        // A server at 3.8 or newer is answered with 3.8; an older server gets its own banner
        // echoed back.
        if (!isServerOlderThan(3, 8))
        {
            serverMajor = 3;
            serverMinor = 8;
            proto = "RFB 003.008\n";
            byte[] msg = proto.getBytes();
            outputStream.write(msg);
        }
        else
        {
            byte[] msg = proto.getBytes();
            outputStream.write(msg);
        }
        outputStream.flush();
        negotiateSecurity();
    }

    /**
     * Chooses a security type, then continues with authentication, the security result or the
     * server init, as the type and version require.
     */
    private void negotiateSecurity() throws IOException
    {
        int secType = 0;
        canvas.showPopup(LocalizedStrings.getString(98));
        if (!isServerOlderThan(3, 7))
        { // 3.7 and later
            int nSecTypes;
            try
            {
                nSecTypes = inputStream.read();
            }
            catch (Exception ex)
            {
                throw new IOException(LocalizedStrings.getString(99));
            }
            Log.log("Number of security types:" + nSecTypes);
            // A zero count means the server refused; the reason string is read and logged, then
            // the client disconnects.
            if (nSecTypes == 0)
            {
                byte retBytes[] = readCountedBytes();
                Log.log("reason: " + new String(retBytes));
                canvas.showWarning(LocalizedStrings.getString(100), true);
                disconnect();
                return;
            }
            secType = inputStream.read();
            Log.log("SecurityType: " + secType);
            // The first listed type is the default and any later type below 3 replaces it; for a
            // list 2, 16, 1 the choice goes 2, then 16 is skipped, then 1.
            for (int k = 1; k < nSecTypes; k++)
            {
                int tempSecType = inputStream.read();
                Log.log("SecurityType: " + tempSecType);
                if (tempSecType < 3)
                {
                    secType = tempSecType;
                }
            }
            outputStream.write(secType);
            outputStream.flush();
        }
        else
        { // Before 3.7 server chooses security type for client
            // Servers before 3.7 send their chosen type as a 4-byte integer and get no reply.
            secType = inputStream.readInt();
        }
        if (secType == 0)
        {
            canvas.showWarning(LocalizedStrings.getString(100), true);
            disconnect();
            return;
        }
        else if (secType == 1)
        {
            // Type 1 needs no authentication; only 3.8 sends a security result for it, older
            // servers go straight to the init.
            if (!isServerOlderThan(3, 8))
            {
                readSecurityResult();
            }
            else
            {
                readServerInit();
            }
        }
        else if (secType == 2)
        {
            // Type 2 uses the stored password first, then prompts if config.password is empty,
            // else uses config.password.
            if (password != null)
            {
                authenticate(password);
            }
            else if (config.password.length() == 0)
            {
                // After the prompt returns, a still-null password cancels instead of
                // authenticating.
                canvas.promptPassword();
                if (password == null)
                {
                    canvas.cancelPrompt();
                }
                else
                {
                    authenticate(password);
                }
            }
            else
            {
                authenticate(config.password);
            }
        }
        else
        {
            // Any other type only shows a warning with its number and does not disconnect.
            canvas.showWarning(LocalizedStrings.getStringWithArg(101, ""
                    + secType), true);
        }
    }

    /**
     * 256-entry table indexed by an unsigned byte value; reverseKeyBits maps each key byte through
     * it.
     */
    private static final int[] bitReverse =
    { 0x0000, 0x0080, 0x0040, 0x00c0, 0x0020, 0x00a0, 0x0060, 0x00e0, 0x0010,
            0x0090, 0x0050, 0x00d0, 0x0030, 0x00b0, 0x0070, 0x00f0, 0x0008,
            0x0088, 0x0048, 0x00c8, 0x0028, 0x00a8, 0x0068, 0x00e8, 0x0018,
            0x0098, 0x0058, 0x00d8, 0x0038, 0x00b8, 0x0078, 0x00f8, 0x0004,
            0x0084, 0x0044, 0x00c4, 0x0024, 0x00a4, 0x0064, 0x00e4, 0x0014,
            0x0094, 0x0054, 0x00d4, 0x0034, 0x00b4, 0x0074, 0x00f4, 0x000c,
            0x008c, 0x004c, 0x00cc, 0x002c, 0x00ac, 0x006c, 0x00ec, 0x001c,
            0x009c, 0x005c, 0x00dc, 0x003c, 0x00bc, 0x007c, 0x00fc, 0x0002,
            0x0082, 0x0042, 0x00c2, 0x0022, 0x00a2, 0x0062, 0x00e2, 0x0012,
            0x0092, 0x0052, 0x00d2, 0x0032, 0x00b2, 0x0072, 0x00f2, 0x000a,
            0x008a, 0x004a, 0x00ca, 0x002a, 0x00aa, 0x006a, 0x00ea, 0x001a,
            0x009a, 0x005a, 0x00da, 0x003a, 0x00ba, 0x007a, 0x00fa, 0x0006,
            0x0086, 0x0046, 0x00c6, 0x0026, 0x00a6, 0x0066, 0x00e6, 0x0016,
            0x0096, 0x0056, 0x00d6, 0x0036, 0x00b6, 0x0076, 0x00f6, 0x000e,
            0x008e, 0x004e, 0x00ce, 0x002e, 0x00ae, 0x006e, 0x00ee, 0x001e,
            0x009e, 0x005e, 0x00de, 0x003e, 0x00be, 0x007e, 0x00fe, 0x0001,
            0x0081, 0x0041, 0x00c1, 0x0021, 0x00a1, 0x0061, 0x00e1, 0x0011,
            0x0091, 0x0051, 0x00d1, 0x0031, 0x00b1, 0x0071, 0x00f1, 0x0009,
            0x0089, 0x0049, 0x00c9, 0x0029, 0x00a9, 0x0069, 0x00e9, 0x0019,
            0x0099, 0x0059, 0x00d9, 0x0039, 0x00b9, 0x0079, 0x00f9, 0x0005,
            0x0085, 0x0045, 0x00c5, 0x0025, 0x00a5, 0x0065, 0x00e5, 0x0015,
            0x0095, 0x0055, 0x00d5, 0x0035, 0x00b5, 0x0075, 0x00f5, 0x000d,
            0x008d, 0x004d, 0x00cd, 0x002d, 0x00ad, 0x006d, 0x00ed, 0x001d,
            0x009d, 0x005d, 0x00dd, 0x003d, 0x00bd, 0x007d, 0x00fd, 0x0003,
            0x0083, 0x0043, 0x00c3, 0x0023, 0x00a3, 0x0063, 0x00e3, 0x0013,
            0x0093, 0x0053, 0x00d3, 0x0033, 0x00b3, 0x0073, 0x00f3, 0x000b,
            0x008b, 0x004b, 0x00cb, 0x002b, 0x00ab, 0x006b, 0x00eb, 0x001b,
            0x009b, 0x005b, 0x00db, 0x003b, 0x00bb, 0x007b, 0x00fb, 0x0007,
            0x0087, 0x0047, 0x00c7, 0x0027, 0x00a7, 0x0067, 0x00e7, 0x0017,
            0x0097, 0x0057, 0x00d7, 0x0037, 0x00b7, 0x0077, 0x00f7, 0x000f,
            0x008f, 0x004f, 0x00cf, 0x002f, 0x00af, 0x006f, 0x00ef, 0x001f,
            0x009f, 0x005f, 0x00df, 0x003f, 0x00bf, 0x007f, 0x00ff };

    /**
     * Replaces every byte in place with the table entry at its unsigned value and returns the same
     * array; a negative byte b uses index 256 + b, so -1 uses 255.
     */
    private static byte[] reverseKeyBits(byte[] b)
    {
        for (int i = 0; i < b.length; i++)
        {
            if (b[i] < 0)
            {
                b[i] = (byte) bitReverse[256 + (b[i])];
            }
            else
            {
                b[i] = (byte) bitReverse[(b[i])];
            }
        }

        return b;
    }

    /**
     * Reads the 16-byte challenge, encrypts it with a DES key made from the password, sends the
     * 16-byte response, then reads the result.
     */
    private void authenticate(String pw) throws IOException
    {
        byte[] challenge = new byte[16];
        inputStream.readFully(challenge, challenge.length);
        password = pw;

        // The password may be a maximum of 8 characters
        byte[] key = new byte[8];
        // At most the first 8 password bytes are copied; for a 5-byte password the last 3 key
        // bytes stay 0.
        System
                .arraycopy(password.getBytes(), 0, key, 0,
                        password.getBytes().length > 8 ? 8 : password
                                .getBytes().length);

        reverseKeyBits(key);

        byte[] encrypted = new byte[16];
        DesCipher cipher = new DesCipher();
        cipher.setKey(key);
        // The cipher works on 8-byte blocks, so each half of the challenge is encrypted on its
        // own.
        cipher.encrypt(challenge, 0, encrypted, 0);
        cipher.encrypt(challenge, 8, encrypted, 8);

        outputStream.write(encrypted);
        outputStream.flush();
        readSecurityResult();
    }

    /**
     * Reads the 4-byte big-endian status; only its last byte is tested, and 1 means failure.
     */
    private void readSecurityResult() throws IOException
    {
        byte[] buff = new byte[4];
        inputStream.readFully(buff, buff.length);
        if (buff[3] == 1)
        {
            // Only 3.8 servers follow a failure with a length-prefixed reason, which is shown in
            // the warning.
            if (!isServerOlderThan(3, 8))
            {
                buff = readCountedBytes();
                String msg = new String(buff);
                canvas.showWarning(
                        LocalizedStrings.getStringWithArg(103, msg), true);
            }
            else
            {
                canvas.showWarning(LocalizedStrings.getString(102), true);
            }
            return;
        }
        readServerInit();
    }

    /**
     * Sends the client init, reads the server init, sends the client's pixel format and encodings,
     * starts the message threads and requests the first screen.
     */
    private void readServerInit() throws IOException
    {
        canvas.showPopup(LocalizedStrings.getString(104));
        // The client init is a single byte; 0 is sent.
        outputStream.write(0);
        outputStream.flush();

        // Java evaluates the arguments left to right, so the width is read before the height, as
        // the server sends them.
        canvas.setFrameSize(inputStream.readUnsignedShort(),
                inputStream.readUnsignedShort());
        frameBuffer = (BitmapDecoder) canvas.mapView;
        colourMap = frameBuffer.colourMap;
        // Only the first connect positions the view; a reconnect keeps where the user was.
        if (!reconnecting)
        {
            centreDisplay();
        }
        // The server init continues with the pixel format and then the length-prefixed desktop
        // name, which must both be consumed in this order.
        readPixelFormat();
        byte[] name = readCountedBytes();
        Log.log("namelength:" + name.length);
        Log.log("name:" + new String(name));
        // Sent after the server's format is read, so quality 0 leaves the fields as the server
        // gave them.
        sendPixelFormat();
        sendEncodings();

        // Reads one message type byte at a time and hands the rest of the message to its reader;
        // each reader must consume exactly its message so the next type byte lines up.
        Runnable serverMessageListener = new Runnable()
        {

            public final void run()
            {
                try
                {
                    while (!disconnected)
                    {
                        Log.log("Waiting for server message");
                        int msgType = inputStream.read();
                        // disconnect may run while read blocks; the flag is checked again so a
                        // closed stream is not treated as a message.
                        if (disconnected)
                        {
                            break;
                        }
                        readingMessage = true;
                        Log.log("Read Server Message type: " + msgType);
                        if (msgType == 0)
                        {
                            readFramebufferUpdate();
                        }
                        else if (msgType == 1)
                        {
                            readColourMap();
                        }
                        else if (msgType == 2)
                        {
                            readBell();
                        }
                        else if (msgType == 3)
                        {
                            readServerCutText();
                        }
                        else if (msgType == -1)
                        {
                            break;
                        }
                        readingMessage = false;
                        Thread.yield();
                    }
                }
                catch (Exception e)
                {
                    Log.log("ServerMessageThreadException: " + e);
                    // These two error texts lead to the reconnect path; every other error warns,
                    // disconnects and ends the thread.
                    if (e.toString().indexOf("limit of number of bytes") >= 0
                            || e.toString().indexOf(
                                    "Local connection timed out after") >= 0)
                    {
                        Log.log("Data so far: "
                                + (outputStream.bytesWritten + inputStream.bytesRead));
                        // Try to reconnect
                    }
                    else
                    {
                        if (!disconnected)
                        {
                            canvas.showWarning(ErrorMessages.errorMessage(e), true);
                        }
                        disconnect(); // try to close streams and sockets
                        Log.log("ServerMessage Thread Ended");
                        return;
                    }
                }
                // A new connection starts a new compressed stream, so the ZRLE inflater is dropped
                // and rebuilt on the next ZRLE rectangle.
                readingMessage = false;
                zlibStream = null;
                zlibBuffer = null;
                try
                {
                    Thread.sleep(3000);
                }
                catch (Exception ex)
                {
                }
                if (!disconnected)
                {
                    Log.log("Reconnecting...");
                    reconnecting = true;
                    try
                    { // the new connection replaces the streams; close the old link first
                        if (sshTunnel != null)
                        {
                            sshTunnel.disconnect(null);
                        }
                        if (socket != null)
                        {
                            socket.close();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.log(e);
                    }
                    new Thread(new ConnectTask(VncConnection.this)).start();
                }
                Log.log("ServerMessage Thread Ended");
            }
        };
        new Thread(serverMessageListener).start();
        // Any local clipboard text is sent to the server once the session starts.
        if (ErrorMessages.getClipboardText() != null)
        {
            sendClientCutText();
        }
        // With lastFrameTime at 0 the delay test in the polling thread passes as soon as input is
        // newer than the last request.
        lastFrameTime = 0L;
        sendCursorPosition();
        requestedViewX = canvas.mapView.viewX;
        requestedViewY = canvas.mapView.viewY;

        canvas.showPopup("Requesting screen...");
        // A reconnect asks only for the visible area; the first connect asks for the whole
        // framebuffer, non-incremental in both cases.
        if (reconnecting)
        {
            sendFramebufferUpdateRequest(canvas.mapView.viewX,
                    canvas.mapView.viewY, canvas.getViewWidth(), canvas
                            .getViewHeight(), false);
        }
        else
        {
            sendFramebufferUpdateRequest(0, 0, frameBuffer.mapWidth,
                    frameBuffer.mapHeight, false);
        }
        reconnecting = false;

        if (updateRequester == null)
        {
            updateRequester = new Runnable()
            {

                public final void run()
                {
                    while (!disconnected)
                    {
                        try
                        {
                            // All five must hold; for example, with lastFrameTime 1000, a delay of
                            // 500, lastInputTime 1200 and lastUpdateRequest 900, a request goes
                            // out once the clock passes 1500, and none follows until new input.
                            if (!readingMessage
                                    && !reconnecting
                                    && lastInputTime >= lastFrameTime
                                    && lastUpdateRequest < lastInputTime
                                    && lastFrameTime
                                            + bufferUpdateDelay < System
                                            .currentTimeMillis())
                            {
                                lastUpdateRequest = System.currentTimeMillis();
                                boolean incremental = true;
                                // Without a cached canvas, a view that moved since the last
                                // request gets a full, non-incremental refresh of the view area.
                                if (noCachedCanvas
                                        && (requestedViewX != canvas.mapView.viewX || requestedViewY != canvas.mapView.viewY))
                                {
                                    incremental = false;
                                }
                                requestedViewX = canvas.mapView.viewX;
                                requestedViewY = canvas.mapView.viewY;
                                sendFramebufferUpdateRequest(canvas.mapView.viewX,
                                        canvas.mapView.viewY,
                                        canvas.getViewWidth(), canvas
                                                .getViewHeight(), incremental);
                            }
                            // Polls every 100 ms; an exception is logged and the loop keeps going
                            // until disconnected.
                            Thread.sleep(100);
                        }

                        catch (Exception ex)
                        {
                            Log.log(ex);
                        }
                    }

                    Log.log("CursorBuffer Thread Ended");
                }
            };
            new Thread(updateRequester).start();
        }
    }

    /**
     * Scrolls to the configured start position and puts the cursor in the middle of the view; with
     * a 1024x768 map and a 240x320 view, position 1 scrolls to (392, 224).
     */
    private void centreDisplay()
    {
        if (config.startPosition == 1)
        {
            canvas.scrollTo((canvas.getMapWidth() - canvas.getViewWidth()) / 2,
                    (canvas.getMapHeight() - canvas.getViewHeight()) / 2);
        }
        else if (config.startPosition == 2)
        {
            // Position 2 shows the bottom-left corner.
            canvas.scrollTo(0, canvas.getMapHeight() - canvas.getViewHeight());
        }
        else
        {
            canvas.scrollTo(0, 0);
        }
        canvas.cursorX = canvas.mapView.viewX + canvas.getViewWidth() / 2;
        canvas.cursorY = canvas.mapView.viewY + canvas.getViewHeight() / 2;
        canvas.repaint();
    }

    /**
     * Recording input makes the polling thread send the next update request.
     */
    public final void noteInput()
    {
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Total bytes read and written on the current connection.
     */
    public final long bytesTransferred()
    {
        return (inputStream.bytesRead + outputStream.bytesWritten);
    }

    /**
     * Sets disconnected at once so the loops stop, then does the slow closing on a new thread so
     * the caller is not blocked.
     */
    public final void disconnect()
    {
        Log.log("Disconnecting");
        disconnected = true;
        Thread t = new Thread(new Runnable()
        {
            public final void run()
            {
                try
                {
                    // The byte counts are added to the stored data usage total before the streams
                    // are closed and nulled.
                    long total = SettingsStore.getLong("DataUsageTotal", 0L);
                    if (inputStream != null && outputStream != null)
                    {
                        SettingsStore.putLong("DataUsageTotal", total
                                + (inputStream.bytesRead + outputStream.bytesWritten));
                    }
                    if (sshTunnel != null)
                    {
                        sshTunnel.disconnect((String) null);
                    }
                    if (socket != null)
                    {
                        socket.close();
                    }
                    if (inputStream != null)
                    {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (outputStream != null)
                    {
                        outputStream.close();
                        outputStream = null;
                    }

                }
                catch (Exception e)
                {
                    Log.log(e);
                }
            }
        });
        t.start();

    }

    /**
     * Reads the 16-byte pixel format in protocol order: bpp, depth, big-endian flag, true-colour
     * flag, three 16-bit maxima, three shifts, then 3 padding bytes.
     */
    private void readPixelFormat() throws IOException
    {
        // Read Pixel Format
        Log.log("Reading pixel format");
        bitsPerPixel = inputStream.read();
        bytesPerPixel = bitsPerPixel / 8;
        depth = inputStream.read();
        bigEndian = (inputStream.read() != 0);
        trueColour = (inputStream.read() != 0);
        redMax = inputStream.readUnsignedShort();
        greenMax = inputStream.readUnsignedShort();
        blueMax = inputStream.readUnsignedShort();
        redShift = inputStream.read();
        greenShift = inputStream.read();
        blueShift = inputStream.read();
        inputStream.read();
        inputStream.read();
        inputStream.read();
    }

    /**
     * Sends a SetPixelFormat message of 20 bytes; any quality other than 0 and 1 sends the
     * server's own format back.
     */
    private synchronized void sendPixelFormat() throws IOException
    {
        Log.log("Sending Pixel Format");
        if (config.quality == 0)
        {
            return; // keep the server's pixel format
        }
        else if (config.quality == 1)
        {
            // Quality 1 uses one byte per pixel with red in bits 0 to 2, green in bits 3 to 5 and
            // blue in bits 6 to 7; the fields are changed too, so decoding uses the same format.
            bitsPerPixel = 8;
            bytesPerPixel = 1;
            depth = 8;
            bigEndian = false;
            trueColour = true;
            redMax = 7;
            greenMax = 7;
            blueMax = 3;
            redShift = 0;
            greenShift = 3;
            blueShift = 6;
        }

        outputStream.write(0); // msg type
        outputStream.write(0); // padding
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(bitsPerPixel);
        outputStream.write(depth);
        outputStream.write(bigEndian ? 1 : 0);
        outputStream.write(trueColour ? 1 : 0);
        writeU16(outputStream, redMax);
        writeU16(outputStream, greenMax);
        writeU16(outputStream, blueMax);
        outputStream.write(redShift);
        outputStream.write(greenShift);
        outputStream.write(blueShift);
        outputStream.write(0); // padding
        outputStream.write(0);
        outputStream.write(0);
        outputStream.flush();
    }

    /**
     * Sends the SetEncodings list in order of preference, from the most compressed to raw.
     */
    private synchronized void sendEncodings() throws IOException
    {
        Log.log("Sending Encoding");
        boolean zrleChosen = config.encoding == 0;
        boolean hextileChosen = config.encoding == 1;

        outputStream.write(2); // msg type
        outputStream.write(0); // padding

        // number of encodings
        outputStream.write(0);
        // Five encodings are always listed; ZRLE adds ZRLE and hextile, so encoding 0 sends 7,
        // encoding 1 sends 6 and any other value sends 5.
        outputStream.write(5 + (zrleChosen ? 2 : hextileChosen ? 1 : 0));
        // cursor pseudo-encoding (-239)
        outputStream.write(0xff);
        outputStream.write(0xff);
        outputStream.write(0xff);
        outputStream.write(0x11);
        // copy rect
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(1);
        // ZRLE (encoding 16), see decodeZrle
        if (zrleChosen)
        {
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0x10);
        }

        // hextile
        if (hextileChosen || zrleChosen)
        {
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0x5);
        }

        // CoRRE
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(0x4);

        // RRE
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(2);

        // raw
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(0);
    }

    /**
     * Reads a SetColourMapEntries message and replaces the whole colour map; the first-colour
     * value is read and dropped, so entries are stored from index 0.
     */
    public final void readColourMap() throws IOException
    {
        Log.log("Reading ColourMapEntries");
        inputStream.read();// padding
        inputStream.readUnsignedShort(); // first colour
        colourMap = new int[inputStream.readUnsignedShort()];

        // 16-bit components are reduced to their high byte
        for (int i = 0; i < colourMap.length; i++)
        {
            // Reading red, green and blue in this order relies on Java's left-to-right evaluation;
            // red 0xABCD, green 0x1234, blue 0x5678 give 0xFFAB1256.
            colourMap[i] = 0xff000000 +

            (inputStream.readUnsignedShort() << 8 & 0x00ff0000) +

            (inputStream.readUnsignedShort() & 0x0000ff00) +

            (inputStream.readUnsignedShort() >>> 8 & 0x000000ff);
        }

        // canvas.mapView is the same object as frameBuffer, so the decoders see the new map.
        canvas.mapView.colourMap = colourMap;
        Log.log("Done Reading ColourMapEntries");
    }

    /**
     * The bell message has no body after its type byte, so only a log line is needed.
     */
    public static void readBell()
    {
        Log.log("Reading Bell");
    }

    /**
     * Skips 3 padding bytes, reads the length-prefixed text and puts it on the local clipboard.
     */
    public final void readServerCutText() throws IOException
    {
        Log.log("Reading ServerCutText");
        inputStream.read();// padding
        inputStream.read();// padding
        inputStream.read();// padding
        byte[] b = readCountedBytes();
        ErrorMessages.setClipboardText(new String(b));
    }

    /**
     * Reads a 4-byte length and then that many bytes, in chunks of at most 4096 so a large
     * declared length does not allocate a large buffer before data arrives; 10000 is read as 4096,
     * 4096 and 1808, and 0 gives an empty array.
     */
    private byte[] readCountedBytes() throws IOException
    {
        int remaining = inputStream.readInt();
        if (remaining < 0)
        {
            throw new IOException("Invalid length: " + remaining);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(remaining, 4096)];
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            inputStream.readFully(chunk, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Throws when the rectangle reaches past limitW or limitH, checking the right and bottom edges
     * only.
     */
    private void checkRect(int x, int y, int w, int h, int limitW, int limitH)
            throws IOException
    {
        if (x + w > limitW || y + h > limitH)
        {
            throw new IOException("Invalid rectangle");
        }
    }

    /**
     * Sends the clipboard text as a ClientCutText message: type, 3 padding bytes, 4-byte length,
     * then the bytes in the platform's default encoding.
     */
    private synchronized void sendClientCutText() throws IOException
    {
        Log.log("Sending ClientCutText");
        outputStream.write(6); // msg type
        outputStream.write(0); // padding
        outputStream.write(0);
        outputStream.write(0);
        byte[] s = ErrorMessages.getClipboardText().getBytes();
        writeU32(outputStream, s.length);
        outputStream.write(s);
    }

    /**
     * Sends a 10-byte FramebufferUpdateRequest after clamping the area to the framebuffer.
     */
    private synchronized void sendFramebufferUpdateRequest(int x, int y, int w, int h,
            boolean incremental) throws IOException
    {
        // For example x -10 becomes 0, and with a map 1024 wide, x 900 and w 300 give w 124.
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        // Don't try to update anything to the right/below of our current width/
        // height
        if (w + x > canvas.getMapWidth())
        {
            w = canvas.getMapWidth() - x;
        }

        if (h + y > canvas.getMapHeight())
        {
            h = canvas.getMapHeight() - y;
        }

        Log.log("Sending FrameBufferUpdateRequest " + x + "," + y + "," + w
                + "," + h + ", " + incremental);
        outputStream.write(3); // msg type
        outputStream.write(incremental ? 1 : 0); // incremental flag
        writeU16(outputStream, x);
        writeU16(outputStream, y);
        writeU16(outputStream, w);
        writeU16(outputStream, h);
    }

    /**
     * True until the first update is decoded; it controls the progress popup and starts canvas
     * polling once.
     */
    private boolean firstFrame = true;

    /**
     * Decodes every rectangle of one update, each with a 12-byte header, then repaints and records
     * the time.
     */
    public final void readFramebufferUpdate() throws IOException
    {
        Log.log("Reading FrameBufferUpdate");
        if (firstFrame)
        {
            canvas.showPopup(LocalizedStrings.getString(105));
        }
        inputStream.read();// padding
        int num = inputStream.readUnsignedShort();
        Log.log("num rects: " + num);
        for (int i = 0; i < num; i++)
        {
            int x = inputStream.readUnsignedShort();
            int y = inputStream.readUnsignedShort();
            int w = inputStream.readUnsignedShort();
            int h = inputStream.readUnsignedShort();
            int enc = inputStream.readInt();
            Log.log("x=" + x + " y=" + y + " w=" + w + " h=" + h);
            // Rectangles with other encodings read nothing past their header.
            if (enc == 0)
            {
                frameBuffer.decodeRaw(x, y, w, h, inputStream);
            }
            else if (enc == 1)
            {
                decodeCopyRect(x, y, w, h);
            }
            else if (enc == 2)
            {
                decodeRRE(x, y, w, h);
            }
            else if (enc == 4)
            {
                decodeCoRRE(x, y, w, h);
            }
            else if (enc == 5)
            {
                frameBuffer.decodeHextile(x, y, w, h, inputStream);
            }
            else if (enc == 16)
            {
                decodeZrle(x, y, w, h);
            }
            else if (enc == -239)
            {
                decodeCursor(x, y, w, h);
            }
        }

        repaintDisplay();

        lastFrameTime = System.currentTimeMillis();
        // Counting a frame as input makes the polling thread request again after the delay, so
        // updates keep coming while connected.
        this.noteInput();
        if (firstFrame)
        {
            canvas.startPolling();
            firstFrame = false;
        }
    }

    /**
     * CopyRect data is only the source position; the framebuffer copies the pixels it already has.
     */
    private void decodeCopyRect(int x, int y, int w, int h) throws IOException
    {
        Log.log("doing decodeCopyRect");
        int sx = inputStream.readUnsignedShort();
        int sy = inputStream.readUnsignedShort();
        frameBuffer.copyRect(x, y, w, h, sx, sy);
    }

    /**
     * Builds a w*h byte buffer filled with the background, paints each subrectangle into it, then
     * draws it at (x, y); one byte is read per pixel value.
     */
    private void decodeRRE(int x, int y, int w, int h) throws IOException
    {
        Log.log("doing decodeRRE");
        checkRect(x, y, w, h, frameBuffer.mapWidth, frameBuffer.mapHeight);
        int nSubRects = inputStream.readInt();
        byte bg = inputStream.readByte();
        byte[] pixels = new byte[w * h];
        byte fg;

        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = bg;
        }

        for (int j = 0; j < nSubRects; j++)
        {
            fg = inputStream.readByte();

            int rx = inputStream.readUnsignedShort();
            int ry = inputStream.readUnsignedShort();
            int rw = inputStream.readUnsignedShort();
            int rh = inputStream.readUnsignedShort();
            // Subrectangle positions are relative to the rectangle, so they are checked against w
            // and h.
            checkRect(rx, ry, rw, rh, w, h);

            for (int row = 0; row < rh; row++)
            {
                for (int column = 0; column < rw; column++)
                {
                    // Row-major index into the rectangle buffer; with w 10, the subrectangle pixel
                    // at row 2, column 3 lands at 23.
                    pixels[(ry + row) * w + rx + column] = fg;
                }
            }
        }
        frameBuffer.drawPixels(pixels, x, y, w, h);
    }

    /**
     * Same as decodeRRE, but each subrectangle position and size is a single unsigned byte.
     */
    private void decodeCoRRE(int x, int y, int w, int h) throws IOException
    {
        Log.log("doing decodeCoRRE");
        checkRect(x, y, w, h, frameBuffer.mapWidth, frameBuffer.mapHeight);
        int nSubRects = inputStream.readInt();
        byte bg = inputStream.readByte();
        byte[] pixels = new byte[w * h];
        byte fg;

        for (int i = pixels.length - 1; i >= 0; i--)
        {
            pixels[i] = bg;
        }

        for (int j = 0; j < nSubRects; j++)
        {
            fg = inputStream.readByte();

            int rx = inputStream.read();
            int ry = inputStream.read();
            int rw = inputStream.read();
            int rh = inputStream.read();
            checkRect(rx, ry, rw, rh, w, h);

            for (int row = 0; row < rh; row++)
            {
                for (int column = 0; column < rw; column++)
                {
                    pixels[(ry + row) * w + rx + column] = fg;
                }
            }
        }
        frameBuffer.drawPixels(pixels, x, y, w, h);
    }

    /**
     * Reads a ZRLE rectangle: a 4-byte length of compressed data, then 64x64 tiles in row-major
     * order, each starting with a subencoding byte read from the inflater.
     */
    private void decodeZrle(int x, int y, int w, int h) throws IOException
    {
        Log.log("doing decodeZlib");
        if (zlibBuffer == null)
        {
            zlibBuffer = new LimitedInputStream();
            zlibStream = ZlibInflater.create(zlibBuffer);
        }

        int nBytes = inputStream.readInt();

        // Limits the inflater's input to this rectangle's nBytes, while the inflater keeps its
        // state from earlier rectangles.
        zlibBuffer.setSource(inputStream, nBytes);

        int tx, ty, tw, th, numberOfTiles_x, numberOfTiles_y;
        // A rectangle 150 wide gives 3 tile columns, 64, 64 and 22 pixels wide.
        numberOfTiles_x = IntMath.ceilDiv(w, 64);
        numberOfTiles_y = IntMath.ceilDiv(h, 64);
        for (int tileRow = 0; tileRow < numberOfTiles_y; tileRow++)
        {
            for (int tileColumn = 0; tileColumn < numberOfTiles_x; tileColumn++)
            {
                tx = x + tileColumn * 64;
                ty = y + tileRow * 64;
                tw = 64;
                th = 64;
                // The last tile in a row or column is cut down to the pixels left.
                if (64 + tileColumn * 64 > w)
                {
                    tw = w - tileColumn * 64;
                }
                if (64 + tileRow * 64 > h)
                {
                    th = h - tileRow * 64;
                }
                int type = zlibStream.read();
                // 0 is raw pixels, 1 a single colour, 2 to 16 a packed palette of that size, 128
                // plain RLE and above 129 palette RLE; 129 and 17 to 127 are logged as unknown.
                if (type == 0)
                {
                    frameBuffer.decodeRaw(tx, ty, tw, th, zlibStream);

                }
                else if (type == 1)
                {
                    frameBuffer.decodeSolid(tx, ty, tw, th, zlibStream);
                }
                else if (type >= 2 && type <= 16)
                {
                    frameBuffer.decodePackedPalette(tx, ty, tw, th, type,
                            zlibStream);
                }
                else if (type == 128)
                {
                    frameBuffer.decodeRle(tx, ty, tw, th, zlibStream);
                }
                else if (type > 129)
                {
                    frameBuffer.decodePaletteRle(tx, ty, tw, th, type,
                            zlibStream);
                }
                else
                {
                    Log.log("Unknown subencoding: " + type);
                    return;
                }
            }
        }
        // The rest of the rectangle's data, such as the server's flush marker, goes through the
        // inflater too, so that the next message is read in step.
        while (zlibStream.read() >= 0)
        {
        }
    }

    /**
     * Turns w*h pixels into ARGB colours through the colour map.
     */
    private int[] toColours(byte[] pixels, int numpixels, int bytesperpixel)
    {
        int[] colours = new int[numpixels];
        convertPixelsInto(pixels, numpixels, bytesperpixel, colours);
        return colours;
    }

    private void convertPixelsInto(byte[] pixels, int numpixels,
            int bytesperpixel, int[] colours)
    {
        // Only the first byte of each pixel is used as the map index; with 4 bytes per pixel,
        // bytes 0, 4 and 8 give colours 0, 1 and 2.
        for (int i = 0; i < numpixels * bytesperpixel; i += bytesperpixel)
        {
            int c = pixels[i] & 0xff;
            colours[i / bytesperpixel] = colourMap[c];
        }
    }

    /**
     * Reads the cursor pixels and its 1-bit mask, clears the alpha of every masked-out pixel and
     * hands the image and x, y to the canvas.
     */
    private void decodeCursor(int x, int y, int w, int h) throws IOException
    {
        Log.log("doing decodeCursor");
        byte[] pixels = new byte[w * h * bytesPerPixel];
        inputStream.readFully(pixels);
        // Each mask row is padded to whole bytes; a cursor 10 wide uses 2 bytes per row.
        byte[] pixelmask = new byte[((w + 7) / 8) * h];
        inputStream.readFully(pixelmask);
        int[] colours = toColours(pixels, w * h, bytesPerPixel);
        int maskBytesPerRow = (w + 7) / 8;

        for (int ry = 0; ry < h; ry++)
        {
            for (int rx = 0; rx < w; rx++)
            {
                // The most significant bit comes first; for rx 9, byte 1 of the row is used and
                // bit 6 is tested.
                int b = maskBytesPerRow * ry + rx / 8;
                int bit = 7 - (rx % 8);
                boolean isVisible = (((pixelmask[b] >>> bit) & 0x01) != 0);
                if (!isVisible)
                {
                    // make the pixel transparent
                    colours[ry * w + rx] = colours[ry * w + rx] & 0x00ffffff;
                }
            }
        }
        canvas.setCursorData(colours, x, y, w, h);
    }

    private void repaintDisplay()
    {
        canvas.repaint();
    }

    /**
     * A pointer event with no buttons pressed, which tells the server where the cursor is.
     */
    private void sendCursorPosition()
    {
        Log.log("Sending Cursor");
        try
        {
            sendPointerEvent(0);
        }
        catch (IOException e)
        {
            Log.log(e);
        }
    }

    public final void leftClick()
    {
        // Button mask 1 is the first button.
        sendClick(1);
    }

    public final void rightClick()
    {
        // Button mask 4 is the third button.
        sendClick(4);
    }

    /**
     * Two press and release pairs at the same cursor position.
     */
    public final void doubleClick()
    {
        Log.log("Sending Double Click");
        try
        {
            sendPointerEvent(1);
            sendPointerEvent(0);
            sendPointerEvent(1);
            sendPointerEvent(0);
            this.noteInput();
        }
        catch (Exception e)
        {
            Log.log(e);
        }

    }

    /**
     * Press with the given mask, then release all buttons, then record input so the screen is
     * refreshed.
     */
    private void sendClick(int mask)
    {
        Log.log("Sending Click");
        try
        {
            sendPointerEvent(mask);
            sendPointerEvent(0);
            this.noteInput();
        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }

    /**
     * Writes a 6-byte PointerEvent: type 5, button mask, then the canvas cursor x and y as 16-bit
     * values.
     */
    private synchronized void sendPointerEvent(int button) throws IOException
    {
        outputStream.write(5);

        outputStream.write(button);

        writeU16(outputStream, canvas.cursorX);
        writeU16(outputStream, canvas.cursorY);
    }

    /**
     * Maps a character to a keysym: '\n' becomes 0xff0d, other codes below 32 and 127 get 0xFF00
     * added (8 becomes 0xff08), 0x100 to 0xfeff get 0x01000000 added (0x20AC becomes 0x010020AC),
     * and all others pass unchanged.
     */
    private static int toKeysym(int c)
    {
        if (c == '\n')
        {
            c = 0xff0d;
        }
        else if (c < 32 || c == 127)
        {
            c += 0xFF00;
        }
        else if (c > 0xff && c < 0xff00)
        {
            c += 0x01000000; // Unicode keysym; Latin-1 keysyms equal their codes
        }
        return c;
    }

    /**
     * Writes an 8-byte KeyEvent: type 4, down flag, 2 padding bytes and the 4-byte keysym.
     */
    private synchronized void sendKeyEvent(int keysym, boolean down) throws IOException
    {
        outputStream.write(4); // msg type
        outputStream.write(down ? 1 : 0);
        outputStream.write(0); // padding
        outputStream.write(0);
        writeU32(outputStream, keysym);
    }

    /**
     * Sends a press and a release of one key.
     */
    public final void sendKey(int keyCode)
    {
        int keysym = toKeysym(keyCode);
        try
        {
            sendKeyEvent(keysym, true);
            sendKeyEvent(keysym, false);
        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }

    /**
     * Types each character as a press and release; an IOException stops the loop, so the remaining
     * characters are not sent, and nothing is logged.
     */
    public final void sendText(String line)
    {
        try
        {
            for (int i = 0; i < line.length(); i++)
            {
                int keysym = toKeysym(line.charAt(i));
                sendKeyEvent(keysym, true);
                sendKeyEvent(keysym, false);
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * 0xffe9 is pressed before and released after the key, so the server sees the key while that
     * modifier is held.
     */
    public final void sendAltKey(int keyCode)
    {
        int keysym = toKeysym(keyCode);
        Log.log("Sending ALT+" + keysym);
        try
        {
            sendKeyEvent(0xffe9, true);
            sendKeyEvent(keysym, true);
            sendKeyEvent(keysym, false);
            sendKeyEvent(0xffe9, false);
        }
        catch (Exception e)
        {
            Log.log(e);
        }

    }

    /**
     * Same pattern as sendAltKey, with 0xffe3 held around the key.
     */
    public final void sendCtrlKey(int key)
    {
        int keysym = toKeysym(key);
        Log.log("Sending CTRL+" + keysym);
        try
        {
            sendKeyEvent(0xffe3, true);
            sendKeyEvent(keysym, true);
            sendKeyEvent(keysym, false);
            sendKeyEvent(0xffe3, false);
        }
        catch (Exception e)
        {
            Log.log(e);
        }

    }

    /**
     * Presses 0xffe3 and 0xffe9, taps 0xFFFF, then releases the two modifiers in reverse order.
     */
    public final void sendCtrlAltDel()
    {
        try
        {
            sendKeyEvent(0xffe3, true);
            sendKeyEvent(0xffe9, true);
            sendKeyEvent(0xFFFF, true);
            sendKeyEvent(0xFFFF, false);
            sendKeyEvent(0xffe9, false);
            sendKeyEvent(0xffe3, false);
        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }

    /**
     * Writes the low 16 bits big-endian; 0x1234 goes out as 0x12 then 0x34.
     */
    private static void writeU16(OutputStream out, int v) throws IOException
    {
        out.write(v >>> 8 & 0xff);
        out.write(v >>> 0 & 0xff);
    }

    /**
     * Writes all 32 bits big-endian, most significant byte first.
     */
    private static void writeU32(OutputStream out, int v) throws IOException
    {
        out.write(v >>> 24 & 0xff);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v >>> 0 & 0xff);
    }

    /**
     * A still view counts as input, so the polling thread requests the area now shown.
     */
    public final void onViewStill()
    {
        this.noteInput();
    }

    /**
     * When the cursor stops moving, its position is sent to the server.
     */
    public final void onCursorStill()
    {
        this.sendCursorPosition();
    }

}
