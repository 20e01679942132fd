package com.solvilio.dataman.sdk.cognamer.records;

/** A record holding the language of the source (type 44). */
public class LanguageIDRecord extends CogNamerRecord {

	public LanguageIDRecord() {
		mType = 44;
	}
}
