/*
 * The RDP connection below the security layer: TCP, X.224 (TPKT framing, connection request and
 * confirm) and MCS (connect initial/response in BER, erect domain, attach user, channel joins and
 * send data in PER). receive returns the next PDU: a slow-path MCS send data indication (channel
 * in channel) or a fast-path output PDU (fastPathFlags >= 0). transport counts the bytes both ways
 * and sends what is buffered on flush.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ChannelConnection
{
    public static final int IO_CHANNEL = 1003;
    /** Room before the data of an outgoing PDU: TPKT 4, X.224 3, MCS send data request 8. */
    public static final int HEADER = 15;

    public StatsCounter transport = new StatsCounter();
    private StreamConnection socket;
    /** MCS user id (the user channel is 1001 + userId). */
    public int userId;
    /** Channel of the last slow-path PDU received. */
    public int channel;
    /** Security flags of the last fast-path PDU received, -1 for a slow-path PDU. */
    public int fastPathFlags = -1;
    /** Where the data of the last PDU received lie in SharedBuffer's array. */
    public StreamPosition received = new StreamPosition();

    /** Opens the TCP connection and runs the X.224 connection request/confirm. */
    public final void open(String host, int port, String user) throws IOException
    {
        this.transport.reset();
        this.received.reset();
        this.socket = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE);
        this.transport.input = new CountingInputStream(this.socket.openInputStream(), null);
        this.transport.output = new BufferedFlushStream(this.socket.openOutputStream(), null);

        // X.224 Connection Request with the routing cookie and an RDP_NEG_REQ for standard security
        String cookie = "Cookie: mstshash=" + user + "\r\n";
        BufferStream s = new BufferStream(11 + cookie.length() + 8);
        s.writeByte(3);
        s.writeByte(0);
        s.writeShortBE(s.data.length);
        s.writeByte(s.data.length - 5); // length indicator
        s.writeByte(0xe0); // CR
        s.writeShortBE(0);
        s.writeShortBE(0);
        s.writeByte(0);
        for (int i = 0; i < cookie.length(); i++) {
            s.writeByte(cookie.charAt(i));
        }
        s.writeByte(1); // TYPE_RDP_NEG_REQ
        s.writeByte(0);
        s.writeShort(8);
        s.writeInt(0); // PROTOCOL_RDP
        write(s.data, 0, s.position);

        BufferStream r = receiveTpkt();
        r.skip(1);
        if ((r.readByte() & 0xf0) != 0xd0) {
            throw new ConnectException("X.224 connection refused");
        }
        r.skip(5);
        if (r.position < r.end && r.readByte() == 3) { // TYPE_RDP_NEG_FAILURE
            r.skip(3);
            throw new ConnectException("Negotiation failure " + r.readInt());
        }
    }

    /**
     * MCS Connect Initial with the GCC Conference Create Request around the client data blocks;
     * returns the server data blocks of the Connect Response.
     */
    public final BufferStream connectMcs(byte[] clientData) throws IOException
    {
        int n = clientData.length;
        BufferStream gcc = new BufferStream(n + 23);
        byte[] head = new byte[] { 0, 5, 0, 20, 124, 0, 1 };
        gcc.writeBytes(head, 0, head.length);
        gcc.writeShortBE(0x8000 | (n + 14));
        byte[] create = new byte[] { 0, 8, 0, 16, 0, 1, (byte) 0xc0, 0, 'D', 'u', 'c', 'a' };
        gcc.writeBytes(create, 0, create.length);
        gcc.writeShortBE(0x8000 | n);
        gcc.writeBytes(clientData, 0, n);

        BufferStream body = new BufferStream(gcc.position + 200);
        body.writeBytes(new byte[] { 4, 1, 1, 4, 1, 1, 1, 1, (byte) 0xff }, 0, 9);
        writeDomainParams(body, 34, 2, 0, 0xffff);
        writeDomainParams(body, 1, 1, 1, 0x420);
        writeDomainParams(body, 0xffff, 0xfc17, 0xffff, 0xffff);
        body.writeByte(4);
        writeBerLength(body, gcc.position);
        body.writeBytes(gcc.data, 0, gcc.position);

        BufferStream s = new BufferStream(body.position + 20);
        s.skip(7);
        s.writeShortBE(0x7f65);
        writeBerLength(s, body.position);
        s.writeBytes(body.data, 0, body.position);
        sendTpkt(s);

        BufferStream r = receiveTpkt();
        r.skip(3);
        if (r.readUnsignedShortBE() != 0x7f66) {
            throw new ConnectException("MCS connect response expected");
        }
        readBerLength(r);
        r.skip(1); // result: ENUMERATED
        readBerLength(r);
        int result = r.readByte();
        if (result != 0) {
            throw new ConnectException("MCS connect refused: " + result);
        }
        r.skip(1); // calledConnectId: INTEGER
        r.skip(readBerLength(r));
        r.skip(1); // domainParameters: SEQUENCE
        r.skip(readBerLength(r));
        r.skip(1); // userData: OCTET STRING
        int end = readBerLength(r) + r.position;
        // GCC Conference Create Response: the server data follow the "McDn" key and a PER length
        while (r.position < end - 4 && !(r.data[r.position] == 'M' && r.data[r.position + 1] == 'c'
                && r.data[r.position + 2] == 'D' && r.data[r.position + 3] == 'n')) {
            r.position++;
        }
        r.skip(4);
        int len = readPerLength(r);
        r.limit = r.position + len;
        return r;
    }

    private static void writeDomainParams(BufferStream s, int channels, int users, int tokens, int pduSize)
    {
        int[] v = new int[] { channels, users, tokens, 1, 0, 1, pduSize, 2 };
        BufferStream b = new BufferStream(40);
        for (int i = 0; i < v.length; i++) {
            b.writeByte(2); // INTEGER
            if (v[i] > 0xff) {
                b.writeByte(2);
                b.writeShortBE(v[i]);
            } else {
                b.writeByte(1);
                b.writeByte(v[i]);
            }
        }
        s.writeByte(0x30);
        writeBerLength(s, b.position);
        s.writeBytes(b.data, 0, b.position);
    }

    /** BER length: short form below 128, else 0x82 and two bytes. */
    public static void writeBerLength(BufferStream s, int len)
    {
        if (len > 0x7f) {
            s.writeByte(0x82);
            s.writeShortBE(len);
        } else {
            s.writeByte(len);
        }
    }

    public static int readBerLength(BufferStream s)
    {
        int len = s.readByte();
        if ((len & 0x80) != 0) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | s.readByte();
            }
        }
        return len;
    }

    /** PER length: one byte below 128, else two bytes with the top bit set. */
    public static int readPerLength(BufferStream s)
    {
        int len = s.readByte();
        if ((len & 0x80) != 0) {
            len = ((len & 0x7f) << 8) | s.readByte();
        }
        return len;
    }

    /** Erect domain, attach user, and joins of the user channel and the given channels. */
    public final void attach(int[] channels) throws IOException
    {
        BufferStream s = new BufferStream(12);
        s.skip(7);
        s.writeBytes(new byte[] { 4, 1, 0, 1, 0 }, 0, 5); // erect domain request
        sendTpkt(s);
        s = new BufferStream(8);
        s.skip(7);
        s.writeByte(0x28); // attach user request
        sendTpkt(s);
        BufferStream r = receiveTpkt();
        r.skip(3);
        if ((r.readByte() >> 2) != 11 || r.readByte() != 0) {
            throw new ConnectException("MCS attach user refused");
        }
        this.userId = r.readUnsignedShortBE();
        join(1001 + this.userId);
        for (int i = 0; i < channels.length; i++) {
            join(channels[i]);
        }
    }

    private void join(int channelId) throws IOException
    {
        BufferStream s = new BufferStream(12);
        s.skip(7);
        s.writeByte(0x38); // channel join request
        s.writeShortBE(this.userId);
        s.writeShortBE(channelId);
        sendTpkt(s);
        BufferStream r = receiveTpkt();
        r.skip(3);
        if ((r.readByte() >> 2) != 15 || r.readByte() != 0) {
            throw new ConnectException("MCS channel join refused: " + channelId);
        }
    }

    /**
     * Sends the data from HEADER up to s.position to the channel as an MCS send data request.
     */
    public final void send(BufferStream s, int channelId) throws IOException
    {
        int len = s.position - HEADER;
        int end = s.position;
        s.position = 7;
        s.writeByte(0x64); // send data request
        s.writeShortBE(this.userId);
        s.writeShortBE(channelId);
        s.writeByte(0x70);
        s.writeShortBE(0x8000 | len);
        s.position = end;
        sendTpkt(s);
    }

    /** Writes TPKT and X.224 data headers over the first 7 bytes and sends up to s.position. */
    private void sendTpkt(BufferStream s) throws IOException
    {
        int end = s.position;
        s.position = 0;
        s.writeByte(3);
        s.writeByte(0);
        s.writeShortBE(end);
        s.writeByte(2);
        s.writeByte(0xf0);
        s.writeByte(0x80);
        s.position = end;
        write(s.data, 0, end);
    }

    private void write(byte[] b, int off, int len) throws IOException
    {
        this.transport.output.write(b, off, len);
        this.transport.sentCount++;
    }

    /** Reads one TPKT; the stream starts at the X.224 header. */
    private BufferStream receiveTpkt() throws IOException
    {
        CountingInputStream in = this.transport.input;
        this.transport.flush();
        if (in.read() != 3) {
            throw new ProtocolException("TPKT expected");
        }
        in.read();
        int len = in.readUnsignedShort() - 4;
        return read(len);
    }

    private BufferStream read(int len) throws IOException
    {
        byte[] buf = SharedBuffer.getData();
        if (buf == null || buf.length < len) {
            buf = new byte[Math.max(len, 16384)];
            SharedBuffer.setData(buf);
        }
        this.transport.input.readFully(buf, 0, len);
        this.received.offset = 0;
        this.received.available = len;
        return new BufferStream(buf, 0, len);
    }

    /**
     * The next PDU: for slow path, the data of an MCS send data indication (channel set); for fast
     * path, the bytes after the length field (fastPathFlags set). Returns null when the server
     * sends an MCS disconnect provider ultimatum.
     */
    public final BufferStream receive() throws IOException
    {
        CountingInputStream in = this.transport.input;
        int first = in.read();
        if (first != 3) {
            int len = in.read();
            int header = 2;
            if ((len & 0x80) != 0) {
                len = ((len & 0x7f) << 8) | in.read();
                header = 3;
            }
            this.fastPathFlags = (first >> 6) & 3;
            return read(len - header);
        }
        in.read();
        BufferStream s = read(in.readUnsignedShort() - 4);
        this.fastPathFlags = -1;
        s.skip(1);
        if (s.readByte() != 0xf0) {
            // an X.224 disconnect request or another TPDU than data
            return null;
        }
        s.skip(1);
        int type = s.readByte() >> 2;
        if (type == 8) { // disconnect provider ultimatum
            return null;
        }
        if (type != 26) { // send data indication
            throw new ProtocolException("Unexpected MCS PDU " + type);
        }
        s.skip(2); // initiator
        this.channel = s.readUnsignedShortBE();
        s.skip(1);
        int len = readPerLength(s);
        s.limit = s.end = s.position + len;
        this.received.offset = s.position;
        this.received.available = len;
        return s;
    }

    public final void close()
    {
        try {
            if (this.transport.output != null) {
                // MCS disconnect provider ultimatum, reason user requested
                BufferStream s = new BufferStream(9);
                s.skip(7);
                s.writeByte(0x21);
                s.writeByte(0x80);
                sendTpkt(s);
                this.transport.flush();
                this.transport.output.close();
            }
        } catch (IOException e) {
            // already gone
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }
}
