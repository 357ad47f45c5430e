/*
 * The RDP session below OrderProcessor: connect runs the connection sequence (X.224, MCS/GCC,
 * security exchange, client info, licensing, capabilities, finalisation), mainLoop reads slow-path
 * and fast-path PDUs, sendInput/queueInput send input events, disconnect ends the session.
 * Slow-path updates go to the same handlers as the fast-path ones (OrderProcessor), so both paths
 * share one decoder: BitmapOrderHandler.decode for orders and the five handlers below for
 * bitmaps, palettes and pointers (their bodies are the drawing half).
 */
package unnamed;

import java.io.IOException;

public class BaseOrderHandler
{
    // TS_INFO_PACKET flags added by RdpClient when both user name and domain are given.
    // AUTO_LOGON is INFO_AUTOLOGON on the wire. The other three are not sent: _DOMAIN and
    // _PASSWORD tell connect to put the domain and password into the info packet; the user name
    // always goes (without auto-logon, as the logon screen's hint), _USER marks it as part of
    // the automatic logon.
    public static final int AUTO_LOGON = 0x00000008;
    public static final int AUTO_LOGON_USER = 0x10000000;
    public static final int AUTO_LOGON_DOMAIN = 0x20000000;
    public static final int AUTO_LOGON_PASSWORD = 0x40000000;

    // Performance flags of the extended info packet (GlobalOptions.requestedFeatures).
    public static final int FLAG_A = 0x00000001; // PERF_DISABLE_WALLPAPER
    public static final int FLAG_B = 0x00000002; // PERF_DISABLE_FULLWINDOWDRAG
    public static final int FLAG_C = 0x00000004; // PERF_DISABLE_MENUANIMATIONS
    public static final int FLAG_D = 0x00000008; // PERF_DISABLE_THEMING
    public static final int FLAG_E = 0x00000020; // PERF_DISABLE_CURSOR_SHADOW
    public static final int FLAG_F = 0x00000040; // PERF_DISABLE_CURSORSETTINGS

    // basic security header flags
    private static final int SEC_EXCHANGE_PKT = 0x0001;
    private static final int SEC_ENCRYPT = 0x0008;
    private static final int SEC_INFO_PKT = 0x0040;
    private static final int SEC_LICENSE_PKT = 0x0080;
    private static final int SEC_SECURE_CHECKSUM = 0x0800;

    /**
     * Drawing orders announced in the order capability (TS_NEG_*_INDEX), the ones
     * BitmapOrderHandler draws: DSTBLT, PATBLT, SCRBLT, MEMBLT, MEM3BLT, LINETO, OPAQUERECT, the
     * four MULTI_ orders, FAST_INDEX, POLYLINE, FAST_GLYPH and GLYPH_INDEX.
     */
    private static final int[] ORDERS = { 0, 1, 2, 3, 4, 8, 10, 15, 16, 17, 18, 19, 22, 24, 27 };

    protected FragmentBuffer channels;
    protected ChannelConnection connection;
    /** Whether slow-path PDUs carry a security header (any encryption method but none). */
    private boolean secured;
    /** The security header of the last PDU received: flags, MAC, where its data lie. */
    public OrderState security = new OrderState();
    private int shareId;
    private boolean connected;

    public BaseOrderHandler(FragmentBuffer channels)
    {
        this.channels = channels;
    }

    public final void registerSurface(CanvasScreen canvas)
    {
        SessionState.mainCanvas = canvas;
    }

