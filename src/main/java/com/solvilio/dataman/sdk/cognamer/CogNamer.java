package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.FlashPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IdentifyPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IpAssignPacket;
import com.solvilio.dataman.sdk.cognamer.packets.RestartPacket;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamer
{
    public static final int COGNAMER_PORT = 1069;

    private ExecutorService mSendPacketExecutor = Executors.newSingleThreadExecutor();

    private MulticastSocket mCognamerSocket;
    private CogNamerListener mListener;
    private Logger mLogger;


    /**
     * Creates an instance of the CogNamer class.
     * <br/>
     * Opens the CogNamer socket and starts listening for CogNamer packets.
     *
     * @param cogNamerPacketArrivedHandler
     *            The event handler for CogNamerPacketArrived events.
     * @throws Exception if the socket cannot be opened
     */
    public CogNamer(CogNamerListener.OnCogNamerPacketArrivedListener cogNamerPacketArrivedHandler) throws Exception
    {
        mCognamerSocket = openCognamerSocket();
        mListener = new CogNamerListener(mCognamerSocket);
        mListener.start(cogNamerPacketArrivedHandler);
    }

    private MulticastSocket openCognamerSocket() throws Exception
    {
        return new MulticastSocket(COGNAMER_PORT);
    }

/** Sends CogNamer packet to the remote device
 **/
    public void sendPacket(CogNamerPacket packet, InetAddress address)
    {
        mSendPacketExecutor.execute(new SendPacketTask(packet, address));
    }

    /** Sends CogNamer Identify packet to the device speficied
     **/
    public void sendIdentifier(InetAddress address)
    {
        if (address == null)
        {
            return;
        }

        IdentifyPacket packet = new IdentifyPacket();
        packet.getRecords().add(new DeviceTypeRecord(CogNamerDeviceType.DATAMAN_ANY));

        sendPacket(packet, address);
    }

    /** Broadcasts a CogNamer Flash packet to the devices with the specified serial number.
     * @param serialNumber Serial number of target device(s)
     **/
    public void sendFlash(byte[] serialNumber)
    {
        InetAddress destination;
        try
        {
            destination = InetAddress.getByName(System.getProperty("cognamer.broadcast", "255.255.255.255"));
            sendPacket(new FlashPacket(serialNumber), destination);
        }
        catch (Exception e)
        {
        }
    }

    /** Broadcasts a CogNamer Assign IP packet to the device specified
     * @param serialNumber
     * @param ipAddress
     * @param networkSettings
     **/
    public void sendIpAssign(byte[] serialNumber,
                             InetAddress ipAddress,
                             NetworkSettingsRecord.NetworkSettings networkSettings,
                             String username,
                             String password,
                          String otp)
    {
        InetAddress destination;
        try
        {
            destination = InetAddress.getByName(System.getProperty("cognamer.broadcast", "255.255.255.255"));
            sendPacket(new IpAssignPacket(serialNumber, ipAddress, networkSettings, username, password, otp), destination);
        }
        catch (Exception e)
        {
        }
    }

    /** Broadcasts a CogNamer Reboot packet to devices with with the specified serial number.
     * @param serialNumber Serial number of target device(s)
     * @param username
     * @param password
     **/
    public void sendReboot(byte[] serialNumber, String username, String password)
    {
        InetAddress destination;
        try
        {
            destination = InetAddress.getByName(System.getProperty("cognamer.broadcast", "255.255.255.255"));
            sendPacket(new RestartPacket(serialNumber, username, password), destination);
        }
        catch (Exception e)
        {
        }
    }

    /** Closes listeners and sockets appropriately
     **/
    public void close()
    {
        mSendPacketExecutor.shutdown();
        if (mListener != null)
        {
            mListener.stop();
            mListener = null;
        }

        if (mCognamerSocket != null)
        {
            mCognamerSocket.close();
            mCognamerSocket = null;
        }
    }

    /// Logger object for debugging purposes
    public Logger getLogger()
    {
        return mLogger;
    }

    public void setLogger(Logger logger)
    {
        mLogger = logger;
        if (mListener != null)
        {
            mListener.setLogger(mLogger);
        }
    }

    private class SendPacketTask implements Runnable
    {
        private CogNamerPacket mPacket;
        private InetAddress mAddress;

        public SendPacketTask(CogNamerPacket packet, InetAddress address)
        {
            mPacket = packet;
            mAddress = address;
        }

        private boolean isBroadcastAddress(InetAddress address) {
            boolean b = false;
            byte[] addr = address.getAddress();
            for (byte octet: addr) {
                if (octet == (byte)255) {
                    b = true;
                    break;
                }
            }
            return b;
        }

        @Override
        public void run()
        {
            try
            {
                byte[] buf = mPacket.createPacketBuffer();
                mCognamerSocket.setBroadcast(isBroadcastAddress(mAddress));
                mCognamerSocket.send(new DatagramPacket(buf, buf.length, new InetSocketAddress(mAddress, COGNAMER_PORT)));
            }
            catch (final Exception e)
            {
                if (mLogger != null)
                {
                    mLogger.log("SendPacketTask.run()", "Error sending datagram packet", e);
                }
            }
        }
    }
}
