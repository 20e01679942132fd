/*
 * Receives datagrams on a socket owned by its creator, on one background thread, and hands each
 * parsed packet to a single registered callback. start submits a receive loop to a fresh
 * single-thread executor. The loop blocks in receive, parses each datagram with
 * CogNamerPacket.fromBytes, filters it by source and command, and calls the handler with the
 * sender's address. The loop ends only when receive throws, so stop alone does not end a blocked
 * receive; closing the socket does.
 */
package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamerListener
{
    private MulticastSocket mListenerSocket;
    private OnCogNamerPacketArrivedListener mOnCogNamerPacketArrivedListener;
    /**
     * Local address read from the socket once at construction; packets whose source equals it are
     * dropped unless their command is one of the listed exceptions.
     */
    private InetAddress mIpAddress;
    private Logger mLogger;

    private ExecutorService mListenerExecutor;

    public CogNamerListener(MulticastSocket socket)
    {
        mListenerSocket = socket;
        mIpAddress = socket.getLocalAddress();
    }

    /**
     * Does nothing while an earlier loop's executor is still running, so a second call cannot
     * replace the handler; after stop it starts a new executor with the new handler.
     */
    public void start(OnCogNamerPacketArrivedListener onCogNamerPacketArrivedListener)
    {
        if (mListenerExecutor == null || mListenerExecutor.isShutdown())
        {
            mOnCogNamerPacketArrivedListener = onCogNamerPacketArrivedListener;
            try
            {
                mListenerExecutor = Executors.newSingleThreadExecutor();
                mListenerExecutor.execute(new ListenerTask());
            }
            catch (Exception e)
            {
                mOnCogNamerPacketArrivedListener = null;
            }
        }
    }

    /**
     * Requires an earlier start, because mListenerExecutor is null until then. Clearing the
     * handler means a packet still being processed is not delivered.
     */
    public void stop()
    {
        mListenerExecutor.shutdown();
        mOnCogNamerPacketArrivedListener = null;
    }

    public void setLogger(Logger logger)
    {
        mLogger = logger;
    }

    public interface OnCogNamerPacketArrivedListener
    {
        public void onCogNamerPacketArrived(CogNamerPacket responsePacket, InetSocketAddress source);
    }

    private class ListenerTask implements Runnable
    {
        @Override
        public void run()
        {
            // Datagrams longer than 1024 bytes are cut to the buffer size. The one buffer is
            // reused, which works because each packet is fully processed before the next receive.
            byte[] data = new byte[1024];

            DatagramPacket packet = new DatagramPacket(data, data.length);
            while (true)
            {
                try
                {
                    mListenerSocket.receive(packet);
                }
                catch (SocketException e)
                {
                    // A SocketException, as raised when the socket is closed, ends the loop
                    // quietly; other I/O errors are logged below and also end it.
                    break;
                }
                catch (IOException e)
                {
                    if (mLogger != null)
                    {
                        mLogger.log("ListenerTask.run()", "Packet receive has failed", e);
                    }
                    break;
                }

                if (!packet.getAddress().isAnyLocalAddress())
                {
                    try
                    {
                        processIncomingData(packet);
                    }
                    catch (Exception e)
                    {
                        // Parse errors are only logged, so one bad datagram does not stop the
                        // listener.
                        if (mLogger != null)
                        {
                            mLogger.log("ListenerTask.run()", "Invalid packet received", e);
                        }
                    }
                }
            }
        }


        private void processIncomingData(DatagramPacket packet)
        {
            CogNamerPacket responsePacket = CogNamerPacket.fromBytes(packet.getData(), packet.getLength());
            // Commands 2, 7, 9 and 4 are delivered whatever their source; any other command is
            // delivered only when its source differs from mIpAddress.
            if (responsePacket != null)
            {
                // Packets from the local address are only passed on for these commands
                if (   responsePacket.getCommand() == 2
                    || responsePacket.getCommand() == 7
                    || responsePacket.getCommand() == 9
                    || responsePacket.getCommand() == 4
                    || !mIpAddress.equals(packet.getAddress()))
                {
                    try
                    {
                        // Checked for each packet because stop can clear the handler while this
                        // thread is still running.
                        if (mOnCogNamerPacketArrivedListener != null)
                        {
                            mOnCogNamerPacketArrivedListener.onCogNamerPacketArrived(
                                    responsePacket,
                                    new InetSocketAddress(packet.getAddress(), packet.getPort())
                            );
                        }
                    }
                    catch (Exception e)
                    {
                        if (mLogger != null)
                        {
                            mLogger.log(
                                "processIncomingData",
                                "Exception occurred in CogNamerPacketArrived event.",
                                e);
                        }
                    }
                }
            }
        }
    }
}
