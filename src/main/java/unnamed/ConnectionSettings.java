/*
 * Holds the settings of one saved connection and converts them to and from a byte record. toBytes
 * writes the fields with DataOutputStream in a fixed order, and load reads them back in the same
 * order. Both methods must therefore change together: a field added anywhere but at the end of
 * both would misalign every field after it. Until load runs, fields keep defaults such as port
 * 5900, sshPort 22 and a 640 by 480 size.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ConnectionSettings {

    public String name = "";
    public String address = "";
    public int port = 5900;
    public String user = "";
    public String password = "";
    public int quality = 1;
    public int encoding = 5;
    public int scaleMode = 1;
    public int startPosition = 1;
    public int protocol = 0;
    public boolean useSsh = false;
    public String sshHost = "";
    public int sshPort = 22;
    public String sshUser = "";
    public String sshPassword = "";
    public String domain = "";
    public int colorDepth = 1;
    public int width = 640;
    public int height = 480;
    public boolean redirectDrives = false;

    public final String toString() {
        return name;
    }

    /**
     * A null record leaves every field unchanged. If the data ends early or is malformed, the
     * exception is logged. Fields read before the failure keep their new values, and later fields
     * keep their previous ones.
     */
    public final void load(byte[] recordData) {
        if (recordData != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
                this.name = in.readUTF();
                this.address = in.readUTF();
                this.port = in.readInt();
                this.password = in.readUTF();
                this.quality = in.readInt();
                this.encoding = in.readInt();
                this.scaleMode = in.readInt();
                this.startPosition = in.readInt();
                this.protocol = in.readInt();
                this.user = in.readUTF();
                this.useSsh = in.readBoolean();
                this.sshHost = in.readUTF();
                this.sshPort = in.readInt();
                this.sshUser = in.readUTF();
                this.sshPassword = in.readUTF();
                this.domain = in.readUTF();
                this.colorDepth = in.readInt();
                this.redirectDrives = in.readBoolean();
                this.width = in.readInt();
                this.height = in.readInt();
            } catch (Exception ex) {
                Log.error(ex);
            }
        }
    }

    /**
     * Logs and returns null if writing fails, for instance when a string's modified UTF-8 form
     * exceeds the 65535 bytes that writeUTF allows.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeUTF(this.name);
            dataOut.writeUTF(this.address);
            dataOut.writeInt(this.port);
            dataOut.writeUTF(this.password);
            dataOut.writeInt(this.quality);
            dataOut.writeInt(this.encoding);
            dataOut.writeInt(this.scaleMode);
            dataOut.writeInt(this.startPosition);
            dataOut.writeInt(this.protocol);
            // user sits after protocol rather than next to address, and load relies on that same
            // position.
            dataOut.writeUTF(this.user);
            dataOut.writeBoolean(this.useSsh);
            dataOut.writeUTF(this.sshHost);
            dataOut.writeInt(this.sshPort);
            dataOut.writeUTF(this.sshUser);
            dataOut.writeUTF(this.sshPassword);
            dataOut.writeUTF(this.domain);
            dataOut.writeInt(this.colorDepth);
            dataOut.writeBoolean(this.redirectDrives);
            dataOut.writeInt(this.width);
            dataOut.writeInt(this.height);
            dataOut.flush();

            return out.toByteArray();
        } catch (Exception ex) {
            Log.error(ex);
        }
        return null;
    }
}
