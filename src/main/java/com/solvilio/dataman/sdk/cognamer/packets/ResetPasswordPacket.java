package com.solvilio.dataman.sdk.cognamer.packets;

/** Asks a device to reset its password (command 11). */
public class ResetPasswordPacket extends CogNamerPacket {

	public ResetPasswordPacket() {
		mCommand = 11;
	}
}
