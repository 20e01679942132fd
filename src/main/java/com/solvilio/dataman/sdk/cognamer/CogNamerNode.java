package com.solvilio.dataman.sdk.cognamer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class CogNamerNode
{
    private static Charset mUtf8Charset = Charset.forName("UTF-8");

    /** Parses a 1 byte value from the buffer**/
    protected static long readU8(InputStream stream) throws IOException
    {
        long firstByte = stream.read();
        return (firstByte == -1) ? 0 : firstByte;
    }

    /** Parses a 2 byte value from the buffer**/
    protected static long readU16(InputStream stream) throws IOException
    {
        int[] bytes = {stream.read(), stream.read()};
        return (bytes[0] == -1 || bytes[1] == -1) ? 0 : ByteArrayConverter.toUInt16(bytes);
    }

    /** Parses a 4 byte value from the buffer**/
    protected static long readU32(InputStream stream) throws IOException
    {
        int[] bytes = {stream.read(), stream.read(), stream.read(), stream.read()};
        return (bytes[0] == -1 || bytes[1] == -1 || bytes[2] == -1 || bytes[3] == -1) ? 0 : ByteArrayConverter.toUInt32(bytes);
    }

    /** Parses a VarInt value from the stream and converts to a long int. Returns 0 if the stream ends early.**/
    protected static long readVarInt(InputStream data) throws IOException
    {
        long result = 0, partial = 0, shift = 0;

        int byteRead;

        while (true)
        {
            byteRead = data.read();
            if (byteRead == -1)
            {
                return result;
            }

            if (byteRead > 127)
            {
                byteRead -= 128;
                partial += (long) byteRead * (long) Math.pow(128, shift);
                shift++;
            }
            else
            {
                result = (long) byteRead * (long) Math.pow(128, shift) + partial;
                break;
            }
        }

        return result;
    }

    /** Parses a string from the stream based upon the specified length **/
    protected static String readString(InputStream data, int length) throws IOException
    {
        if (length < 0)
        {
            throw new IOException("Invalid string length: " + length);
        }

        length = Math.min(length, Math.max(data.available(), 0));
        byte[] bytes = new byte[length];
        return (data.read(bytes, 0, length) == -1) ? "" : new String(bytes, mUtf8Charset);
    }

    // Write Methods

    /** Converts a byte to a 1 byte.**/
    protected static byte[] makeU8(byte value)
    {
        return new byte[]{value};
    }

    /** Converts a long to a 2 byte value.**/
    protected static byte[] makeU16(long value)
    {
        return ByteArrayConverter.getBytes16(value);
    }

    /** Converts a long to a 4 byte value.**/
    protected static byte[] makeU32(long value)
    {
        return ByteArrayConverter.getBytes32(value);
    }

    /** Converts an int to a VarInt byte array **/
    protected static byte[] makeVarInt(int value)
    {
        byte[] bytes;
        int index = 0;

        if (value >= 1)
        {
            // Determine how many bytes to allocate
            int temp = value;
            int count = 0;
            while (temp > 0)
            {
                temp >>>= 1;
                count++;
            }

            bytes = new byte[(int)Math.ceil(count / 7.0)];
            while (value > 127)
            {
                bytes[index] = (byte)(value % 128);
                bytes[index] += 128;
                value /= 128;
                index++;
            }

            bytes[index] = (byte)value;
        }
        else
        {
            bytes = new byte[1];
        }

        return bytes;
    }

    /// <summary>
    /// Converts given string to a byte array. The string is prefixed with a VarInt
    /// indicating the number of bytes to follow.
    /// </summary>
    protected static byte[] makeString(String value)
    {
        byte[] stringBytes = value.getBytes(mUtf8Charset);
        byte[] lengthBytes = CogNamerNode.makeVarInt(stringBytes.length);
        byte[] bytes = new byte[lengthBytes.length + stringBytes.length];
        System.arraycopy(lengthBytes, 0, bytes, 0, lengthBytes.length);
        System.arraycopy(stringBytes, 0, bytes, lengthBytes.length, stringBytes.length);
        return bytes;
    }
}
