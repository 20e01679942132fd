package com.solvilio.dataman.sdk.cognamer.packets;

/** Sets an attribute of a device (command 6). */
public class SetAttributePacket extends CogNamerPacket {

	public SetAttributePacket() {
		mCommand = 6;
	}
}
