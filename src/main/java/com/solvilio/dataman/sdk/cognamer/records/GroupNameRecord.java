package com.solvilio.dataman.sdk.cognamer.records;

/** A record holding the group name of the source (type 41). */
public class GroupNameRecord extends CogNamerRecord {

	public GroupNameRecord() {
		mType = 41;
	}
}
