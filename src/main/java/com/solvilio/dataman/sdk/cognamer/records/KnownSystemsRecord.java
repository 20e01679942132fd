package com.solvilio.dataman.sdk.cognamer.records;

/** A record listing the systems known to the source (type 1). */
public class KnownSystemsRecord extends CogNamerRecord {

	public KnownSystemsRecord() {
		mType = 1;
	}
}
