package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.NetworkUtils;

import java.net.InetAddress;
import java.util.LinkedList;

/** A record representing the current ethernet IP settings of a source */
public class NetworkSettingsRecord extends CogNamerRecord {

	public NetworkSettingsRecord() {
		mType = 36;
	}

	public NetworkSettingsRecord(NetworkSettings ns) {
		this();
		setNetworkSettings(ns);
	}

	/** Parses the network settings from the payload of this record */
	public NetworkSettings getNetworkSettings() {
		return NetworkSettings.fromBytes(mData);
	}

	/** Serializes the network settings into the payload of this record */
	public void setNetworkSettings(NetworkSettings ns) {
		mData = ns.getAsBytes();
	}

	/**
	 * Class for storing and serializing a set of network settings
	 */
	public static class NetworkSettings {
		private boolean mIsDhcpBased;
		private boolean mIsLinkLocalIp;
		private InetAddress mSubnetMask;
		private InetAddress mGateway;
		private InetAddress mDnsServer;
		private String mDomain;

		/** Creates a default-instanced network settings object */
		public NetworkSettings() {
			mIsDhcpBased = true;
			mIsLinkLocalIp = false;
			mDomain = "";
			try {
				mSubnetMask = InetAddress.getByName("255.255.0.0");
				mGateway = InetAddress.getByName("0.0.0.0");
				mDnsServer = InetAddress.getByName("0.0.0.0");
			} catch (Exception e) {
			}
		}

		static NetworkSettings fromBytes(byte[] bytes) {
			NetworkSettings ns = new NetworkSettings();
			LinkedList<Byte> buffer = new LinkedList<Byte>();
			for (int i = 0; i < bytes.length; i++)
				buffer.add(bytes[i]);
			byte flags = buffer.pollFirst();
			ns.mIsDhcpBased = (flags & (byte) 1) == 1;
			ns.mIsLinkLocalIp = (flags & (byte) 2) == 2;
			if (buffer.size() > 0) {
				try {
					byte[] a = CogNamerRecord.getBytes(buffer, 4);
					NetworkUtils.swapByteArray(a);
					ns.mSubnetMask = InetAddress.getByAddress(a);
					a = CogNamerRecord.getBytes(buffer, 4);
					NetworkUtils.swapByteArray(a);
					ns.mGateway = InetAddress.getByAddress(a);
					a = CogNamerRecord.getBytes(buffer, 4);
					NetworkUtils.swapByteArray(a);
					ns.mDnsServer = InetAddress.getByAddress(a);
					ns.mDomain = CogNamerRecord.getString(buffer);
				} catch (Exception e) {
				}
			}
			return ns;
		}

		byte[] getAsBytes() {
			LinkedList<Byte> buffer = new LinkedList<Byte>();
			byte flags = 0x00;
			if (mIsDhcpBased)
				flags = (byte) (flags | 1);
			if (mIsLinkLocalIp)
				flags = (byte) (flags | 2);
			addByte(buffer, flags);
			addBytes(buffer, getAddressBytes(mSubnetMask));
			addBytes(buffer, getAddressBytes(mGateway));
			addBytes(buffer, getAddressBytes(mDnsServer));
			addByte(buffer, (byte) mDomain.length());
			try {
				addBytes(buffer, mDomain.getBytes("US-ASCII"));
			} catch (Exception e) {

			}
			return getBytes(buffer);
		}

		private byte[] getAddressBytes(InetAddress a) {
			if (a == null) {
				return new byte[] { 0, 0, 0, 0 };
			} else {
				byte[] buff = a.getAddress();
				return new byte[] { buff[3], buff[2], buff[1], buff[0] };
			}
		}

		/**
		 * Gets whether or not the source's IP address is DHCP-assigned or
		 * manually assigned
		 */
		public boolean isDhcpBased() {
			return mIsDhcpBased;
		}

		/**
		 * Gets whether or not the source's IP address is a link-local
		 * address or not
		 */
		public boolean isLinkLocalIp() {
			return mIsLinkLocalIp;
		}

		/** Gets the subnet mask associated with the source's IP address */
		public InetAddress getSubnetMask() {
			return mSubnetMask;
		}

		/** Gets the default gateway associated with the source's IP address */
		public InetAddress getGateway() {
			return mGateway;
		}

		/**
		 * Gets the address of the DNS server currently assigned to the source
		 */
		public InetAddress getDnsServer() {
			return mDnsServer;
		}

		/**
		 * Gets the Domain Name Server search string, if applicable, to be used
		 * with DNS resolution requests
		 */
		public String getDomain() {
			return mDomain;
		}

		/**
		 * Sets whether sources should assign their DHCP-assigned IP address or
		 * a manually-assigned IP address
		 */
		public void setDhcpBased(boolean dhcpBased) {
			mIsDhcpBased = dhcpBased;
		}

		/**
		 * Sets whether sources should assign their IP address as link-local
		 * or not
		 */
		public void setLinkLocalIp(boolean linkLocalIp) {
			mIsLinkLocalIp = linkLocalIp;
		}

		/**
		 * Sets the subnet mask used for sources that are not DHCP-based or
		 * link-local
		 */
		public void setSubnetMask(InetAddress subnetMask) {
			mSubnetMask = subnetMask;
		}

		/**
		 * Sets the default gateway used for sources that are not DHCP-based or
		 * link-local
		 */
		public void setGateway(InetAddress gateway) {
			mGateway = gateway;
		}

		/** Sets the DNS server used for sources that are not DHCP-based */
		public void setDnsServer(InetAddress dnsServer) {
			mDnsServer = dnsServer;
		}

		/**
		 * Sets the domain search string used with DNS resolution requests
		 */
		public void setDomain(String domain) {
			mDomain = domain;
		}
	}

}
