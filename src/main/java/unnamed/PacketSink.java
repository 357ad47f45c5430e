/*
 * The SSH tunnel under a VNC session. It reads the server's version line and speaks SSH-2
 * (VncProtocol) or SSH-1 (RdpTransport) accordingly: key exchange with the host key checked
 * through the listener (acceptHostKey), login with the listener's user name and password (or its
 * answers to keyboard-interactive prompts), then one forwarded channel to the target host and
 * port. Once the channel is open the listener's tunnelOpened() starts the VNC exchange; the
 * channel's data goes to the listener's onTunnelData, and send() writes the VNC side's bytes into it.
 */
package unnamed;

import java.io.IOException;

public final class PacketSink extends NetworkConnection
{
    /**
     * authMethod starts at -1 until the service is accepted, then becomes AUTH_NONE; authFailure
     * switches it once to password or keyboard-interactive, and a failure after that ends the
     * session.
     */
    private static final int AUTH_NONE = 0, AUTH_PASSWORD = 1, AUTH_KEYBOARD = 2;
    /**
     * ssh1State advances as the server answers: 0, KEY_SENT after the session key, USER_SENT,
     * PASSWORD_SENT only if the user name alone was refused, OPENING after the port-open request,
     * OPEN on confirmation.
     */
    private static final int SSH1_KEY_SENT = 1, SSH1_USER_SENT = 2, SSH1_PASSWORD_SENT = 3, SSH1_OPENING = 4, SSH1_OPEN = 5;

    private String targetHost;
    private int targetPort;
    private int originatorPort;
    private int windowSize;

    /**
     * 0 until the server's version line is read, then 2 or 1; it selects the protocol object and
     * which read loop in onReceive runs.
     */
    private int version = 0;
    /**
     * Received bytes not yet consumed; a partial version line or packet waits here for the next
     * read.
     */
    private byte[] pending = new byte[0];
    private VncProtocol ssh2;
    private RdpTransport ssh1;
    private int ssh1State = 0;
    /**
     * SSH-2 packet counters passed to the protocol object with each packet; encryptSsh2 bumps
     * sendSequence and onReceive bumps receiveSequence per unpacked packet.
     */
    private long sendSequence = 0;
    private long receiveSequence = 0;
    /**
     * Set from sending KEXINIT until keyExchangeReply installs this side's new keys; send() holds
     * channel data back while it is set.
     */
    private boolean keyExchange = false;
    private byte[] sharedSecret;
    private int authMethod = -1;
    private String user;

    private boolean channelOpen = false;
    private int remoteChannel;
    /**
     * Bytes the server still accepts on the channel: send() subtracts, WINDOW_ADJUST adds, both
     * under windowLock. localWindow counts what this side still accepts.
     */
    private int remoteWindow;
    private int remoteMaxPacket;
    private int localWindow;

    /**
     * Held across encryption and socket write so the sequence number order matches the order
     * packets reach the wire, whichever caller sends.
     */
    private final Object writeLock = new Object();
    /**
     * Guards remoteWindow, channelOpen and keyExchange, and is the monitor send() waits on; window
     * adjust, end of key exchange and disconnect wake it, other changes are seen within the 500 ms
     * wait.
     */
    private final Object windowLock = new Object();

    public PacketSink(String sshHost, int sshPort, String targetHost, int targetPort, boolean keepAlive, int originatorPort, int windowSize, CredentialPrompt listener, NetConnection connection)
    {
        // The superclass connects to the SSH server; the tunnel's far end is only kept here for
        // the channel-open request.
        super(sshHost, sshPort, 0, 0, keepAlive, null, listener, connection);
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.originatorPort = originatorPort;
        this.windowSize = windowSize;
    }

