package com.solvilio.dataman.sdk.cognamer.packets;

/** Asks a device for an attribute (command 10). */
public class GetAttributePacket extends CogNamerPacket {

	public GetAttributePacket() {
		mCommand = 10;
	}
}
