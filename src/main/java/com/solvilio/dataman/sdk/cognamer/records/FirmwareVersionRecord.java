package com.solvilio.dataman.sdk.cognamer.records;

/** A record representing the firmware version */
public class FirmwareVersionRecord extends CogNamerRecord {

	public FirmwareVersionRecord() {
		mType = 39;
	}

	public FirmwareVersionRecord(String version) {
		this();
		setFirmwareVersion(version);
	}

	/** Returns the firmware version field of this record */
	public String getFirmwareVersion() {
		String firmware = null;
		try {
			firmware = new String(mData, "UTF-8");
		} catch (Exception e) {
		}
		return firmware;
	}

	/** Assigns the firmware version field to the semantically correct bytestream */
	public void setFirmwareVersion(String firmware) {
		try {
			mData = firmware.getBytes("UTF-8");
		} catch (Exception e) {
		}
	}
}