    /**
     * Keep-alive: an ignore message.
     */
    public final void sendKeepAlive() throws IOException
    {
        // While version is 0 nothing is sent. SSH-2 type 2 and SSH-1 type 32 are the protocols'
        // ignore messages.
        if(version == 2)
        {
            PacketWriter writer = message(2);
            writer.writeString("");
            writeSsh2(writer);
        }
        else if(version == 1)
        {
            PacketWriter writer = new PacketWriter();
            writer.writeString("");
            writeSsh1(writer, 32);
        }
    }

    public final void onReceive(byte[] data, int offset, int length) throws IOException
    {
        // Appends new bytes after pending so a packet split across reads is rebuilt: 10 pending
        // plus 50 received give a 60-byte buffer.
        byte[] joined = new byte[pending.length + length];
        System.arraycopy(pending, 0, joined, 0, pending.length);
        System.arraycopy(data, offset, joined, pending.length, length);
        pending = joined;
        try
        {
            // Runs until the version is known or no whole line remains; once version is set the
            // same call goes on into the packet loop with the leftover bytes.
            while(version == 0 && readVersion())
            {
            }
            while(version == 2 && isSocketOpen())
            {
                // Null means pending holds no whole packet yet; otherwise index 0 is the payload
                // and index 1 the rest. MAC checking starts only once the server's NEWKEYS has set
                // the incoming MAC key.
                Object[] packet = ssh2.unpackPacket(pending, receiveSequence, ssh2.macKeyServerToClient != null);
                if(packet == null)
                {
                    break;
                }
                receiveSequence++;
                pending = (byte[])packet[1];
                handleSsh2((byte[])packet[0]);
            }
            while(version == 1 && isSocketOpen())
            {
                // SSH-1 results are {type byte, body, rest}.
                Object[] packet = ssh1.unpackPacket(pending);
                if(packet == null)
                {
                    break;
                }
                pending = (byte[])packet[2];
                handleSsh1(((Byte)packet[0]).byteValue() & 0xff, (byte[])packet[1]);
            }
        }
        catch(IOException e)
        {
            // Every protocol error, including those the handlers throw for disconnect, refused
            // login or a closed channel, ends here.
            Log.log(e);
            handleError(e.getMessage(), e, 0);
        }
    }

    /**
     * Takes one line from pending; false while no whole line has arrived. Lines before the
     * "SSH-" line are skipped.
     */
    private boolean readVersion() throws IOException
    {
        int end = 0;
        while(end < pending.length && pending[end] != '\n')
        {
            end++;
        }
        if(end == pending.length)
        {
            return false;
        }
        // trim drops the '\r' of a CRLF line ending.
        String line = new String(pending, 0, end).trim();
        byte[] rest = new byte[pending.length - end - 1];
        System.arraycopy(pending, end + 1, rest, 0, rest.length);
        pending = rest;
        // Lines before the version line are discarded and the loop in onReceive reads the next
        // one.
        if(!line.startsWith("SSH-"))
        {
            return true;
        }
        Log.log("SSH server: " + line);
        listener.setTitle(line);
        // SSH-1.99 means the server speaks both versions; this client then uses SSH-2.
        if(line.startsWith("SSH-2.0-") || line.startsWith("SSH-1.99-"))
        {
            ssh2 = (VncProtocol)socket.newProtocol();
            ssh2.serverVersion = line;
            // The client's version line must precede its KEXINIT, so it is sent before
            // startKeyExchange.
            sendData((SshTransport.clientVersion + "\r\n").getBytes());
            version = 2;
            startKeyExchange();
        }
        else if(line.startsWith("SSH-1."))
        {
            ssh1 = (RdpTransport)socket.newTransport();
            // Sends the client version without its first eight characters under an SSH-1.5 prefix;
            // SSH-1 then waits for the server's public key.
            sendData(("SSH-1.5-" + SshTransport.clientVersion.substring(8) + "\n").getBytes());
            version = 1;
        }
        else
        {
            throw new IOException("Unsupported SSH version: " + line);
        }
        return true;
    }

