package com.solvilio.dataman.sdk.cognamer.packets;

/** A device's answer to an identify request, describing it in its records (command 1). */
public class HelloPacket extends CogNamerPacket {

	public HelloPacket() {
		mCommand = 1;
	}
}
