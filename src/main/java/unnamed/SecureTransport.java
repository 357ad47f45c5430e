package unnamed;

import java.io.IOException;

public abstract class SecureTransport {
  public byte[] sendIv = new byte[blockSize];
  public byte[] recvIv = new byte[blockSize];
  public byte[] sendKey = new byte[blockSize];
  public byte[] recvKey = new byte[blockSize];
  public byte[] sendMacKey = new byte[blockSize];
  public byte[] recvMacKey = new byte[blockSize];
  public byte[] sessionId = null;
  public byte[] cookie = null;
  public byte[] serverKeyExponent = null;
  public byte[] serverKeyModulus = null;
  public byte[] hostKeyExponent = null;
  public byte[] hostKeyModulus = null;
  public int serverKeyBits = 0;
  public int hostKeyBits = 0;
  public static int blockSize = 8;
  public byte[] sessionKey = null;
  public boolean closed = false;
  public final Object[] unpackPacket(byte[] packet) throws IOException {
    // Make sure we've got enough data to at least give us the packet size.
    if (packet.length < blockSize) {
      return null;
    }

    // Get the packet size.
    int n = ByteReader.bytesToInt(packet[0], packet[1], packet[2], packet[3]);

    // Do a sanity check on the packet size.
    if ((n < 0) || (n > 64000)) {
      throw new IOException(new StringBuffer("Invalid packet length: ").append(n).toString());
    }

    // make sure we have a full packet worth of data
    int p = 8 - (n % 8);
    if (packet.length < n + p + 4) {
      return null;
    }

    // get the rest of the payload and de-crypt it
    byte[] body = new byte[n + p];
    System.arraycopy(packet, 4, body, 0, body.length);
    decryptBlocks(packet, body);

    // Read the packet byte into a stream
    ByteReader bufferStream = new ByteReader(body, true);

    // Read and discard the padding
    byte[] padding = new byte[p];
    bufferStream.readInto(padding);

    // Get the packet type.
    byte messageId = (byte)bufferStream.readByte();

    // ...and the rest is payload that will be handled by the appropriate message function.
    byte[] messageData = new byte[n - 5];
    bufferStream.readInto(messageData);

    // Read the trailing 4 bytes
    byte[] iv = new byte[4];
    bufferStream.readInto(iv);

    // Run padding, type and payload through crc32 and compare the result with the trailing 4 bytes
    int seed = crc32(padding, 0);
    seed = crc32(new byte[]{(byte)messageId}, seed);
    seed = crc32(messageData, seed);
    if ((iv[0] != (byte)((seed >> 24) & 0xff))
        || (iv[1] != (byte)((seed >> 16) & 0xff))
        || (iv[2] != (byte)((seed >> 8) & 0xff))
        || (iv[3] != (byte)(seed & 0xff))) {
      throw new IOException("Packet integrity check failed");
    }

    byte[] temp = new byte[packet.length - 4 - p - n];
    System.arraycopy(packet, 4 + p + n, temp, 0, temp.length);
    packet = temp;

    Object[] pkt = new Object[3];
    pkt[0] = new Byte(messageId);
    pkt[1] = messageData;
    pkt[2] = packet;
    return pkt;
  }

  public abstract void decryptBlocks(byte[] b, byte[] d) throws IOException;

  public final byte[] packPacket(byte[] data, byte messageId) throws IOException {
    // Length of data + 5 accounts for the type byte and the trailing 4 bytes.
    int p = data.length + 5;

    // Prepare a packet in the outgoing stream.
    PacketWriter stream = new PacketWriter(true);
    stream.writeInt(p);

    // Create the random padding.
    byte[] crypt = new byte[p = 8 - (p % 8)];
    fillRandom(crypt);

    // Run padding, type and data through crc32
    int seed = crc32(crypt, 0);
    seed = crc32(new byte[]{(byte)messageId}, seed);
    seed = crc32(data, seed);

    // Start the buffer with the padding.
    byte[] tmp = new byte[p + data.length + 5];
    System.arraycopy(crypt, 0, tmp, 0, p);
    crypt = tmp;

    // set the data
    crypt[p] = (byte)messageId;
    System.arraycopy(data, 0, crypt, p + 1, data.length);

    // Set the last four bytes to the computed value.
    crypt[crypt.length - 1] = (byte)(seed & 0xff);
    crypt[crypt.length - 2] = (byte)((seed >> 8) & 0xff);
    crypt[crypt.length - 3] = (byte)((seed >> 16) & 0xff);
    crypt[crypt.length - 4] = (byte)((seed >> 24) & 0xff);

    // Encrypt the packet in place.
    tmp = null;
    byte[] msg = crypt;
    encryptBlocks(crypt, msg);

    stream.writeBytes(msg);

    // return the packet
    return stream.toByteArray();
  }

  public abstract void encryptBlocks(byte[] b, byte[] e) throws IOException;

