package com.solvilio.dataman.sdk.cognamer.packets;

/** Asks the devices that match its records to answer with a hello (command 2). */
public class IdentifyPacket extends CogNamerPacket {

	public IdentifyPacket() {
		mCommand = 2;
	}
}