    private void startKeyExchange() throws IOException
    {
        // Set before KEXINIT goes out, so send() cannot slip channel data into the exchange.
        keyExchange = true;
        ssh2.reset();
        byte[] init = ssh2.buildKexInit();
        synchronized(writeLock)
        {
            sendData(encryptSsh2(init));
        }
    }

    private static PacketWriter message(int type)
    {
        PacketWriter writer = new PacketWriter();
        writer.writeByte((byte)type);
        return writer;
    }

    private byte[] encryptSsh2(byte[] payload) throws IOException
    {
        // Each packet consumes one sequence number, so callers hold writeLock to keep numbers and
        // wire order aligned.
        return ssh2.encryptPacket(payload, sendSequence++);
    }

    private void writeSsh2(PacketWriter writer) throws IOException
    {
        synchronized(writeLock)
        {
            sendData(encryptSsh2(writer.toByteArray()));
        }
    }

    private void writeSsh1(PacketWriter writer, int type) throws IOException
    {
        synchronized(writeLock)
        {
            sendData(ssh1.packPacket(writer.toByteArray(), (byte)type));
        }
    }

    private void handleSsh2(byte[] payload) throws IOException
    {
        ByteReader reader = new ByteReader(payload);
        int type = reader.readByte();
        switch(type)
        {
        case 1: // SSH_MSG_DISCONNECT
            // The reason code is skipped; the server's description becomes the exception message.
            reader.readInt();
            throw new IOException(ssh2.readBanner(reader));
        case 20: // SSH_MSG_KEXINIT
            // On a re-exchange the server starts, this side answers with its own KEXINIT before
            // negotiating.
            if(!keyExchange)
            {
                startKeyExchange();
            }
            String error = ssh2.negotiateAlgorithms(reader, payload);
            if(error != null)
            {
                throw new IOException(error);
            }
            // KEXDH_INIT carrying this side's public value e.
            PacketWriter init = message(30);
            init.writeMpint(ssh2.getPublicValue());
            writeSsh2(init);
            break;
        case 31: // SSH_MSG_KEXDH_REPLY
            keyExchangeReply(reader);
            break;
        case 21: // SSH_MSG_NEWKEYS
            // Server-to-client keys use letters B, D and F: with AES-128 a 16-byte IV and key,
            // otherwise an 8-byte IV and 24-byte key; the MAC key is 20 bytes either way.
            ssh2.ivServerToClient = key('B', ssh2.cipherType == SshTransport.CIPHER_AES128 ? 16 : 8);
            ssh2.encKeyServerToClient = key('D', ssh2.cipherType == SshTransport.CIPHER_AES128 ? 16 : 24);
            ssh2.macKeyServerToClient = key('F', 20);
            ssh2.macLength = 20;
            // Only the first exchange asks for the userauth service; after a later re-key
            // authMethod is already 0 or more.
            if(authMethod < 0)
            {
                PacketWriter request = message(5);
                request.writeString("ssh-userauth");
                writeSsh2(request);
            }
            break;
        case 6: // SSH_MSG_SERVICE_ACCEPT
            user = listener.getUsername();
            authMethod = AUTH_NONE;
            // The "none" request mostly serves to get the server's list of methods back in a
            // USERAUTH_FAILURE.
            writeSsh2(authRequest("none"));
            break;
        case 53: // SSH_MSG_USERAUTH_BANNER
            listener.setTitle(ssh2.readBanner(reader));
            break;
        case 51: // SSH_MSG_USERAUTH_FAILURE
            authFailure(reader.readString());
            break;
        case 60: // SSH_MSG_USERAUTH_INFO_REQUEST (or PASSWD_CHANGEREQ after a password)
            // Type 60 is an info request only during keyboard-interactive; after a password it is
            // a change request, which is not handled.
            if(authMethod != AUTH_KEYBOARD)
            {
                throw new IOException("The SSH server wants the password changed");
            }
            infoRequest(reader);
            break;
        case 52: // SSH_MSG_USERAUTH_SUCCESS
            // direct-tcpip open: own channel 0, initial window and maximum packet both windowSize,
            // then target and the originator address and port.
            PacketWriter open = message(90);
            open.writeString("direct-tcpip");
            open.writeInt(0);
            open.writeInt(windowSize);
            open.writeInt(windowSize);
            open.writeString(targetHost);
            open.writeInt(targetPort);
            open.writeString("127.0.0.1");
            open.writeInt(originatorPort);
            localWindow = windowSize;
            writeSsh2(open);
            break;
        case 80: // SSH_MSG_GLOBAL_REQUEST
            reader.readString();
            // Global requests are refused with REQUEST_FAILURE when the server wants a reply.
            if(reader.readBoolean())
            {
                writeSsh2(message(82));
            }
            break;
        case 91: // SSH_MSG_CHANNEL_OPEN_CONFIRMATION
            // Skips the recipient channel (this side's 0); the server's channel number addresses
            // every later channel message.
            reader.readInt();
            remoteChannel = reader.readInt();
            synchronized(windowLock)
            {
                remoteWindow = reader.readInt();
                remoteMaxPacket = reader.readInt();
                channelOpen = true;
            }
            Log.log("SSH tunnel open to " + targetHost + ":" + targetPort);
            listener.tunnelOpened();
            break;
        case 92: // SSH_MSG_CHANNEL_OPEN_FAILURE
            reader.readInt();
            reader.readInt();
            throw new IOException("The SSH server refused the tunnel: " + reader.readString());
        case 93: // SSH_MSG_CHANNEL_WINDOW_ADJUST
            reader.readInt();
            synchronized(windowLock)
            {
                remoteWindow += reader.readInt();
                windowLock.notifyAll();
            }
            break;
        case 94: // SSH_MSG_CHANNEL_DATA
        case 95: // SSH_MSG_CHANNEL_EXTENDED_DATA
            reader.readInt();
            // Extended data is read for window accounting only and never reaches the listener.
            if(type == 95)
            {
                reader.readInt();
            }
            byte[] data = reader.readBytes();
            if(type == 94)
            {
                listener.onTunnelData(data);
            }
            // Once localWindow drops below half of windowSize it is refilled: windowSize 32768,
            // after 20000 bytes 12768 remain, below 16384, so an adjust of 20000 is sent and
            // localWindow returns to 32768.
            localWindow -= data.length;
            if(localWindow < windowSize / 2)
            {
                PacketWriter adjust = message(93);
                adjust.writeInt(remoteChannel);
                adjust.writeInt(windowSize - localWindow);
                localWindow = windowSize;
                writeSsh2(adjust);
            }
            break;
        case 96: // SSH_MSG_CHANNEL_EOF
        case 97: // SSH_MSG_CHANNEL_CLOSE
            // EOF and CLOSE both get a CLOSE back, then the throw ends the session through the
            // handler in onReceive.
            PacketWriter close = message(97);
            close.writeInt(remoteChannel);
            writeSsh2(close);
            throw new IOException("The SSH tunnel was closed");
        case 98: // SSH_MSG_CHANNEL_REQUEST
            reader.readInt();
            reader.readString();
            // Channel requests are answered with CHANNEL_FAILURE when a reply is wanted.
            if(reader.readBoolean())
            {
                PacketWriter failure = message(100);
                failure.writeInt(remoteChannel);
                writeSsh2(failure);
            }
            break;
        default:
            break;
        }
    }

