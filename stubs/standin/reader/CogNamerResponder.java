/*
 * Stand-in for a reader's CogNamer side (a device, not rebuilt), for runs and tests that have no
 * reader: listens on UDP port 1069 and answers IDENTIFY with a HELLO describing itself (device
 * type, serial number, host name, IP address, network settings, MAC address and the telnet port
 * among its services). FLASH, IP ASSIGN and RESTART are taken only when they carry its serial
 * number; IP ASSIGN and RESTART also need its user name and password (their credentials record,
 * decoded through Encrypt). IP ASSIGN changes the address and settings it reports (its real
 * interface stays as it is), RESTART makes it announce itself with BOOTUP on its subnet's
 * broadcast address. Each action is printed on stdout, one line each.
 *
 * Usage: java standin.reader.CogNamerResponder serialNumber hostName telnetPort user password
 * Run it inside a network namespace of its own (ip netns exec): its BOOTUP goes to the broadcast
 * address of the first non-loopback IPv4 address it finds, or, with none, to the RESTART's sender.
 */
package standin.reader;

import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.CogNamerDeviceType;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.ServicesRecord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CogNamerResponder implements Runnable {

	static final int DEVICE_TYPE = CogNamerDeviceType.DATAMAN_8600_ETHERNET;

	private final String mSerialNumber;
	private final String mHostName;
	private final int mTelnetPort;
	private final String mUser;
	private final String mPassword;
	private final DatagramSocket mSocket;

	private InetAddress mBroadcast;
	private byte[] mMacAddress = new byte[6];
	private InetAddress mIpAddress = InetAddress.getLoopbackAddress();
	private NetworkSettingsRecord.NetworkSettings mSettings = new NetworkSettingsRecord.NetworkSettings();

	public CogNamerResponder(String serialNumber, String hostName, int telnetPort, String user, String password)
			throws IOException {
		mSerialNumber = serialNumber;
		mHostName = hostName;
		mTelnetPort = telnetPort;
		mUser = user;
		mPassword = password;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (mBroadcast == null && ni.isUp() && !ni.isLoopback() && ia.getAddress() instanceof Inet4Address) {
					mBroadcast = ia.getBroadcast();
					mIpAddress = ia.getAddress();
					if (ni.getHardwareAddress() != null)
						mMacAddress = ni.getHardwareAddress();
					int mask = -1 << (32 - ia.getNetworkPrefixLength());
					mSettings.setSubnetMask(InetAddress.getByAddress(new byte[] { (byte) (mask >>> 24),
							(byte) (mask >>> 16), (byte) (mask >>> 8), (byte) mask }));
					mSettings.setDhcpBased(false);
				}
			}
		}
		mSocket = new DatagramSocket(CogNamer.COGNAMER_PORT);
		mSocket.setBroadcast(true);
	}

	public static void main(String[] args) throws IOException {
		CogNamerResponder responder = new CogNamerResponder(args[0], args[1], Integer.parseInt(args[2]), args[3],
				args[4]);
		System.out.println("ready " + responder.mIpAddress.getHostAddress());
		responder.run();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		while (!mSocket.isClosed()) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				mSocket.receive(datagram);
				CogNamerPacket packet = CogNamerPacket.fromBytes(datagram.getData(), datagram.getLength());
				if (packet != null)
					handle(packet, datagram.getAddress(), datagram.getPort());
			} catch (Exception e) {
				// a packet it cannot act on (e.g. an IP ASSIGN without an address) is left unanswered
				if (!mSocket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void handle(CogNamerPacket packet, InetAddress sender, int port) throws IOException {
		Map<Integer, CogNamerRecord> records = new HashMap<Integer, CogNamerRecord>();
		for (CogNamerRecord r : packet.getRecords())
			records.put(r.getType(), r);

		if (packet.getCommand() == 2) {
			// IDENTIFY: answer when it asks for this device type, its family, or any device
			DeviceTypeRecord wanted = (DeviceTypeRecord) records.get(32);
			if (wanted == null || wanted.getDeviceType() == DEVICE_TYPE
					|| wanted.getDeviceType() == (DEVICE_TYPE & ~CogNamerDeviceType.SUBTYPE_MASK))
				send(describe(new HelloPacket()), sender, port);
			return;
		}

		SerialNumberRecord serial = (SerialNumberRecord) records.get(38);
		if (serial == null || !mSerialNumber.equals(serial.getSerialNumber()))
			return;
		if (packet.getCommand() == 7) {
			System.out.println("flash");
			return;
		}
		if (packet.getCommand() != 4 && packet.getCommand() != 9)
			return;

		CredentialsRecord credentials = (CredentialsRecord) records.get(2);
		if (credentials == null || !mUser.equals(credentials.getUsername())
				|| !mPassword.equals(credentials.getPassword())) {
			System.out.println("refused " + packet.getCommand());
		} else if (packet.getCommand() == 4) {
			mIpAddress = ((IpAddressRecord) records.get(35)).getAddress();
			mSettings = ((NetworkSettingsRecord) records.get(36)).getNetworkSettings();
			System.out.println("ip assign " + mIpAddress.getHostAddress());
		} else {
			System.out.println("restart");
			send(describe(new BootupPacket()), mBroadcast != null ? mBroadcast : sender, CogNamer.COGNAMER_PORT);
		}
	}

	private CogNamerPacket describe(CogNamerPacket packet) {
		MacAddressRecord mac = new MacAddressRecord();
		mac.setData(mMacAddress);
		Map<String, Long> services = new HashMap<String, Long>();
		services.put("telnet", (long) mTelnetPort);
		packet.getRecords().add(new DeviceTypeRecord(DEVICE_TYPE));
		packet.getRecords().add(new SerialNumberRecord(mSerialNumber));
		packet.getRecords().add(new HostNameRecord(mHostName));
		packet.getRecords().add(new IpAddressRecord(mIpAddress));
		packet.getRecords().add(new NetworkSettingsRecord(mSettings));
		packet.getRecords().add(mac);
		packet.getRecords().add(new ServicesRecord(services));
		return packet;
	}

	private void send(CogNamerPacket packet, InetAddress address, int port) throws IOException {
		byte[] buf = packet.createPacketBuffer();
		mSocket.send(new DatagramPacket(buf, buf.length, address, port));
	}
}
