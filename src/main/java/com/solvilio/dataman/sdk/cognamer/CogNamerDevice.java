/*
 * Turns a received hello or bootup packet into a flat set of device properties. The constructor
 * walks the packet's records once and copies each recognised record type into a field, and the
 * getters only return those fields. A field whose record never appears keeps its Java default
 * (null, false or 0), so callers must allow for missing values. getType renders the numeric type
 * through CogNamerDeviceType.
 */
package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.DescriptionRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.FirmwareVersionRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.ModelNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.ServicesRecord;

import java.io.Serializable;
import java.net.InetAddress;

public class CogNamerDevice implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int mDeviceType;
    private String mName;
    private InetAddress mIpAddress;
    private InetAddress mSubnetMask;
    private InetAddress mDefaultGateway;
    private byte[] mMacAddress;
    private String mMacAddressFormatted;
    private String mSerialNumber;
    private boolean mDhcpEnabled;
    private String mModelNumber;
    private String mFirmwareVersion;
    private String mSystemDescription;
    private boolean mLinkLocalIP;
    private String mDomain;
    private InetAddress mDnsServer;
    /**
     * Telnet port read from a services record; it stays 0 when no record carries a usable "telnet"
     * entry.
     */
    private int mPort;


    /**
     * Only hello and bootup packets are accepted from outside; both widen to CogNamerPacket and
     * share the private parsing constructor.
     */
    public CogNamerDevice(HelloPacket packet)
    {
        this((CogNamerPacket)packet);
    }

    public CogNamerDevice(BootupPacket packet)
    {
        this((CogNamerPacket)packet);
    }

    /**
     * Records are applied in packet order, so if a record type repeats, the last one wins, and
     * record types not listed are skipped. Each cast relies on getType() matching the record's
     * class; a mismatch throws ClassCastException out of the constructor.
     */
    private CogNamerDevice(CogNamerPacket packet)
    {
        for (CogNamerRecord r : packet.getRecords())
        {
            switch (r.getType())
            {
                case 33: // MAC address
                    mMacAddress = ((MacAddressRecord)r).getMacAddress();
                    mMacAddressFormatted = ((MacAddressRecord)r).getFormattedMacAddress();
                    break;

                case 39: // firmware version
                    mFirmwareVersion = ((FirmwareVersionRecord)r).getFirmwareVersion();
                    break;

                case 37: // model number
                    mModelNumber = ((ModelNumberRecord)r).getModelNumber();
                    break;

                case 34: // host name
                    mName = ((HostNameRecord)r).getHostName();
                    break;

                case 35: // IP address
                    mIpAddress = ((IpAddressRecord)r).getAddress();
                    break;

                // One network settings record fills six fields at once; a packet without it leaves
                // the mask, gateway, domain and DNS server null and both flags false.
                case 36: // network settings
                    final NetworkSettingsRecord networkSettingsRecord = (NetworkSettingsRecord)r;

                    mDomain = networkSettingsRecord.getNetworkSettings().getDomain();
                    mDefaultGateway = networkSettingsRecord.getNetworkSettings().getGateway();
                    mSubnetMask = networkSettingsRecord.getNetworkSettings().getSubnetMask();
                    mDhcpEnabled = networkSettingsRecord.getNetworkSettings().isDhcpBased();
                    mDnsServer = networkSettingsRecord.getNetworkSettings().getDnsServer();
                    mLinkLocalIP = networkSettingsRecord.getNetworkSettings().isLinkLocalIp();
                    break;

                case 38: // serial number
                    mSerialNumber = ((SerialNumberRecord)r).getSerialNumber();
                    break;

                case 32: // device type
                    mDeviceType = ((DeviceTypeRecord)r).getDeviceType();
                    break;

                case 40: // description
                    mSystemDescription = ((DescriptionRecord)r).getDescription();
                    break;

                case 43: // service names
                    // Anything thrown by the telnet lookup is swallowed, so a services record
                    // without that entry leaves mPort unchanged instead of failing the whole
                    // device.
                    try
                    {
                        mPort = ((ServicesRecord)r).getServices().get("telnet").intValue();
                    }
                    catch (final Exception e)
                    {
                    }

                    break;
            }
        }
    }

    public int getDeviceType()
    {
        return mDeviceType;
    }

    /**
     * Gets the name from CogNamerDeviceType.toString: 0x503 gives "DM8100", and 0 (no device type
     * record) gives "Unknown".
     */
    public String getType()
    {
        return CogNamerDeviceType.toString(mDeviceType);
    }

    public String getName()
    {
        return mName;
    }

    public InetAddress getIpAddress()
    {
        return mIpAddress;
    }

    public int getPort()
    {
        return mPort;
    }

    public InetAddress getSubnetMask()
    {
        return mSubnetMask;
    }

    public InetAddress getDefaultGateway()
    {
        return mDefaultGateway;
    }

    public String getMacAddressFormatted()
    {
        return mMacAddressFormatted;
    }

    /**
     * Returns the field's own array, so a caller that changes its bytes changes this device's
     * stored MAC; the formatted string is held separately and does not follow.
     */
    public byte[] getMacAddress()
    {
        return mMacAddress;
    }

    public String getSerialNumber()
    {
        return mSerialNumber;
    }

    public boolean isDhcpEnabled()
    {
        return mDhcpEnabled;
    }

    public String getModelNumber()
    {
        return mModelNumber;
    }

    public String getFirmwareVersion()
    {
        return mFirmwareVersion;
    }

    public String getSystemDescription()
    {
        return mSystemDescription;
    }

    public boolean isLinkLocalIP()
    {
        return mLinkLocalIP;
    }

    public String getDomain()
    {
        return mDomain;
    }

    public InetAddress getDnsServer()
    {
        return mDnsServer;
    }

    /**
     * Shows only the name and IP address; either one prints as null when its record was absent.
     */
    @Override
    public String toString()
    {
        return "CogNamerDevice [mName=" + mName + ", mIpAddress=" + mIpAddress + "]";
    }
}
