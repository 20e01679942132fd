package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;

import java.net.InetAddress;

/**
 * Gives the device with the serial number it carries a new IP address and
 * network settings, allowed by the credentials it carries (command 4).
 */
public class IpAssignPacket extends CogNamerPacket {

	public IpAssignPacket() {
		mCommand = 4;
	}

	public IpAssignPacket(byte[] serialNumber, InetAddress ipAddress,
			NetworkSettingsRecord.NetworkSettings networkSettings,
			String username, String password, String otp) {
		this();
		SerialNumberRecord serial = new SerialNumberRecord();
		serial.setData(serialNumber);
		mRecordsInternal.add(serial);
		mRecordsInternal.add(new IpAddressRecord(ipAddress));
		mRecordsInternal.add(new NetworkSettingsRecord(networkSettings));
		mRecordsInternal.add(new CredentialsRecord(username, password, otp));
	}
}
