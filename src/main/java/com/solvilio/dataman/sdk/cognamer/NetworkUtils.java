package com.solvilio.dataman.sdk.cognamer;

import java.net.InetAddress;

public final class NetworkUtils
{
    /// <summary>
    /// Calculates broadcast address of the subnet of the given IP address.
    /// </summary>
    /// <param name="subnetMask">IP address of the subnet mask</param>
    /// <param name="address">Any IP address within the subnet</param>
    /// <returns>Broadcast address of the subnet.</returns>
    public static InetAddress getSubnetBroadcastAddress(InetAddress address, InetAddress subnetMask)
    {
        byte [] addressArray = address.getAddress();
        byte [] subnetMaskArray = subnetMask.getAddress();

        byte[] addressBytes = new byte[4];

        // Set all host bits of the address to 1
        for (int i = 0; i < 4; i++)
        {
            addressBytes[i] = (byte)(addressArray[i] | (~subnetMaskArray[i]));
        }

        InetAddress retval = null;

        try
        {
            retval = InetAddress.getByAddress(addressBytes);
        }
        catch (final Exception e)
        {
        }
        return retval;
    }

    public static InetAddress intToInetAddress(int ipv4)
    {
        InetAddress retval = null;
        byte [] ipv4Bytes = {(byte)(ipv4 >>> 24), (byte)(ipv4 >>> 16), (byte)(ipv4 >>> 8), (byte)ipv4};
        NetworkUtils.swapByteArray(ipv4Bytes);
        try
        {
            retval = InetAddress.getByAddress(ipv4Bytes);
        }
        catch (final Exception e)
        {

        }

        return retval;
    }

    public static void swapByteArray(byte buf [])
    {
        if (buf != null)
        {
            for (int r=buf.length-1, l=0; r > l; r--, l++)
            {
                byte temp = buf[r];
                buf[r] = buf[l];
                buf[l] = temp;
            }
        }
    }

}