    /**
     * KEXDH reply: host key, f and the signature over H. H is checked against the host key, the
     * listener decides on the key itself, then this side's new keys are taken into use.
     */
    private void keyExchangeReply(ByteReader reader) throws IOException
    {
        // Fields in wire order: host key blob, server value f, signature over the exchange hash.
        byte[] hostKey = reader.readBytes();
        ssh2.serverPublicValue = reader.readBytes();
        ssh2.signature = reader.readBytes();
        ByteReader key = new ByteReader(hostKey);
        ssh2.hostKeyAlgorithm = key.readString();
        int bits;
        if(ssh2.hostKeyAlgorithm.equals("ssh-rsa"))
        {
            ssh2.rsaExponent = key.readBytes();
            ssh2.rsaModulus = key.readBytes();
            // bits is the modulus length for RSA and the length of p for DSS; it only appears in
            // the description shown to the listener.
            bits = new java.math.BigInteger(1, ssh2.rsaModulus).bitLength();
        }
        else if(ssh2.hostKeyAlgorithm.equals("ssh-dss"))
        {
            ssh2.dssP = key.readBytes();
            ssh2.dssQ = key.readBytes();
            ssh2.dssG = key.readBytes();
            ssh2.dssY = key.readBytes();
            bits = new java.math.BigInteger(1, ssh2.dssP).bitLength();
        }
        else
        {
            throw new IOException("Unsupported host key type: " + ssh2.hostKeyAlgorithm);
        }
        sharedSecret = ssh2.getSharedSecret();
        // Null means the server's f was not accepted.
        if(sharedSecret == null)
        {
            throw new IOException("Invalid key exchange reply");
        }
        ssh2.exchangeHash = ssh2.computeExchangeHash(ssh2.encodeHostKey(), ssh2.serverPublicValue, sharedSecret);
        // Checks the signature over the new exchange hash with the parsed host key.
        if(!ssh2.verifyHostKey(true, "ssh-rsa", true, "ssh-dss", host))
        {
            throw new IOException("The host key signature is not valid");
        }
        // The session id is the hash of the first exchange only; re-keys keep it.
        if(ssh2.sessionId == null)
        {
            ssh2.sessionId = ssh2.exchangeHash;
        }
        byte[] fingerprint = ssh2.computeFingerprint("MD5", host);
        // Gives e.g. "ssh-rsa 2048 " followed by the MD5 bytes as two-digit hex joined by colons;
        // byte 0x0a becomes "0a".
        StringBuffer description = new StringBuffer(ssh2.hostKeyAlgorithm).append(' ').append(bits).append(' ');
        for(int i = 0; i < fingerprint.length; i++)
        {
            String hex = Integer.toHexString(fingerprint[i] & 0xff);
            description.append(i > 0 ? ":" : "").append(hex.length() < 2 ? "0" : "").append(hex);
        }
        if(!listener.acceptHostKey(description.toString(), ssh2.encodeHostKey()))
        {
            throw new IOException("Unknown host key");
        }
        // NEWKEYS and the switch to the new client-to-server keys (A, C, E) happen under one
        // writeLock hold, so no other packet is encrypted between them.
        synchronized(writeLock)
        {
            writeSsh2(message(21));
            ssh2.blockSize = ssh2.cipherType == SshTransport.CIPHER_AES128 ? 16 : 8;
            ssh2.ivClientToServer = key('A', ssh2.blockSize);
            ssh2.encKeyClientToServer = key('C', ssh2.cipherType == SshTransport.CIPHER_AES128 ? 16 : 24);
            ssh2.macKeyClientToServer = key('E', 20);
        }
        synchronized(windowLock)
        {
            // Cleared under windowLock with notifyAll so a waiting send() resumes at once.
            keyExchange = false;
            windowLock.notifyAll();
        }
    }

