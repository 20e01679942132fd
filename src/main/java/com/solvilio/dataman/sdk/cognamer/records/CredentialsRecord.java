package com.solvilio.dataman.sdk.cognamer.records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A record carrying the credentials that allow a command on the source.
 * <p>
 * Data layout: the user name, the password and, where given, the one-time
 * password, one after the other; each is the Encrypt form of its UTF-8 bytes,
 * prefixed with a VarInt giving the number of bytes that follow (0 for an empty
 * or missing value). A record without the third field has no one-time password.
 */
public class CredentialsRecord extends CogNamerRecord {

	public CredentialsRecord() {
		mType = 2;
	}

	public CredentialsRecord(String username, String password, String otp) {
		this();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		addField(baos, username);
		addField(baos, password);
		if (otp != null)
			addField(baos, otp);
		mData = baos.toByteArray();
	}

	/** Returns the user name of this record */
	public String getUsername() {
		return getField(0);
	}

	/** Returns the password of this record */
	public String getPassword() {
		return getField(1);
	}

	/** Returns the one-time password of this record, or null if it has none */
	public String getOtp() {
		return getField(2);
	}

	private static void addField(ByteArrayOutputStream baos, String value) {
		byte[] encrypted = Encrypt.av_encrypt(value);
		byte[] len = makeVarInt(encrypted.length);
		baos.write(len, 0, len.length);
		baos.write(encrypted, 0, encrypted.length);
	}

	private String getField(int index) {
		ByteArrayInputStream bais = new ByteArrayInputStream(mData);
		try {
			for (int i = 0; bais.available() > 0; i++) {
				byte[] encrypted = new byte[(int) readVarInt(bais)];
				bais.read(encrypted, 0, encrypted.length);
				if (i == index)
					return new String(Encrypt.av_decrypt(encrypted), "UTF-8");
			}
		} catch (Exception e) {
		}
		return null;
	}
}
