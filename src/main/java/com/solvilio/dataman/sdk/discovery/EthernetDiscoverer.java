package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;
import com.solvilio.dataman.sdk.cognamer.CogNamerListener;
import com.solvilio.dataman.sdk.cognamer.NetworkUtils;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * The EthernetDiscoverer class is used to discover Solvilio DataMan devices
 * over Ethernet. To discover devices, the Android Device needs to have:
 *   an ethernet connection or a WiFi connection.
 */
public class EthernetDiscoverer {
	/**
	 * A device passes only when its type has both bits of this mask set: 0x0512 & 0x0500 = 0x0500
	 * passes, while 0x0412 & 0x0500 = 0x0400 is dropped.
	 */
	private static final int DEVICE_FILTER = 0x0500;

	/**
	 * Set in the constructor to an address that has a broadcast and is not loopback; identify
	 * requests go to its broadcast address.
	 */
	private InterfaceAddress mInterfaceAddress;

	/**
	 * Non-null only while discovery runs, so it also serves as the "already started" flag.
	 */
	private CogNamer mCognamer;
	private Handler mHandler;

	private OnDataManDeviceDetectedListener mListener;

	public interface OnDataManDeviceDetectedListener {
		/**
		 * Called every time a DataMan device is detected.
		 * 
		 * @param device Device information
		 */
		void onDataManDeviceDetected(CogNamerDevice device);
	}

	/**
	 * Returns an instance of EthernetDiscoverer using the WiFi interface.
	 * @param context The {@link Context} instance used to access the WiFi service.
	 * @param listener The listener to receive device detected events.
	 * @return new EthernetDiscoverer instance
	 */
	@SuppressWarnings("deprecation")
	public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, OnDataManDeviceDetectedListener listener) {
		// A null handler makes the constructor post callbacks to the main looper.
		return wifiInterfaceDiscoverer(context, null, listener);
	}
	
	/**
	 * Returns an instance of EthernetDiscoverer using the WiFi interface.
	 * @param context The {@link Context} instance used to access the WiFi service.
	 * @param handler Callback handler for the listener
	 * @param listener The listener to receive device detected events.
	 * @return new EthernetDiscoverer instance, or null if WiFi is disabled or the interface cannot be resolved
	 */
	@SuppressWarnings("deprecation")
	public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, Handler handler, OnDataManDeviceDetectedListener listener) {
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		// Returns null rather than throwing when WiFi is off, so callers must check the result.
		if(!wm.isWifiEnabled()) {
			return null;
		}
		
		try {
			@SuppressWarnings("deprecation")
			WifiInfo info = wm.getConnectionInfo();
			
			// getIpAddress gives the address as an int, which is turned back into an InetAddress
			// to find its interface. Any exception on the way ends in the catch and yields null.
			NetworkInterface ni = NetworkInterface.getByInetAddress(NetworkUtils.intToInetAddress(info.getIpAddress()));
			
			return new EthernetDiscoverer(ni, handler, listener);
		} catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Creates EthernetDiscoverer class instance bound to a non-loopback
	 * address with a broadcast address on the passed NetworkInterface.
	 * 
	 * @param ni  NetworkInterface to use for detection.
	 * @param handler Callback handler for the listener
	 * @param listener OnDataManDeviceDetectedListener, if required.
	 * @throws IllegalArgumentException
	 */
	public EthernetDiscoverer(NetworkInterface ni, Handler handler, OnDataManDeviceDetectedListener listener)
			throws IllegalArgumentException {
		
		if(handler != null) {
			mHandler = handler;
		} else {
			mHandler = new Handler(Looper.getMainLooper());
		}

		// When several addresses qualify, the last one listed is kept.
		for(InterfaceAddress ia : ni.getInterfaceAddresses()) {
			if(ia.getBroadcast()!=null && !ia.getAddress().isLoopbackAddress()) {
				mInterfaceAddress = ia;
			}
		}
		
		// Failing here means every constructed instance has a broadcast address for
		// sendIdentifier.
		if(mInterfaceAddress == null) {
			throw new IllegalArgumentException("No InterfaceAddress is available on the specified NetworkInterface");
		}
		
		mListener = listener;
	}
	
	/**
	 * Starts discovering DataMan devices on the network, 
	 * which return HELLO packets when they receive an IDENT packet.
	 * 
	 * @throws IllegalArgumentException, IllegalStateException
	 */
	public void startDeviceDiscovery() throws IllegalArgumentException, IllegalStateException {
		startDeviceDiscovery(true);
	}
	
	/**
	 * With treatBootupAsHello, a device announcing itself at boot is reported just like one
	 * answering the identify request.
	 */
	public void startDeviceDiscovery(final boolean treatBootupAsHello) throws IllegalArgumentException, IllegalStateException {
		// A second start is ignored with a warning and does not open another CogNamer.
		if(mCognamer != null) {
			Log.w(getClass().getSimpleName(), "Device discovery is already in progress");
			return;
		}
		
		try {
			mCognamer = new CogNamer(new CogNamerListener.OnCogNamerPacketArrivedListener() {
				@Override
				public void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress remoteEp) {
					// Command 1 is a HELLO packet, command 3 a BOOTUP packet
					if(packet.getCommand() == 1 ||
							(treatBootupAsHello && packet.getCommand() == 3)) {
						
						final CogNamerDevice device;
						if (packet.getCommand() == 1) {
							device = new CogNamerDevice((HelloPacket) packet);
						} else {
							device = new CogNamerDevice((BootupPacket) packet);
						}
						

						// Determine if the device is of DataMan series
						if ((device.getDeviceType() & DEVICE_FILTER) == DEVICE_FILTER) {
							// With no listener, detected devices are dropped silently.
							if (mListener != null) {
								// Posting runs the callback on the handler's thread, not on the
								// thread that received the packet.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mListener.onDataManDeviceDetected(device);
									}
								});
							}
						}
							
					}
				}});
		} catch(Exception e) {
			// Only the message survives the rethrow. mCognamer stays null, so a later start can
			// try again.
			throw new IllegalArgumentException(e.getMessage());
		}

		// Devices are found only once this broadcast goes out; they answer the identify request
		// with HELLO.
		sendIdentifier();
	}	
	
	/**
	 * Sends identify request to make device rescan.
	 * 
	 * @throws IllegalArgumentException
	 */
	public void sendIdentifier() throws IllegalArgumentException {
		
		// Broadcast the identify request on the selected interface address.
		
		if (mInterfaceAddress != null && mCognamer != null) {
			InetAddress broadcast = mInterfaceAddress.getBroadcast();
			mCognamer.sendIdentifier(broadcast);
		}
	}

	/**
	 * Closing and nulling lets startDeviceDiscovery run again.
	 */
	public void stopDeviceDiscovery() {
		if(mCognamer != null) {
			mCognamer.close();
			mCognamer = null;
		}
	}
	
	/**
	 * Sets a Logger to enable logging.
	 * 
	 * @param logger object
	 */
	public void setLogger(Logger logger) {
		// Call only between startDeviceDiscovery and stopDeviceDiscovery; mCognamer is null
		// outside that window.
		mCognamer.setLogger(logger);
	}
}
