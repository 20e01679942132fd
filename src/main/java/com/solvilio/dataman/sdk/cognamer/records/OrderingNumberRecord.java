package com.solvilio.dataman.sdk.cognamer.records;

/** A record holding the ordering number of the source (type 42). */
public class OrderingNumberRecord extends CogNamerRecord {

	public OrderingNumberRecord() {
		mType = 42;
	}
}
