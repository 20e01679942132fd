package com.solvilio.dataman.sdk.cognamer.records;

/** A record representing the source's host name */
public class HostNameRecord extends CogNamerRecord {

	public HostNameRecord() {
		mType = 34;
	}

	public HostNameRecord(String hostName) {
		this();
		setHostName(hostName);
	}

	/** Returns the hostname field of this record */
	public String getHostName() {
		String hostName = null;
		try {
			hostName = new String(mData, "UTF-8");
		} catch (Exception e) {
		}
		return hostName;
	}

	/** Assigns the hostname field to the semantically correct bytestream */
	public void setHostName(String hostName) {
		try {
			mData = hostName.getBytes("UTF-8");
		} catch (Exception e) {
		}
	}

}
