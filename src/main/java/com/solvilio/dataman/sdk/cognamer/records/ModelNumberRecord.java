package com.solvilio.dataman.sdk.cognamer.records;

/**
 * A record representing a static string included in the CogNamer packet payload
 * needed to store the device model number
 */
public class ModelNumberRecord extends CogNamerRecord {

	public ModelNumberRecord() {
		mType = 37;
	}

	public ModelNumberRecord(String modelNumber) {
		this();
		setModelNumber(modelNumber);
	}

	/** Gets the model number field of this record */
	public String getModelNumber() {
		String modelNumber = null;
		try {
			modelNumber = new String(mData, "UTF-8");
		} catch (Exception e) {
		}
		return modelNumber;
	}

	/** Assigns the model number field to the semantically correct bytestream */
	public void setModelNumber(String modelNumber) {
		try {
			mData = modelNumber.getBytes("UTF-8");
		} catch (Exception e) {
		}
	}

}
