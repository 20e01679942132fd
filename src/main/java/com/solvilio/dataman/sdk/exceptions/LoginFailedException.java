package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the reader refuses the user name and password, or does not answer the login.
 */
public class LoginFailedException extends Exception {

	public LoginFailedException() {
		super("Login failed");
	}
}
