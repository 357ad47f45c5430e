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
    public String domain = "";
    public int quality = 1;
    public int compression = 5;
    public int scaleMode = 1;
    public int encoding = 1;
    public int sharing = 0;
    public boolean useSsl = false;
    public String remoteDir = "";
    public int sshPort = 22;
    public String gateway = "";
    public String keyFile = "";
    public String sshUser = "";
    public int colorDepth = 1;
    public int width = 640;
    public int height = 480;
    public boolean fitToScreen = false;

    public final String toString() {
        return name;
    }

    public final void load(byte[] recordData) {
        if (recordData != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
                this.name = in.readUTF();
                this.address = in.readUTF();
                this.port = in.readInt();
                this.domain = in.readUTF();
                this.quality = in.readInt();
                this.compression = in.readInt();
                this.scaleMode = in.readInt();
                this.encoding = in.readInt();
                this.sharing = in.readInt();
                this.user = in.readUTF();
                this.useSsl = in.readBoolean();
                this.remoteDir = in.readUTF();
                this.sshPort = in.readInt();
                this.gateway = in.readUTF();
                this.keyFile = in.readUTF();
                this.sshUser = in.readUTF();
                this.colorDepth = in.readInt();
                this.fitToScreen = in.readBoolean();
                this.width = in.readInt();
                this.height = in.readInt();
            } catch (Exception ex) {
                Log.error(ex);
            }
        }
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeUTF(this.name);
            dataOut.writeUTF(this.address);
            dataOut.writeInt(this.port);
            dataOut.writeUTF(this.domain);
            dataOut.writeInt(this.quality);
            dataOut.writeInt(this.compression);
            dataOut.writeInt(this.scaleMode);
            dataOut.writeInt(this.encoding);
            dataOut.writeInt(this.sharing);
            dataOut.writeUTF(this.user);
            dataOut.writeBoolean(this.useSsl);
            dataOut.writeUTF(this.remoteDir);
            dataOut.writeInt(this.sshPort);
            dataOut.writeUTF(this.gateway);
            dataOut.writeUTF(this.keyFile);
            dataOut.writeUTF(this.sshUser);
            dataOut.writeInt(this.colorDepth);
            dataOut.writeBoolean(this.fitToScreen);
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
