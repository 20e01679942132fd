package com.solvilio.dataman.sdk.cognamer.packets;

/** Asks a device to return to its factory settings (command 5). */
public class FactoryResetPacket extends CogNamerPacket {

	public FactoryResetPacket() {
		mCommand = 5;
	}
}
