package com.solvilio.dataman.sdk.cognamer.records;

/** A record representing the hardware (MAC) address of the source */
public class MacAddressRecord extends CogNamerRecord {

	public MacAddressRecord() {
		mType = 33;
	}

	/** Returns the MAC address bytes of this record */
	public byte[] getMacAddress() {
		return mData;
	}

	/** Returns the MAC address as hex pairs joined by colons, e.g. 00:D0:24:0A:1B:2C */
	public String getFormattedMacAddress() {
		StringBuilder sb = new StringBuilder();
		for (byte b : mData) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