    private byte[] key(char letter, int length)
    {
        // Each key is derived from the mpint-encoded shared secret and the exchange hash; the
        // letter picks IV, cipher key or MAC key and the direction.
        PacketWriter secret = new PacketWriter();
        secret.writeMpint(sharedSecret);
        return ssh2.deriveKey(letter, length, secret.toByteArray(), ssh2.exchangeHash);
    }

    private PacketWriter authRequest(String method)
    {
        PacketWriter writer = message(50);
        writer.writeString(user);
        writer.writeString("ssh-connection");
        writer.writeString(method);
        return writer;
    }

    /**
     * After "none" the password method is tried if offered, else keyboard-interactive; a
     * failure after either ends the session.
     */
    private void authFailure(String methods) throws IOException
    {
        if(authMethod != AUTH_NONE)
        {
            throw new IOException("The SSH server refused the login");
        }
        if(methods.indexOf("password") >= 0)
        {
            authMethod = AUTH_PASSWORD;
            PacketWriter request = authRequest("password");
            // false marks a plain login, not a password change.
            request.writeBoolean(false);
            request.writeString(listener.getPassword());
            writeSsh2(request);
        }
        else if(methods.indexOf("keyboard-interactive") >= 0)
        {
            authMethod = AUTH_KEYBOARD;
            PacketWriter request = authRequest("keyboard-interactive");
            // Language tag and submethods are both left empty.
            request.writeString("");
            request.writeString("");
            writeSsh2(request);
        }
        else
        {
            throw new IOException("No supported login method (server offers " + methods + ")");
        }
    }