    /**
     * Connects to server (at GlobalOptions.serverPort) and logs on: returns once the server has
     * accepted the licence and the capabilities; mainLoop then receives the desktop.
     */
    public final void connect(String user, String server, int flags, String password, String domain,
            String shell, String directory) throws IOException
    {
        SecurityLayer.reset();
        this.userName = user;
        this.licensed = false;
        this.security.reset();
        this.connection = new ChannelConnection();
        SessionState.rdpConnection = this.connection;
        this.connection.open(server, GlobalOptions.serverPort, user);

        BufferStream serverData = this.connection.connectMcs(clientData());
        int[] joins = new int[1 + this.channels.size];
        joins[0] = ChannelConnection.IO_CHANNEL;
        int method = 0;
        byte[] serverRandom = null;
        byte[] modulus = null;
        byte[] exponent = null;
        int keyLength = 0;
        while (serverData.position + 4 <= serverData.limit) {
            int start = serverData.position;
            int type = serverData.readUnsignedShort();
            int len = serverData.readUnsignedShort();
            if (len < 4) {
                break;
            }
            if (type == 0x0c02) { // SC_SECURITY
                method = serverData.readInt();
                serverData.readInt(); // encryptionLevel
                if (method != 0) {
                    int randomLength = serverData.readInt();
                    int certLength = serverData.readInt();
                    serverRandom = new byte[randomLength];
                    serverData.readBytes(serverRandom, 0, randomLength);
                    int certEnd = serverData.position + certLength;
                    if ((serverData.readInt() & 0x7fffffff) == 1) { // proprietary certificate
                        serverData.skip(8); // dwSigAlgId, dwKeyAlgId
                        serverData.skip(4); // wPublicKeyBlobType, wPublicKeyBlobLen
                        serverData.skip(4); // magic RSA1
                        keyLength = serverData.readInt();
                        serverData.skip(8); // bitlen, datalen
                        exponent = new byte[4];
                        serverData.readBytes(exponent, 0, 4);
                        modulus = new byte[keyLength - 8];
                        serverData.readBytes(modulus, 0, modulus.length);
                    } else { // X.509 chain: the key of the last certificate
                        int n = serverData.readInt();
                        byte[] cert = null;
                        for (int i = 0; i < n; i++) {
                            cert = new byte[serverData.readInt()];
                            serverData.readBytes(cert, 0, cert.length);
                        }
                        java.security.interfaces.RSAPublicKey key = x509Key(cert);
                        byte[] m = key.getModulus().toByteArray();
                        int size = m[0] == 0 ? m.length - 1 : m.length;
                        modulus = SecurityLayer.reverse(m, m.length);
                        byte[] e = key.getPublicExponent().toByteArray();
                        exponent = SecurityLayer.reverse(e, e.length);
                        keyLength = size + 8;
                    }
                    this.serverKey = new ChunkHolder(keyLength, modulus);
                    this.exponent = exponent;
                    serverData.seek(certEnd);
                }
            } else if (type == 0x0c03) { // SC_NET
                serverData.skip(2); // MCSChannelId
                int n = serverData.readUnsignedShort();
                for (int i = 0; i < n && i < this.channels.size; i++) {
                    joins[1 + i] = serverData.readUnsignedShort();
                }
            }
            serverData.seek(start + len);
        }
        this.connection.attach(joins);

        this.secured = method != 0;
        if (this.secured) {
            if (modulus == null) {
                throw new ConnectException("The server sent no public key");
            }
            byte[] clientRandom = SecurityLayer.newClientRandom();
            byte[] encrypted = SecurityLayer.encryptRandom(clientRandom, modulus, exponent, keyLength);
            BufferStream s = newPacket(8 + encrypted.length, false);
            s.writeInt(SEC_EXCHANGE_PKT);
            s.writeInt(encrypted.length);
            s.writeBytes(encrypted, 0, encrypted.length);
            this.connection.send(s, ChannelConnection.IO_CHANNEL);
            SecurityLayer.start(clientRandom, serverRandom, method);
        }
        sendClientInfo(user, flags, password, domain, shell, directory);
        this.connected = true;
        Log.debug("RDP: client info sent");
    }

