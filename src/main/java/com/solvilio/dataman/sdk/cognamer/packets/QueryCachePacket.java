package com.solvilio.dataman.sdk.cognamer.packets;

/** Asks for the cached devices (command 8). */
public class QueryCachePacket extends CogNamerPacket {

	public QueryCachePacket() {
		mCommand = 8;
	}
}