    private void infoRequest(ByteReader reader) throws IOException
    {
        String name = reader.readString();
        String instruction = reader.readString();
        // Language tag skipped.
        reader.readString();
        int count = reader.readInt();
        String[] prompts = new String[count];
        boolean[] masked = new boolean[count];
        for(int i = 0; i < count; i++)
        {
            prompts[i] = reader.readString();
            // The server's flag says whether to echo, so the answer is masked when it is false.
            masked[i] = !reader.readBoolean();
        }
        // A request with no prompts gets an empty response without asking the listener.
        String[] answers = count > 0 ? listener.promptFields(name, instruction, prompts, masked) : new String[0];
        PacketWriter response = message(61);
        response.writeInt(count);
        for(int i = 0; i < count; i++)
        {
            // Answers the listener left out are sent as empty strings so the count matches.
            response.writeString(i < answers.length ? answers[i] : "");
        }
        writeSsh2(response);
    }

    private void handleSsh1(int type, byte[] data) throws IOException
    {
        ByteReader reader = new ByteReader(data);
        PacketWriter writer = new PacketWriter();
        switch(type)
        {
        case 1: // SSH_MSG_DISCONNECT
            throw new IOException(reader.readString());
        case 2: // SSH_SMSG_PUBLIC_KEY
            // After the session key goes out, ciphering is switched on, so every later SSH-1
            // packet is encrypted.
            String error = ssh1.handleKeyExchange(data, listener);
            if(error != null)
            {
                throw new IOException(error);
            }
            writer.writeRaw(ssh1.buildSessionPacket());
            writeSsh1(writer, 3);
            ssh1.ciphering = true;
            ssh1State = SSH1_KEY_SENT;
            break;
        case 14: // SSH_SMSG_SUCCESS
            // SUCCESS acknowledges both the session key and the login; ssh1State tells which.
            if(ssh1State == SSH1_KEY_SENT)
            {
                writer.writeString(listener.getUsername());
                writeSsh1(writer, 4);
                ssh1State = SSH1_USER_SENT;
            }
            else if(ssh1State == SSH1_USER_SENT || ssh1State == SSH1_PASSWORD_SENT)
            {
                // an interactive session first; the port is then opened in it
                writeSsh1(writer, 12);
                writer.writeInt(0);
                writer.writeString(targetHost);
                writer.writeInt(targetPort);
                // Port open with local channel 0 and the tunnel target.
                writeSsh1(writer, 29);
                ssh1State = SSH1_OPENING;
            }
            break;
        case 15: // SSH_SMSG_FAILURE
            // A failure after the user name means a password is needed; any other failure ends the
            // session.
            if(ssh1State == SSH1_USER_SENT)
            {
                writer.writeString(listener.getPassword());
                writeSsh1(writer, 9);
                ssh1State = SSH1_PASSWORD_SENT;
                break;
            }
            throw new IOException("The SSH server refused the login");
        case 21: // SSH_MSG_CHANNEL_OPEN_CONFIRMATION
            reader.readInt();
            remoteChannel = reader.readInt();
            ssh1State = SSH1_OPEN;
            channelOpen = true;
            Log.log("SSH tunnel open to " + targetHost + ":" + targetPort);
            listener.tunnelOpened();
            break;
        case 22: // SSH_MSG_CHANNEL_OPEN_FAILURE
            throw new IOException("The SSH server refused the tunnel");
        case 23: // SSH_MSG_CHANNEL_DATA
            // SSH-1 data carries no window accounting, so it is handed on directly.
            reader.readInt();
            listener.onTunnelData(reader.readBytes());
            break;
        case 24: // SSH_MSG_CHANNEL_CLOSE
            writer.writeInt(remoteChannel);
            writeSsh1(writer, 25);
            throw new IOException("The SSH tunnel was closed");
        case 25: // SSH_MSG_CHANNEL_CLOSE_CONFIRMATION
            throw new IOException("The SSH tunnel was closed");
        case 20: // SSH_SMSG_EXITSTATUS
            // Exit status is confirmed before the session ends.
            writeSsh1(writer, 33);
            throw new IOException("The SSH session ended");
        default:
            break;
        }
    }

