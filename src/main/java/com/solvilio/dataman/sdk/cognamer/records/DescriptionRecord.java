package com.solvilio.dataman.sdk.cognamer.records;

/**
 * A record representing a description of the device
 */
public class DescriptionRecord extends CogNamerRecord {

	public DescriptionRecord() {
		mType = 40;
	}

	public DescriptionRecord(String description) {
		this();
		setDescription(description);
	}

	/** Returns the description field of this record */
	public String getDescription() {
		String description = null;
		try {
			description = new String(mData, "UTF-8");
		} catch (Exception e) {
		}
		return description;
	}

	/** Assigns the description field to the semantically correct bytestream */
	public void setDescription(String description) {
		try {
			mData = description.getBytes("UTF-8");
		} catch (Exception e) {
		}
	}
}
