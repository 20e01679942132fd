package com.solvilio.dataman.sdk.cognamer.records;

/** An empty record (type 0). */
public class NoneRecord extends CogNamerRecord {

	public NoneRecord() {
		mType = 0;
	}
}
