/*
 * Holds the SSH-2 transport state shared by key exchange and packet handling, and leaves
 * randomness, ciphers, hashing and MACs to abstract methods. A session calls buildKexInit, then
 * negotiateAlgorithms on the server's KEXINIT, which stores it and picks the cipher.
 * computeExchangeHash then hashes both KEXINIT copies with the exchange values, and deriveKey
 * expands keys using sessionId. encryptPacket and unpackPacket then frame, pad, encrypt and check
 * packets using blockSize, macLength and the abstract crypto methods.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract public class SshTransport {

  /**
   * Raw KEXINIT payloads of each side, kept only until computeExchangeHash clears them.
   */
  public byte serverKexInit[];
  public byte clientKexInit[];

  public Host randomSource;
  public byte paddingBuffer[];

  public byte rsaModulus[] = null,
       rsaExponent[] = null,
       ivClientToServer[] = null,
       ivServerToClient[] = null,
       encKeyClientToServer[] = null,
       encKeyServerToClient[] = null,
       macKeyClientToServer[] = null,
       macKeyServerToClient[] = null,
       dssP[] = null,
       dssQ[] = null,
       dssG[] = null,
       dssY[] = null,
       serverPublicValue[] = null,
       sessionId[] = null;

  public String hostKeyAlgorithm = null;
  public final static String clientVersion = "SSH-2.0-ExampleClient";
  public String serverVersion;
  
  /**
   * Bytes that unpackPacket skips past the decrypted data before it takes the trailing bytes.
   */
  public int macLength = 0;

  final static byte CIPHER_AES128 = 1,
                    CIPHER_3DES = 2;
  public byte cipherType = CIPHER_AES128;

  public int blockSize = 8;

  public abstract void fillRandom(byte[] data);
  public abstract void reset();
  public abstract void release();

  public abstract String readBanner(ByteReader packet);

  public abstract byte[] decrypt(byte[] data) throws IOException;
  public abstract byte[] encrypt(byte[] data) throws IOException;
  public abstract byte[] hash(byte[] data);

  abstract public boolean verifyHostKey(boolean newRsa, String expectRsa, boolean newDss, String expectDss, String address);

  public abstract byte[] computeFingerprint(String algorithm, String host) throws IOException;
  
  
  public abstract byte[] computeMac(byte packet[], long sequence);
  public abstract byte[] getPublicValue();
  public abstract boolean verifyMac(byte expectMac[], byte macData[], int dataLength, long sequence);
  public abstract byte[] getSharedSecret();

  
  /**
   * Deriving keys
   */
  public final byte[] deriveKey(char type, int outLength, byte sharedSecret[], byte exchangeHash[]) {
    // A non-positive request yields one 20-byte block.
    if (outLength <= 0) {
      outLength = 20;
    }

    // Rounded up past the next multiple of 20 so every whole hash block fits: a request of 16 gets
    // a 20-byte buffer, and 40 gets 60.
    byte out[] = new byte[20 * ((outLength / 20) + 1)];
    // The first block hashes sharedSecret, exchangeHash, the one-byte key letter and sessionId in
    // that order, so sessionId must already be set.
    byte digestInput[] = new byte[sharedSecret.length + exchangeHash.length + 1 + sessionId.length];
    System.arraycopy(sharedSecret, 0, digestInput, 0, sharedSecret.length);
    System.arraycopy(exchangeHash, 0, digestInput, sharedSecret.length, exchangeHash.length);
    digestInput[sharedSecret.length + exchangeHash.length] = (byte)type;
    System.arraycopy(sessionId, 0, digestInput, sharedSecret.length + exchangeHash.length + 1, sessionId.length);

    byte buffer[] = hash(digestInput);
    int hashSize = buffer.length;
    System.arraycopy(buffer, 0, out, 0, hashSize);

    // Each further block hashes sharedSecret, exchangeHash and all output so far. For 40 bytes
    // with a 20-byte hash the loop runs once and fills bytes 20 to 39.
    for (int i = hashSize; i < outLength; i += buffer.length) {
      digestInput = new byte[sharedSecret.length + exchangeHash.length + i];
      System.arraycopy(sharedSecret, 0, digestInput, 0, sharedSecret.length);
      System.arraycopy(exchangeHash, 0, digestInput, sharedSecret.length, exchangeHash.length);
      System.arraycopy(out, 0, digestInput, sharedSecret.length + exchangeHash.length, i);
      buffer = hash(digestInput);
      System.arraycopy(buffer, 0, out, i, buffer.length);
    }

    buffer = new byte[outLength];
    System.arraycopy(out, 0, buffer, 0, outLength);

    return buffer;
  }

  /**
   * Encrypt a packet
   */
  public final byte[] encryptPacket(byte raw[], long sequence) throws IOException {
    // Pad the packet
    int blocksize = blockSize,
    paddingLength = blocksize - ((raw.length + 5) % blocksize);

    // Make a new packet
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream writer = new DataOutputStream(out);
    // paddingLength is 1 to blocksize and one more block is added on top. For blockSize 16 and a
    // 10-byte payload the padding is 1 + 16 = 17, and the length field is 28, which makes 32 bytes
    // counting the length word.
    writer.writeInt(raw.length + 1 + paddingLength + blocksize);
    writer.write((byte)(paddingLength + blocksize));
    writer.write(raw);

    // Random padding, one block longer than needed
    byte substituteData[] = new byte[paddingLength + blocksize];
    fillRandom(substituteData);
    writer.write(substituteData);
    writer.flush();

    // The MAC below is computed over this plaintext framed packet, not the ciphertext, and is
    // appended after it.
    raw = out.toByteArray();
    out.reset();
    out.write(encrypt(raw));

    // add authentication code
    byte authenticationCode[] = computeMac(raw, sequence);
    out.write(authenticationCode);

    return out.toByteArray();
  }

  
  /**
   * Create the key exchange message
   */
  public final byte[] buildKexInit() {
    PacketWriter writer = new PacketWriter();
    // Message number 20 is SSH_MSG_KEXINIT, followed by a 16-byte random cookie.
    writer.writeByte((byte)20);
    byte[] cookie = new byte[16];
    fillRandom(cookie);
    writer.writeRaw(cookie);

    // The cipher list order follows cipherType, so the first mutually supported name matches this
    // side's preference.
    String algos[] = {
          "diffie-hellman-group1-sha1",
          "ssh-rsa,ssh-dss",
          cipherType == CIPHER_AES128 ? "aes128-cbc,3des-cbc" : "3des-cbc,aes128-cbc",
          "hmac-sha1",
          "none",
        ""};

    // Key exchange and host key algorithms are sent once
    writer.writeString(algos[0]);
    writer.writeString(algos[1]);

    // The cipher, MAC, compression and empty language lists each go out twice, once per direction.
    for (int i = 2; i < algos.length; i++) {
      writer.writeString(algos[i]); // client to server
      writer.writeString(algos[i]); // server to client
    }

    // first_kex_packet_follows is false, then comes the reserved zero word; the payload is kept in
    // clientKexInit for the exchange hash.
    writer.writeBoolean(false);
    writer.writeInt(0);
    this.clientKexInit =  writer.toByteArray();
    return this.clientKexInit;
  }

  /**
   * Compute the exchange hash
   *
   * @return byte[] hash value
   */
  public final byte[] computeExchangeHash(byte[] clientExchange, byte[] serverExchange,byte[] sharedSecret) {
    // Compute exchange hash
    PacketWriter writer = new PacketWriter();
    // Field order: both versions, both KEXINIT payloads, clientExchange as a string, then this
    // side's public value, serverExchange and the shared secret as mpints.
    writer.writeString(clientVersion);
    writer.writeString(serverVersion);
    writer.writeBytes(clientKexInit);
    writer.writeBytes(this.serverKexInit);
    writer.writeBytes(clientExchange);
    writer.writeMpint(getPublicValue());
    writer.writeMpint(serverExchange);
    writer.writeMpint(sharedSecret);
    // Both KEXINIT copies are dropped here, so a later exchange needs buildKexInit and
    // negotiateAlgorithms to run again first.
    this.serverKexInit = null;
    this.clientKexInit = null;
    return hash(writer.toByteArray());
  }

  /**
   * Returns null when every category is acceptable, or else a negotiationError message naming the
   * first category with no match. The reader must sit at the cookie, just past the message number.
   */
  public final String negotiateAlgorithms(ByteReader reader, byte serverKexInit[]) {
    // Stored before any check so computeExchangeHash sees the server's payload.
    this.serverKexInit = serverKexInit;

    // Not interested in cookie
    byte cookie[] = new byte[16];
    reader.readInto(cookie);

    {
      String kexAlgorithms = reader.readString();
      if (kexAlgorithms.indexOf("diffie-hellman-group1-sha1") == -1) {
        return negotiationError("key exchange", kexAlgorithms);
      }
    }

    // We need one of these
    {
      String hostKeyAlgos = reader.readString();
      if (hostKeyAlgos.indexOf("ssh-dss") == -1) {
        if (hostKeyAlgos.indexOf("ssh-rsa") == -1) {
          return negotiationError("server host key", hostKeyAlgos);
        }
      }
    }

    {
      String encClientToServer = reader.readString(),
             encServerToClient = reader.readString();
      // The client's first choice that the server has wins (RFC 4253 7.1): a sent proposal
      // (clientKexInit) from buildKexInit lists 3DES first when cipherType is 3DES.
      boolean des = encClientToServer.indexOf("3des-cbc") >= 0 && encServerToClient.indexOf("3des-cbc") >= 0;
      // AES wins unless 3DES is offered both ways and this side sent a 3DES-first proposal. With
      // cipherType 3DES, clientKexInit set and both lists naming 3des-cbc, 3DES is kept; a null
      // clientKexInit falls to AES when AES is offered.
      if (!(des && clientKexInit != null && cipherType == CIPHER_3DES) && encClientToServer.indexOf("aes128-cbc") >= 0 && encServerToClient.indexOf("aes128-cbc") >= 0) {
        this.cipherType = CIPHER_AES128;
      } else {
        if (des) {
          this.cipherType = CIPHER_3DES;
        } else {
          return negotiationError("encryption", encClientToServer);
        }
      }
    }

    // Just one
    {
      String macClientToServer = reader.readString(),
             macServerToClient = reader.readString();
      if (macClientToServer.indexOf("hmac-sha1") == -1 || macServerToClient.indexOf("hmac-sha1") == -1) {
        return negotiationError("MAC", macClientToServer);
      }
    }

    // Just one
    {
      String compressAlgosClientToServer = reader.readString(),
             compressAlgosServerToClient = reader.readString();
      if (compressAlgosClientToServer.indexOf("none") == -1 || compressAlgosServerToClient.indexOf("none") == -1) {
        return negotiationError("compression", compressAlgosClientToServer);
      }
    }
    return null;
  }

  /**
   * Serialises the algorithm name and then its mpints: e and n for ssh-rsa, or p, q, g and y for
   * ssh-dss. Any other name gets no key fields.
   */
  public final byte[] encodeHostKey() {
    PacketWriter hostkey = new PacketWriter();
    hostkey.writeString(hostKeyAlgorithm);

    if (hostKeyAlgorithm.equals("ssh-rsa")) {
      hostkey.writeMpint(rsaExponent);
      hostkey.writeMpint(rsaModulus);
    } else if (hostKeyAlgorithm.equals("ssh-dss")) {
      hostkey.writeMpint(dssP);
      hostkey.writeMpint(dssQ);
      hostkey.writeMpint(dssG);
      hostkey.writeMpint(dssY);
    }

    return hostkey.toByteArray();
  }

  public final Object[] unpackPacket(byte packet[], long serial, boolean verifyMac) throws IOException {
    byte[] rawPacket;
    if ((rawPacket = decrypt(packet)) != null) {
      if (verifyMac && !verifyMac(rawPacket, packet, rawPacket.length, serial)) {
        throw new IOException("Server to client MAC verification failed");
      }
      if (rawPacket.length < 5) {
        throw new IOException("Invalid packet length");
      }
      ByteReader fromServer = new ByteReader(rawPacket);
      // Subtracting one removes the padding-length byte, leaving payload plus padding.
      int reportedPacketLength = fromServer.readInt() - 1;
      byte paddingLength = (byte)fromServer.readByte();
      // The byte cast makes padding lengths of 128 or more negative, so they are rejected here.
      if (paddingLength < 0) {
        throw new IOException("Invalid padding length");
      }
      // The claimed length must cover the padding and fit in what was decrypted after the five
      // header bytes.
      if (reportedPacketLength < paddingLength || reportedPacketLength > rawPacket.length - 5) {
        throw new IOException("Invalid packet length");
      }
      byte[] payload = new byte[reportedPacketLength - paddingLength];
      fromServer.readInto(payload);
      // Skip the padding
      fromServer.readInto(new byte[paddingLength]);
      Object[] out = new Object[2];
      out[0] = payload;
      // out[1] takes the bytes of packet beyond the decrypted length plus macLength: with 100
      // bytes in, 64 decrypted and macLength 20, it holds 16.
      byte[] mac = new byte[packet.length - (rawPacket.length + this.macLength)];
      System.arraycopy(packet, rawPacket.length + this.macLength, mac, 0, mac.length);
      out[1] = mac;
      return out;
    }
    return null;
  }

  private static String negotiationError(String field, String failed) {
    StringBuffer error = new StringBuffer("Unable to agree on ");
    error.append(field).append(" algorithm (available: ");
    error.append(failed);
    error.append(")");
    return error.toString();
  }
}
