package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;

/**
 * Restarts the device with the serial number it carries, allowed by the
 * credentials it carries (command 9).
 */
public class RestartPacket extends CogNamerPacket {

	public RestartPacket() {
		mCommand = 9;
	}

	public RestartPacket(byte[] serialNumber, String username, String password) {
		this();
		SerialNumberRecord serial = new SerialNumberRecord();
		serial.setData(serialNumber);
		mRecordsInternal.add(serial);
		mRecordsInternal.add(new CredentialsRecord(username, password, null));
	}
}
