package com.solvilio.dataman.sdk.cognamer.records;

/** A record holding the comments on the source (type 45). */
public class CommentsRecord extends CogNamerRecord {

	public CommentsRecord() {
		mType = 45;
	}
}
