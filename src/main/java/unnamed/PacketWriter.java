/*
 * ByteReader's writer: builds a packet body in memory. Integers are big-endian, strings carry a
 * 32-bit length. With bitLengths set (the SSH-1 form) writeSizedBytes writes a number as a 16-bit
 * bit count and its bytes, and writeBytes copies bytes as they are; otherwise both write an SSH-2
 * string (32-bit length, then the bytes).
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class PacketWriter
{
    public boolean bitLengths = false;
    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    public PacketWriter()
    {
    }

    public PacketWriter(boolean bitLengths)
    {
        this.bitLengths = bitLengths;
    }

    public final void writeByte(byte value)
    {
        output.write(value);
    }

    public final void writeBoolean(boolean value)
    {
        output.write(value ? 1 : 0);
    }

    public final void writeInt(int value)
    {
        output.write(value >>> 24);
        output.write(value >>> 16);
        output.write(value >>> 8);
        output.write(value);
    }

    public final void writeRaw(byte[] data)
    {
        output.write(data, 0, data.length);
    }

    public final void writeBytes(byte[] data)
    {
        if(!bitLengths)
        {
            writeInt(data.length);
        }
        writeRaw(data);
    }

    public final void writeString(String text)
    {
        writeBytes(text.getBytes());
    }

    /**
     * An unsigned number given by its big-endian bytes: with bitLengths, a 16-bit bit count and
     * the bytes without leading zeros (SSH-1); otherwise an SSH-2 mpint.
     */
    public final void writeSizedBytes(byte[] number)
    {
        if(!bitLengths)
        {
            writeMpint(number);
            return;
        }
        int start = skipZeros(number);
        int bits = 0;
        if(start < number.length)
        {
            bits = (number.length - start - 1) * 8;
            for(int top = number[start] & 0xff; top != 0; top >>>= 1)
            {
                bits++;
            }
        }
        output.write(bits >>> 8);
        output.write(bits);
        output.write(number, start, number.length - start);
    }

    /**
     * SSH-2 mpint of an unsigned number: a string with the shortest two's-complement form, so a
     * zero byte goes first when the top bit is set.
     */
    public final void writeMpint(byte[] number)
    {
        int start = skipZeros(number);
        int length = number.length - start;
        boolean sign = length > 0 && (number[start] & 0x80) != 0;
        writeInt(length + (sign ? 1 : 0));
        if(sign)
        {
            output.write(0);
        }
        output.write(number, start, length);
    }

    private static int skipZeros(byte[] number)
    {
        int start = 0;
        while(start < number.length && number[start] == 0)
        {
            start++;
        }
        return start;
    }

    public final byte[] toByteArray()
    {
        return output.toByteArray();
    }
}
