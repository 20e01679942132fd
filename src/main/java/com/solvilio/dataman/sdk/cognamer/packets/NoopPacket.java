package com.solvilio.dataman.sdk.cognamer.packets;

/** A packet that asks for nothing (command 0). */
public class NoopPacket extends CogNamerPacket {

	public NoopPacket() {
		mCommand = 0;
	}
}
