package com.solvilio.dataman.sdk.cognamer.records;

import java.io.ByteArrayInputStream;

/**
 * A record representing the type of the source (see CogNamerDeviceType), as a
 * 16 bit little-endian value
 */
public class DeviceTypeRecord extends CogNamerRecord {

	public DeviceTypeRecord() {
		mType = 32;
	}

	public DeviceTypeRecord(int deviceType) {
		this();
		mData = makeU16(deviceType);
	}

	/** Returns the device type field of this record */
	public int getDeviceType() {
		int deviceType = 0;
		try {
			deviceType = (int) readU16(new ByteArrayInputStream(mData));
		} catch (Exception e) {
		}
		return deviceType;
	}
}
