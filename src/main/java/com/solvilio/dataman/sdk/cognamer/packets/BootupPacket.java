package com.solvilio.dataman.sdk.cognamer.packets;

/** Sent by a device when it starts, describing it as a hello does (command 3). */
public class BootupPacket extends CogNamerPacket {

	public BootupPacket() {
		mCommand = 3;
	}
}
