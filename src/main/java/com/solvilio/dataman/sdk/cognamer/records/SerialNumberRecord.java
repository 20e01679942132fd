package com.solvilio.dataman.sdk.cognamer.records;

/** A record representing the hardware serial number */
public class SerialNumberRecord extends CogNamerRecord {

	public SerialNumberRecord() {
		mType = 38;
	}

	public SerialNumberRecord(String serialNumber) {
		this();
		setSerialNumber(serialNumber);
	}

	/** Returns the serial number field of this record */
	public String getSerialNumber() {
		String serialNumber = null;
		try {
			serialNumber = new String(mData, "UTF-8");
		} catch (Exception e) {
		}
		return serialNumber;
	}

	/** Assigns the serial number field to the semantically correct bytestream */
	public void setSerialNumber(String serialNumber) {
		try {
			mData = serialNumber.getBytes("UTF-8");
		} catch (Exception e) {
		}
	}

}