  public final byte[] buildSessionPacket() throws IOException {
    // Build and send encrypted session key
    PacketWriter outBuffer = new PacketWriter(true);
    byte[] sessionInt = new byte[sessionKey.length];
    for (int i = 0; i < sessionId.length; i++) {
      sessionInt[i] = (byte)(sessionKey[i] ^ sessionId[i]);
    }

    System.arraycopy(sessionKey, 16, sessionInt, 16, 16);



    if (serverKeyBits < hostKeyBits) {
      sessionInt = encryptWithPadding(sessionInt, serverKeyExponent, serverKeyModulus);
      sessionInt = encryptWithPadding(sessionInt, hostKeyExponent, hostKeyModulus);
    } else {
      sessionInt = encryptWithPadding(sessionInt, hostKeyExponent, hostKeyModulus);
      sessionInt = encryptWithPadding(sessionInt, serverKeyExponent, serverKeyModulus);
    }


    outBuffer.writeByte((byte)3);
    outBuffer.writeBytes(cookie);
    outBuffer.writeSizedBytes(sessionInt);
    outBuffer.writeInt(0);

    byte[] pad = new byte[8];
    for (int i = 0; i < pad.length; i++) {
      pad[i] = 0;
    }

    initCiphers(pad, sessionKey);
    return outBuffer.toByteArray();
  }

  public abstract void initCiphers(byte[] m, byte[] k);

  public final String handleKeyExchange(byte[] keyData, Host host) {
    // initialse the buffer stream from the packet we've just received
    ByteReader reader = new ByteReader(keyData, true);

    cookie = new byte[8];
    reader.readInto(cookie);

    serverKeyBits = reader.readInt();
    serverKeyExponent = reader.readSizedBytes();
    serverKeyModulus = reader.readSizedBytes();
    hostKeyBits = reader.readInt();
    hostKeyExponent = reader.readSizedBytes();
    hostKeyModulus = reader.readSizedBytes();

    reader.readInt();
    reader.readInt();
    reader.readInt();

    // Generate the session hash.
    byte[] sessTemp = new byte[hostKeyModulus.length + serverKeyModulus.length + cookie.length];
    System.arraycopy(hostKeyModulus, 0, sessTemp, 0, hostKeyModulus.length);
    System.arraycopy(serverKeyModulus, 0, sessTemp, hostKeyModulus.length, serverKeyModulus.length);
    System.arraycopy(cookie, 0, sessTemp, hostKeyModulus.length + serverKeyModulus.length, cookie.length);
    byte[] temp = hash(sessTemp);
    sessionId = temp;

    // make up a fingerprint for the host
    byte[] hostkey = new byte[hostKeyModulus.length + hostKeyExponent.length];
    System.arraycopy(hostKeyModulus, 0, hostkey, 0, hostKeyModulus.length);
    System.arraycopy(hostKeyExponent, 0, hostkey, hostKeyModulus.length, hostKeyExponent.length);
    temp = hash(hostkey);
    StringBuffer hostfp = new StringBuffer();
    hostfp.append(hostKeyBits);
    hostfp.append(" ");
    for (int i = 0; i < temp.length; i++) {
      String s = Integer.toString(temp[i] & 0xff, 16);
      if (i > 0) {
        hostfp.append(":");
      }
      if (s.length() <= 1) {
        hostfp.append("0");
      }
      hostfp.append(s);
    }
    if (!host.acceptHostKey(hostfp.toString(), hostkey)) {
      return "Unknown host key";
    }

    // client session key
    sessionKey = new byte[32];
    fillRandom(sessionKey);

    return null;
  }

  public final byte[] encryptWithPadding(byte[] sessionKey, byte[] pubKey, byte[] modulus) {
    // Pad with random data
    byte[] msg = new byte[modulus.length];
    msg[0] = 0;
    msg[1] = 2;

    // Calculate amount of padding randoms
    byte[] padding = new byte[msg.length - sessionKey.length - 3];
    fillRandom(padding);

    // Padding bytes must not be zero
    for (int i = 0; i < padding.length; i++) {
      if (padding[i] == 0) {
        padding[i] = (byte)(1 + nextRandomInt(0xff));
      }
    }
    System.arraycopy(padding, 0, msg, 2, padding.length);
    msg[padding.length + 2] = (byte)0;
    System.arraycopy(sessionKey, 0, msg, padding.length + 3, sessionKey.length);

    // encrypt it
    byte[] tempSk = rsaEncrypt(msg, pubKey, modulus);
    return tempSk;
  }

  public abstract byte[] rsaEncrypt(byte[] data, byte[] public_key, byte[] modulus);

  public abstract int crc32(byte[] buffer, int n);

  public abstract int nextRandomInt(int i);

  public abstract void fillRandom(byte[] c);

  public abstract byte[] hash(byte[] m);
}
