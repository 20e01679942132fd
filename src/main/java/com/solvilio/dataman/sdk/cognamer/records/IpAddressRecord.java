package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.NetworkUtils;

import java.net.InetAddress;

/** A record representing the current IP address of a source */
public class IpAddressRecord extends CogNamerRecord {

	public IpAddressRecord() {
		mType = 35;
	}

	public IpAddressRecord(InetAddress ip) {
		this();
		setAddress(ip);
	}

	/** Gets the IP address buffer field of this record */
	public InetAddress getAddress() {
		InetAddress ip = null;
		try {
			byte[] buffer = mData.clone();
			NetworkUtils.swapByteArray(buffer);
			ip = InetAddress.getByAddress(buffer);
		} catch (Exception e) {
		}
		return ip;
	}

	/** Assigns the IP address buffer field to the semantically correct bytestream */
	public void setAddress(InetAddress ip) {
		byte[] buffer = ip.getAddress();
		NetworkUtils.swapByteArray(buffer);
		mData = buffer;
	}

}
