package com.solvilio.dataman.sdk;

/**
 * State of a connector's link to a reader.
 */
public enum ConnectionState {
	Disconnected,
	Connecting,
	Connected,
	Disconnecting
}
