/*
 * Owns one stream connection and its data streams, opened from a URL through the Generic
 * Connection Framework and closed together by close. Callers write whole arrays, each flushed
 * immediately, and read by polling readAvailable, which copies whatever has arrived out of a
 * shared 8 KB buffer. A static helper produces a persistent device identifier. It prefers a value
 * already saved in the record store, then a phone identity system property, then a random string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class NetConnection
{
    public DataInputStream input;
    public DataOutputStream output;
    public StreamConnection connection;
    /**
     * Reused by every readAvailable call, so a single call returns at most 8192 bytes.
     */
    public byte buffer[] = new byte[8192];

    /**
     * Each resource is closed in its own try block, so a failure on one still lets the others
     * close. The fields are nulled afterwards, which makes isConnected return false.
     */
    public final void close()
    throws IOException
    {
        try
        {
            if(input != null)
            {
                input.close();
                input = null;
            }
        }
        catch(IOException jex) {}

        try
        {
            if(output != null)
            {
                output.close();
                output = null;
            }
        }
        catch(IOException jex) {}

        try
        {
            if(connection != null)
            {
                connection.close();
                connection = null;
            }
        }
        catch(IOException jex) {}
    }

    /**
     * The stored ID is tried first. The store is opened with create set to false, so a missing or
     * empty store throws and control falls through to building a new ID. Several vendor-specific
     * property names are then tried in turn, and the first non-null value wins.
     */
    public static String getDeviceId()
    {
        // First, we're going to try and load the device ID from the RMS.
        try
        {
            // Open the record store.
            RecordStore recordStore = RecordStore.openRecordStore("DEVICEID", false);
            
            // Read our data.
            RecordEnumeration enumerator;
            enumerator = recordStore.enumerateRecords(null, null, false);
            byte data[] = enumerator.nextRecord();
            // Decoded with the platform default charset, which matches the getBytes call in the
            // save path below.
            String deviceId = new String(data);
            
            // Done.
            recordStore.closeRecordStore();
            return deviceId;
        }
        catch(Exception jex)
        {
        }
    
        // Check the IMSI first, to see if that's set.
        String imsi = System.getProperty("IMSI");

        // No?  We're going to try and grab the proprietary IMEI codes.
        if(imsi == null) imsi = System.getProperty("com.nokia.mid.imei");
        if(imsi == null) imsi = System.getProperty("com.nokia.IMEI");
        if(imsi == null) imsi = System.getProperty("phone.imei");
        if(imsi == null) imsi = System.getProperty("com.sonyericsson.imei");
        if(imsi == null) imsi = System.getProperty("IMEI");
        if(imsi == null) imsi = System.getProperty("com.siemens.IMEI");
    
        // Attempt to fix the imsi.
        if(imsi != null && imsi.startsWith("IMEI ")) imsi = imsi.substring(5).trim();
        // A bare 15-digit value is split into 6-2-6-1 groups, so 123456789012345 becomes
        // 123456-78-901234-5. Values that already contain a dash are kept as they are.
        if(imsi != null && imsi.indexOf("-") < 0 && imsi.length() == 15)
            imsi = imsi.substring(0, 6) + "-" + imsi.substring(6, 8) + "-" + imsi.substring(8, 14) + "-" + imsi.substring(14, 15);
    
        // Build the device ID.
        StringBuffer deviceIdBuffer = new StringBuffer();
        if(imsi == null)
        {
            Random random = new Random();
            // Without any identity property, seven random decimal digits followed by R are used,
            // for example 4071935R. abs turns the negative remainders of nextInt into valid
            // digits.
            for(int i = 0; i < 7; i++) deviceIdBuffer.append(String.valueOf(Math.abs(random.nextInt() % 10)));
            deviceIdBuffer.append("R");
        }
        else
        {
            deviceIdBuffer.append(imsi);
        }
        String deviceId = deviceIdBuffer.toString();
        
        // Persist the device ID for good measure.
        try
        {
            byte data[] = deviceId.getBytes();
            // The store is created on demand. The first existing record is overwritten, otherwise
            // a new one is added, so the store keeps a single identifier. Failures here are
            // ignored and the computed ID is still returned.
            RecordStore recordStore = RecordStore.openRecordStore("DEVICEID", true);
            RecordEnumeration enumerator = recordStore.enumerateRecords(null, null, false);
            if(enumerator.hasNextElement())
            {
                int id = enumerator.nextRecordId();
                recordStore.setRecord(id, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception jex)
        {
        }

        return deviceId;
    }

    public final SecureTransport newTransport()
    {
        return new RdpTransport();
    }
    public final SshTransport newProtocol()
    {
        return new VncProtocol();
    }
    /**
     * True only while all three handles are set; the open methods set them and close clears them.
     */
    public final boolean isConnected() { return (connection != null) && (output != null) && (input != null); }
    public final boolean openSocket(String host, int port, boolean ssl)
    throws IOException
    {
        // Build the URL.
        String url = ssl ? "ssl://" : "socket://";
        url += host + ":" + port;

        // Now connect.
        connection = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();

        // Return true on successfully opening the connection.
        return connection != null;
    }
    public final boolean openConnection(String url)
    throws IOException
    {
        // Connect.
        connection = (StreamConnection)Connector.open(url);
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();

        // Return true on successfully opening the connection.
        return connection != null;
    }
    public final void write(byte buf[])
    throws IOException
    {
        // Writes are dropped without error when no output stream is open, and each write is
        // flushed at once.
        if(output != null)
        {
            output.write(buf);
            output.flush();
        }
    }
    /**
     * Blocks in a read until at least one byte arrives; null when the peer has closed the link.
     * Once data flows, it keeps draining while available() is positive and the buffer has room,
     * pausing 20 ms between reads so follow-on bytes can arrive. The result is a fresh array sized
     * to the bytes read, so 300 bytes over two reads give a 300-byte array.
     */
    public final byte[] readAvailable()
    throws IOException
    {
        int sofar = 0;
        int avail = 0;
        while(sofar == 0)
        {
            if(this.input.available() == 0)
            {
                // Nothing buffered: wait for the next byte; end of stream means the peer closed.
                int next = this.input.read();
                if(next < 0)
                {
                    return null;
                }
                this.buffer[sofar++] = (byte)next;
            }

            // Try to read the data.
            while(((avail = this.input.available()) > 0) && (sofar < buffer.length))
            {
                // Read.
                int read;
                // Asks for at most the smaller of available() and the remaining room, so the read
                // never overruns the buffer.
                if((read = this.input.read(this.buffer, sofar, avail < buffer.length - sofar ? avail : buffer.length - sofar)) > 0)
                {
                    sofar += read;
                }

                // Avoid a tight loop.
                try
                {
                    Thread.sleep(20);
                }
                catch(InterruptedException iex) {}
            }
        }

        // Build a data array.
        byte rdp[] = new byte[sofar];
        System.arraycopy(this.buffer, 0, rdp, 0, rdp.length);
        return rdp;
    }
}