    /**
     * Writes data into the open channel, in pieces that fit the server's window and packet size;
     * waits while the window is used up or a key exchange runs.
     */
    public final void send(byte[] data) throws IOException
    {
        // Each chunk is at most windowSize and, for SSH-2, also the remote window and packet
        // limit: 10000 bytes with remoteWindow 4000 send 4000, then wait for an adjust.
        int offset = 0;
        while(offset < data.length)
        {
            int count;
            synchronized(windowLock)
            {
                // Only SSH-2 waits; the 500 ms timeout rechecks state that changes without
                // notifyAll.
                while(isSocketOpen() && version == 2 && (!channelOpen || keyExchange || remoteWindow <= 0))
                {
                    try
                    {
                        windowLock.wait(500);
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                // Reached with the socket closed or no channel, including every SSH-1 call before
                // the port is open.
                if(!isSocketOpen() || !channelOpen)
                {
                    throw new IOException("The SSH tunnel is closed");
                }
                count = Math.min(data.length - offset, windowSize);
                if(version == 2)
                {
                    count = Math.min(count, Math.min(remoteWindow, remoteMaxPacket));
                    remoteWindow -= count;
                }
            }
            byte[] chunk = new byte[count];
            System.arraycopy(data, offset, chunk, 0, count);
            offset += count;
            if(version == 2)
            {
                PacketWriter writer = message(94);
                writer.writeInt(remoteChannel);
                writer.writeBytes(chunk);
                writeSsh2(writer);
            }
            else
            {
                PacketWriter writer = new PacketWriter();
                writer.writeInt(remoteChannel);
                writer.writeBytes(chunk);
                writeSsh1(writer, 23);
            }
        }
    }

    /**
     * Tells the server goodbye and closes the link; the listener hears of it as a finished
     * session.
     */
    public final void disconnect(String reason)
    {
        try
        {
            if(isSocketOpen())
            {
                if(version == 2)
                {
                    PacketWriter writer = message(1);
                    // Reason code 11 is disconnect by application.
                    writer.writeInt(11);
                    writer.writeString(reason == null ? "" : reason);
                    writer.writeString("");
                    writeSsh2(writer);
                }
                else if(version == 1)
                {
                    PacketWriter writer = new PacketWriter();
                    writer.writeString(reason == null ? "" : reason);
                    writeSsh1(writer, 1);
                }
            }
        }
        catch(IOException e)
        {
        }
        fail(reason);
        if(ssh2 != null)
        {
            ssh2.release();
        }
        // Wakes any send() still waiting so it sees the closed socket and throws.
        synchronized(windowLock)
        {
            windowLock.notifyAll();
        }
    }
}
