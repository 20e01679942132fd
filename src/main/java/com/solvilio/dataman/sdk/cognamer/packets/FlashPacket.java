package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;

/** Asks the devices with the serial number it carries to flash their lights (command 7). */
public class FlashPacket extends CogNamerPacket {

	public FlashPacket() {
		mCommand = 7;
	}

	public FlashPacket(byte[] serialNumber) {
		this();
		SerialNumberRecord serial = new SerialNumberRecord();
		serial.setData(serialNumber);
		mRecordsInternal.add(serial);
	}
}