    private static java.security.interfaces.RSAPublicKey x509Key(byte[] cert) throws ConnectException
    {
        try {
            return (java.security.interfaces.RSAPublicKey) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(cert)).getPublicKey();
        } catch (Exception e) {
            throw new ConnectException("Unreadable server certificate: " + e);
        }
    }

    /** The client data blocks of the GCC conference create request: core, security, network. */
    private byte[] clientData()
    {
        BufferStream s = new BufferStream(400);
        s.writeShort(0xc001); // CS_CORE
        s.writeShort(216);
        s.writeInt(0x00080004); // RDP 5 and later
        s.writeShort(GlobalOptions.screenWidth);
        s.writeShort(GlobalOptions.screenHeight);
        s.writeShort(0xca01); // RNS_UD_COLOR_8BPP
        s.writeShort(0xaa03); // RNS_UD_SAS_DEL
        s.writeInt(GlobalOptions.keyboardLocale);
        s.writeInt(2600); // client build
        String name = GlobalOptions.clientName.length() > 15 ? GlobalOptions.clientName.substring(0, 15) : GlobalOptions.clientName;
        int at = s.position;
        s.writeUnicode(name);
        s.seek(at + 32);
        s.writeInt(4); // IBM enhanced (101/102-key) keyboard
        s.writeInt(0);
        s.writeInt(12); // function keys
        s.skip(64); // imeFileName
        s.writeShort(0xca01); // postBeta2ColorDepth: 8 bits
        s.writeShort(1); // clientProductId
        s.writeInt(0); // serialNumber
        s.writeShort(GlobalOptions.colorDepth); // highColorDepth
        s.writeShort(0x0007); // supportedColorDepths: 24, 16, 15
        s.writeShort(0x0001); // earlyCapabilityFlags: RNS_UD_CS_SUPPORT_ERRINFO_PDU
        s.skip(64); // clientDigProductId
        s.writeByte(0); // connectionType
        s.writeByte(0);
        s.writeInt(0); // serverSelectedProtocol: standard RDP security

        s.writeShort(0xc002); // CS_SECURITY
        s.writeShort(12);
        // 40, 128 and 56-bit RC4, or none when encryption is off
        s.writeInt(GlobalOptions.encryption ? 0x0b : 0);
        s.writeInt(0);

        s.writeShort(0xc003); // CS_NET
        s.writeShort(8 + 12 * this.channels.size);
        s.writeInt(this.channels.size);
        for (int i = 0; i < this.channels.size; i++) {
            Descriptor d = this.channels.getChunk(i);
            int p = s.position;
            for (int c = 0; c < d.getName().length() && c < 7; c++) {
                s.writeByte(d.getName().charAt(c));
            }
            s.seek(p + 8);
            s.writeInt(d.getSize()); // options
        }
        return s.toArray(0);
    }

    /**
     * A packet whose data starts at the returned position, after room for the MCS headers and,
     * when secure is set and the session is encrypted, the security header and MAC.
     */
    private BufferStream newPacket(int size, boolean secure)
    {
        int room = ChannelConnection.HEADER + (secure && this.secured ? 12 : 0);
        BufferStream s = new BufferStream(room + size);
        s.seek(room);
        return s;
    }

    /** Sends a packet from newPacket(size, true), encrypted when the session is. */
    private synchronized void sendSecure(BufferStream s, int flags) throws IOException
    {
        if (this.secured) {
            int start = ChannelConnection.HEADER + 12;
            int end = s.position;
            SecurityLayer.encrypt(s.data, start, end - start);
            s.seek(ChannelConnection.HEADER);
            s.writeInt(flags | SEC_ENCRYPT | (SecurityLayer.salted ? SEC_SECURE_CHECKSUM : 0));
            s.seek(end);
        }
        this.connection.send(s, ChannelConnection.IO_CHANNEL);
    }

    private void sendClientInfo(String user, int flags, String password, String domain, String shell,
            String directory) throws IOException
    {
        if ((flags & AUTO_LOGON_DOMAIN) == 0) {
            domain = "";
        }
        if ((flags & AUTO_LOGON_PASSWORD) == 0) {
            password = "";
        }
        String address = "127.0.0.1";
        int size = 18 + 2 * (domain.length() + user.length() + password.length() + shell.length()
                + directory.length() + 5) + 4 + 2 * (address.length() + directory.length() + 2) + 172 + 10 + 4;
        // The info packet always has a security header, encrypted or not.
        int room = ChannelConnection.HEADER + (this.secured ? 12 : 4);
        BufferStream s = new BufferStream(room + size);
        s.seek(room);
        s.writeInt(0); // codePage
        s.writeInt(flags & 0x0fffffff);
        s.writeShort(2 * domain.length());
        s.writeShort(2 * user.length());
        s.writeShort(2 * password.length());
        s.writeShort(2 * shell.length());
        s.writeShort(2 * directory.length());
        writeString(s, domain);
        writeString(s, user);
        writeString(s, password);
        writeString(s, shell);
        writeString(s, directory);
        // extended info
        s.writeShort(2); // AF_INET
        s.writeShort(2 * address.length() + 2);
        writeString(s, address);
        s.writeShort(2 * directory.length() + 2);
        writeString(s, directory);
        s.skip(172); // TS_TIME_ZONE_INFORMATION: UTC
        s.writeInt(0); // clientSessionId
        s.writeInt(GlobalOptions.requestedFeatures);
        s.writeShort(0); // no auto-reconnect cookie
        if (this.secured) {
            sendSecure(s, SEC_INFO_PKT);
        } else {
            int end = s.position;
            s.seek(ChannelConnection.HEADER);
            s.writeInt(SEC_INFO_PKT);
            s.seek(end);
            this.connection.send(s, ChannelConnection.IO_CHANNEL);
        }
    }

    private static void writeString(BufferStream s, String v)
    {
        s.writeUnicode(v);
        s.writeShort(0);
    }

    /**
     * Receives until the server disconnects: updates are drawn, the connection sequence's
     * server PDUs are answered. deactivated[0] tells whether the server deactivated the session
     * before it ended, errorInfo[0] the last error info code it sent.
     */
    public final void mainLoop(boolean[] deactivated, int[] errorInfo) throws IOException
    {
        while (true) {
            BufferStream s = this.connection.receive();
            if (s == null) {
                if (errorInfo[0] != 0 && errorInfo[0] != 1 && errorInfo[0] != 2 && errorInfo[0] != 0xc) {
                    throw new ProtocolException2("Disconnected by the server (error info 0x" + Integer.toHexString(errorInfo[0]) + ")");
                }
                return;
            }
            if (this.connection.fastPathFlags >= 0) {
                boolean encrypted = (this.connection.fastPathFlags & 2) != 0;
                this.security.lastFlags = this.connection.fastPathFlags;
                if ((this.connection.fastPathFlags & 1) != 0) { // FASTPATH_OUTPUT_SECURE_CHECKSUM
                    SecurityLayer.salted = true;
                }
                if (encrypted) {
                    // processOrders skips the other seven bytes of the signature
                    s.skip(1);
                }
                ((OrderProcessor) this).processOrders(s, encrypted);
                repaint();
                continue;
            }
            if (this.connection.channel != ChannelConnection.IO_CHANNEL) {
                this.channels.readSection(s, this.connection.channel);
                continue;
            }
            if (this.secured || !this.licensed) {
                int flags = s.readInt() & 0xffff;
                this.security.lastFlags = flags;
                if ((flags & SEC_SECURE_CHECKSUM) != 0) {
                    SecurityLayer.salted = true;
                }
                if ((flags & SEC_ENCRYPT) != 0) {
                    s.readBytes(this.security.lastBytes, 0, 8);
                    this.security.lastPosition = s.position;
                    this.security.lastLength = s.end - s.position;
                    SecurityLayer.decrypt(s.data, s.position, s.end - s.position);
                }
                if ((flags & SEC_LICENSE_PKT) != 0) {
                    processLicence(s);
                    continue;
                }
            }
            while (s.position + 6 <= s.end) {
                int start = s.position;
                int length = s.readUnsignedShort();
                if (length == 0x8000) { // flow control PDU
                    s.seek(start + 8);
                    continue;
                }
                if (length < 6 || start + length > s.end) {
                    break;
                }
                int type = s.readUnsignedShort() & 0xf;
                s.skip(2); // pduSource
                s.limit = start + length;
                if (type == 1) { // demand active
                    deactivated[0] = false;
                    processDemandActive(s);
                } else if (type == 6) { // deactivate all
                    deactivated[0] = true;
                } else if (type == 7) { // data
                    processData(s, errorInfo);
                }
                s.limit = s.end;
                s.seek(start + length);
            }
        }
    }

    private boolean licensed;
    /**
     * The server's RSA key from its security data, for the licensing exchange too: the modulus
     * (little-endian) with the size of an encrypted random (modulus and padding), and the exponent.
     */
    private ChunkHolder serverKey;
    private byte[] exponent;
    private String userName = "";
    /** Licensing: the client random, premaster secret and the keys made from them. */
    private byte[] licenceRandom;
    private byte[] licencePreMaster;
    private byte[] licenceMacKey;
    private byte[] licenceKey;

    /**
     * Licensing (MS-RDPELE): the server either accepts the client at once (an error alert with
     * STATUS_VALID_CLIENT) or asks for a licence; this client asks for a new one and answers the
     * platform challenge, and takes whatever licence the server issues without storing it.
     */
    private void processLicence(BufferStream s) throws IOException
    {
        int type = s.readByte();
        s.skip(3);
        if (type == 0xff) { // error alert
            int code = s.readInt();
            if (code != 7) { // STATUS_VALID_CLIENT
                throw new ProtocolException2("Licensing error " + code);
            }
            this.licensed = true;
        } else if (type == 1) { // licence request
            byte[] serverRandom = new byte[32];
            s.readBytes(serverRandom, 0, 32);
            this.licenceRandom = SecurityLayer.newClientRandom();
            this.licencePreMaster = new byte[48];
            System.arraycopy(SecurityLayer.newClientRandom(), 0, this.licencePreMaster, 0, 32);
            System.arraycopy(SecurityLayer.newClientRandom(), 0, this.licencePreMaster, 32, 16);
            byte[][] keys = SecurityLayer.makeLicenceKeys(this.licencePreMaster, this.licenceRandom, serverRandom);
            this.licenceMacKey = keys[0];
            this.licenceKey = keys[1];
            byte[] secret = this.serverKey == null ? new byte[0]
                    : SecurityLayer.encryptRandom(this.licencePreMaster, this.serverKey.data, this.exponent, this.serverKey.length);
            String host = GlobalOptions.clientName.length() > 0 ? GlobalOptions.clientName : "phone";
            BufferStream r = licencePacket(0x13, 40 + 12 + secret.length + this.userName.length() + host.length() + 2);
            r.writeInt(1); // KEY_EXCHANGE_ALG_RSA
            r.writeInt(0x04010000); // Windows NT post 5.2, Microsoft image
            r.writeBytes(this.licenceRandom, 0, 32);
            r.writeShort(2); // BB_RANDOM_BLOB
            r.writeShort(secret.length);
            r.writeBytes(secret, 0, secret.length);
            writeBlob(r, 0x0f, this.userName); // BB_CLIENT_USER_NAME_BLOB
            writeBlob(r, 0x10, host); // BB_CLIENT_MACHINE_NAME_BLOB
            sendLicence(r);
        } else if (type == 2) { // platform challenge
            s.skip(4); // ConnectFlags
            s.skip(2);
            int len = s.readUnsignedShort();
            byte[] challenge = new byte[len];
            s.readBytes(challenge, 0, len);
            SecurityLayer.rc4Apply(this.licenceKey, challenge);
            // PLATFORM_CHALLENGE_RESPONSE_DATA and CLIENT_HARDWARE_ID, MACed in clear, sent encrypted
            BufferStream data = new BufferStream(8 + len + 20);
            data.writeShort(0x0100); // wVersion
            data.writeShort(0xff00); // OTHER_PLATFORM_CHALLENGE_TYPE
            data.writeShort(3); // LICENSE_DETAIL_DETAIL
            data.writeShort(len);
            data.writeBytes(challenge, 0, len);
            int hwid = data.position;
            data.writeInt(0x04010000);
            data.writeBytes(SecurityLayer.digest("MD5", new byte[][] { this.userName.getBytes() }), 0, 16);
            byte[] mac = SecurityLayer.licenceMac(this.licenceMacKey, data.data);
            byte[] response = new byte[hwid];
            byte[] hardware = new byte[20];
            System.arraycopy(data.data, 0, response, 0, hwid);
            System.arraycopy(data.data, hwid, hardware, 0, 20);
            SecurityLayer.rc4Apply(this.licenceKey, response);
            SecurityLayer.rc4Apply(this.licenceKey, hardware);
            BufferStream r = licencePacket(0x15, 8 + hwid + 20 + 16);
            r.writeShort(9); // BB_ENCRYPTED_DATA_BLOB
            r.writeShort(hwid);
            r.writeBytes(response, 0, hwid);
            r.writeShort(9);
            r.writeShort(20);
            r.writeBytes(hardware, 0, 20);
            r.writeBytes(mac, 0, 16);
            sendLicence(r);
        } else if (type == 3 || type == 4) { // new licence, upgrade licence
            this.licensed = true;
        } else {
            throw new ProtocolException2("Licensing message " + type + " is not supported");
        }
        Log.debug("RDP: licensing message " + type);
    }

    /** A licensing PDU of the type with room for len bytes after its preamble. */
    private BufferStream licencePacket(int type, int len)
    {
        BufferStream r = new BufferStream(ChannelConnection.HEADER + 8 + len);
        r.seek(ChannelConnection.HEADER);
        r.writeInt(SEC_LICENSE_PKT);
        r.writeByte(type);
        r.writeByte(0x83); // PREAMBLE_VERSION_3_0, EXTENDED_ERROR_MSG_SUPPORTED
        r.writeShort(len + 4);
        return r;
    }

    private void sendLicence(BufferStream r) throws IOException
    {
        this.connection.send(r, ChannelConnection.IO_CHANNEL);
        this.connection.transport.flush();
    }

    private static void writeBlob(BufferStream s, int type, String text)
    {
        s.writeShort(type);
        s.writeShort(text.length() + 1);
        for (int i = 0; i < text.length(); i++) {
            s.writeByte(text.charAt(i));
        }
        s.writeByte(0);
    }

    private void processDemandActive(BufferStream s) throws IOException
    {
        this.shareId = s.readInt();
        Log.debug("RDP: demand active");
        sendConfirmActive();
        sendData(0x1f, new int[] { 1, 0x3ea }, new int[] { 2, 2 }); // synchronize
        sendData(0x14, new int[] { 4, 0, 0 }, new int[] { 2, 2, 4 }); // control: cooperate
        sendData(0x14, new int[] { 1, 0, 0 }, new int[] { 2, 2, 4 }); // control: request control
        sendData(0x27, new int[] { 0, 0, 3, 0x32 }, new int[] { 2, 2, 2, 2 }); // font list
        this.connection.transport.flush();
    }

    private void sendConfirmActive() throws IOException
    {
        BufferStream caps = new BufferStream(600);
        int count = 0;
        // general: Windows NT, protocol 0x200; fast-path output, long credentials, salted MACs
        count += cap(caps, 1, new int[] { 1, 3, 0x200, 0, 0, (GlobalOptions.fastPath ? 1 : 0) | 0x4 | 0x10, 0, 0, 0, 0 },
                new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 });
        // bitmap: 8 bits, the desktop size, compression
        count += cap(caps, 2, new int[] { 8, 1, 1, 1, GlobalOptions.screenWidth, GlobalOptions.screenHeight, 0, 0,
                GlobalOptions.compression ? 1 : 0, 0, 0, 1, 0 }, new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2 });
        // order: negotiate order support, zero bounds deltas, colour index
        caps.writeShort(3);
        caps.writeShort(88);
        caps.skip(20);
        caps.writeShort(1);
        caps.writeShort(20);
        caps.skip(2);
        caps.writeShort(1);
        caps.writeShort(0);
        caps.writeShort(0x2a);
        int at = caps.position;
        for (int i = 0; i < ORDERS.length; i++) {
            caps.data[at + ORDERS[i]] = 1;
        }
        caps.skip(32);
        caps.writeShort(0x6a1); // textFlags
        caps.skip(6);
        caps.writeInt(230400); // desktop save size
        caps.skip(4);
        caps.writeShort(0); // textANSICodePage
        caps.skip(2);
        count++;
        // bitmap cache (revision 1): 600 x 256, 300 x 1024, 262 x 4096 bytes
        caps.writeShort(4);
        caps.writeShort(40);
        caps.skip(24);
        caps.writeShort(600);
        caps.writeShort(256);
        caps.writeShort(300);
        caps.writeShort(1024);
        caps.writeShort(262);
        caps.writeShort(4096);
        count++;
        count += cap(caps, 5, new int[] { 0, 0, 2, 2 }, new int[] { 2, 2, 2, 2 }); // control
        count += cap(caps, 7, new int[] { 0, 0, 0, 0 }, new int[] { 2, 2, 2, 2 }); // activation
        count += cap(caps, 8, new int[] { 1, 20, 20 }, new int[] { 2, 2, 2 }); // pointer: colour pointers
        count += cap(caps, 9, new int[] { 0, 0 }, new int[] { 2, 2 }); // share
        count += cap(caps, 10, new int[] { 6, 0 }, new int[] { 2, 2 }); // colour table cache
        // input: scancodes, the keyboard layout
        count += cap(caps, 13, new int[] { 1, 0, GlobalOptions.keyboardLocale, 4, 0, 12 }, new int[] { 2, 2, 4, 4, 4, 4 });
        caps.skip(64);
        caps.data[caps.position - 64 - 24 + 2] = 88; // the input capability's length with imeFileName
        count += cap(caps, 14, new int[] { 1, 0 }, new int[] { 2, 2 }); // font
        count += cap(caps, 15, new int[] { 1 }, new int[] { 4 }); // brush: 8x8 colour brushes
        // glyph cache: ten caches, fragment cache, full glyph support
        caps.writeShort(16);
        caps.writeShort(52);
        int[] glyphs = { 254, 4, 254, 4, 254, 8, 254, 8, 254, 16, 254, 32, 254, 64, 254, 128, 254, 256, 64, 2048 };
        for (int i = 0; i < glyphs.length; i++) {
            caps.writeShort(glyphs[i]);
        }
        caps.writeInt(0x01000100);
        caps.writeShort(2);
        caps.writeShort(0);
        count++;

        String source = "MSTSC";
        BufferStream s = newPacket(30 + caps.position, true);
        int start = s.position;
        s.writeShort(20 + source.length() + caps.position);
        s.writeShort(0x13); // confirm active
        s.writeShort(1001 + this.connection.userId);
        s.writeInt(this.shareId);
        s.writeShort(0x3ea); // originatorId
        s.writeShort(source.length());
        s.writeShort(caps.position + 4);
        for (int i = 0; i < source.length(); i++) {
            s.writeByte(source.charAt(i));
        }
        s.writeShort(count);
        s.writeShort(0);
        s.writeBytes(caps.data, 0, caps.position);
        sendSecure(s, 0);
        Log.debug("RDP: confirm active sent, " + (s.position - start) + " bytes");
    }

    /** Writes one capability set of the given fields and sizes; returns 1. */
    private static int cap(BufferStream s, int type, int[] values, int[] sizes)
    {
        int len = 4;
        for (int i = 0; i < sizes.length; i++) {
            len += sizes[i];
        }
        s.writeShort(type);
        s.writeShort(len);
        for (int i = 0; i < values.length; i++) {
            if (sizes[i] == 1) {
                s.writeByte(values[i]);
            } else if (sizes[i] == 2) {
                s.writeShort(values[i]);
            } else {
                s.writeInt(values[i]);
            }
        }
        return 1;
    }

    /** Sends a data PDU of type pduType2 with the given fields (sizes 2 or 4). */
    private void sendData(int pduType2, int[] values, int[] sizes) throws IOException
    {
        int len = 0;
        for (int i = 0; i < sizes.length; i++) {
            len += sizes[i];
        }
        BufferStream s = newPacket(18 + len, true);
        writeDataHeader(s, pduType2, len);
        for (int i = 0; i < values.length; i++) {
            if (sizes[i] == 2) {
                s.writeShort(values[i]);
            } else {
                s.writeInt(values[i]);
            }
        }
        sendSecure(s, 0);
    }

    /** Share control and share data headers of a data PDU with len bytes of data. */
    private void writeDataHeader(BufferStream s, int pduType2, int len)
    {
        s.writeShort(18 + len);
        s.writeShort(0x17); // data PDU
        s.writeShort(1001 + this.connection.userId);
        s.writeInt(this.shareId);
        s.writeByte(0);
        s.writeByte(1); // STREAM_LOW
        s.writeShort(len + 4); // uncompressedLength
        s.writeByte(pduType2);
        s.writeByte(0);
        s.writeShort(0);
    }

    private void processData(BufferStream s, int[] errorInfo) throws IOException
    {
        s.skip(6); // shareId, pad, streamId
        s.skip(2); // uncompressedLength
        int type = s.readByte();
        int compressed = s.readByte();
        s.skip(2);
        if ((compressed & 0x20) != 0) { // PACKET_COMPRESSED: this client asks for no compression
            throw new ProtocolException("Compressed data PDU");
        }
        if (type == 2) { // update
            int updateType = s.readUnsignedShort();
            if (updateType == 0) { // orders
                s.skip(2);
                int count = s.readUnsignedShort();
                s.skip(2);
                BitmapOrderHandler.decode(s, s.limit, count);
            } else if (updateType == 1) {
                handleBitmapUpdate(s);
            } else if (updateType == 2) {
                handlePaletteUpdate(s);
            }
            repaint();
        } else if (type == 0x1b) { // pointer
            int messageType = s.readUnsignedShort();
            s.skip(2);
            if (messageType == 1) { // system pointer
                if (s.readInt() == 0) { // SYSPTR_NULL
                    handleNullPointer();
                }
            } else if (messageType == 6) { // colour pointer
                handleColourPointer(s);
            } else if (messageType == 7) { // cached pointer
                handleCachedPointer(s);
            }
            repaint();
        } else if (type == 0x2f) { // set error info
            errorInfo[0] = s.readInt();
            Log.debug("RDP: error info 0x" + Integer.toHexString(errorInfo[0]));
        }
    }

    private void repaint()
    {
        if (SessionState.session != null) {
            SessionState.session.repaint();
        }
        // the first update shows the canvas in place of the connecting popup
        if (SessionState.mainCanvas != null) {
            SessionState.mainCanvas.startPollingOnce();
        }
    }

    /**
     * Sends one input event (TS_INPUT_EVENT): messageType 4 is a key (param1 the scancode, over
     * 127 for extended keys), 0x8001 the pointer at (param1, param2). Sent at once when flush is
     * set, else with the next flush of the transport.
     */
    public final void sendInput(int time, int messageType, int flags, int param1, int param2, boolean flush)
    {
        queueInput(time, messageType, flags, param1, param2);
        if (flush) {
            try {
                this.connection.transport.flush();
            } catch (IOException e) {
                if (SessionState.session != null) {
                    SessionState.session.onError(e);
                }
            }
        }
    }

    /** Writes one input event PDU into the transport's buffer, which sends it on its next flush. */
    public final void queueInput(int time, int messageType, int flags, int x, int y)
    {
        if (!this.connected) {
            return;
        }
        if (messageType == 4 && x > 127) {
            flags |= 0x0100; // KBDFLAGS_EXTENDED
            x &= 0x7f;
        }
        try {
            synchronized (this) {
                BufferStream s = newPacket(18 + 16, true);
                writeDataHeader(s, 0x1c, 16);
                s.writeShort(1); // numEvents
                s.writeShort(0);
                s.writeInt(time);
                s.writeShort(messageType);
                s.writeShort(flags);
                s.writeShort(x);
                s.writeShort(y);
                sendSecure(s, 0);
                this.connection.transport.pendingCount++;
            }
        } catch (IOException e) {
            if (SessionState.session != null) {
                SessionState.session.onError(e);
            }
        }
    }

    /** Ends the session: the server is told, the socket closed and the bytes added to the usage total. */
    public final void disconnect()
    {
        this.connected = false;
        ChannelConnection c = this.connection;
        if (c != null) {
            long total = SettingsStore.getLong("DataUsageTotal", 0L);
            SettingsStore.putLong("DataUsageTotal", total + c.transport.getBytesTransferred());
            c.close();
        }
    }

    // ---- drawing half. Each is reached from the fast path (OrderProcessor) and
    // from the slow path (mainLoop) with the stream at the same point of the same structure.

    /**
     * Bitmap update: fast-path FASTPATH_UPDATETYPE_BITMAP (1) after its 2-byte updateType, and
     * slow-path TS_UPDATE_BITMAP (updateType 1) after updateType: the stream is at
     * numberRectangles of TS_UPDATE_BITMAP_DATA.
     */
    public void handleBitmapUpdate(BufferStream s) throws ProtocolException
    {
        SessionState.sessionHandler.getSurface().orders.bitmapUpdate(s);
    }

    /**
     * Palette update: fast-path FASTPATH_UPDATETYPE_PALETTE (2) after its 2-byte updateType, and
     * slow-path TS_UPDATE_PALETTE (updateType 2) after updateType: the stream is at pad2Octets,
     * then numberColors (4 bytes) and the RGB triplets.
     */
    public void handlePaletteUpdate(BufferStream s) throws ProtocolException
    {
        SessionState.sessionHandler.getSurface().orders.paletteUpdate(s);
    }

    /**
     * Colour pointer: fast-path FASTPATH_UPDATETYPE_COLOR (9) and slow-path pointer PDU
     * TS_PTRMSGTYPE_COLOR (6) after messageType and pad: the stream is at
     * TS_COLORPOINTERATTRIBUTE (cacheIndex, hotSpot, width, height, lengthAndMask, ...).
     */
    public void handleColourPointer(BufferStream s) throws ProtocolException
    {
        SessionState.sessionHandler.getSurface().orders.colourPointer(s, SessionState.sessionHandler);
    }

    /**
     * Cached pointer: fast-path FASTPATH_UPDATETYPE_CACHED (10) and slow-path pointer PDU
     * TS_PTRMSGTYPE_CACHED (7): the stream is at cacheIndex (2 bytes).
     */
    public void handleCachedPointer(BufferStream s) throws ProtocolException
    {
        SessionState.sessionHandler.getSurface().orders.cachedPointer(s, SessionState.sessionHandler);
    }

    /**
     * Null (hidden) pointer: fast-path FASTPATH_UPDATETYPE_PTR_NULL (5) and slow-path system
     * pointer TS_PTRMSGTYPE_SYSTEM with SYSPTR_NULL.
     */
    public void handleNullPointer()
    {
        SessionState.sessionHandler.getSurface().orders.defaultPointer(SessionState.sessionHandler);
    }
}
