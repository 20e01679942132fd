package com.solvilio.dataman.sdk.cognamer;

/**
 * Converts between unsigned values and their little-endian bytes, as CogNamer carries them.
 */
public final class ByteArrayConverter
{
    private ByteArrayConverter()
    {
    }

    /** Reads a 16 bit value from two byte values (0-255), lowest first. **/
    public static long toUInt16(int[] bytes)
    {
        return (bytes[0] & 0xFF) | ((long)(bytes[1] & 0xFF) << 8);
    }

    /** Reads a 32 bit value from four byte values (0-255), lowest first. **/
    public static long toUInt32(int[] bytes)
    {
        return toUInt16(bytes) | ((long)(bytes[2] & 0xFF) << 16) | ((long)(bytes[3] & 0xFF) << 24);
    }

    /** Writes the low 16 bits of value, lowest byte first. **/
    public static byte[] getBytes16(long value)
    {
        return new byte[]{(byte)value, (byte)(value >>> 8)};
    }

    /** Writes the low 32 bits of value, lowest byte first. **/
    public static byte[] getBytes32(long value)
    {
        return new byte[]{(byte)value, (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24)};
    }
}
