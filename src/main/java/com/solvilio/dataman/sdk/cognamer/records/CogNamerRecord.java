/*
 * Reads and writes protocol records as a type, a length and a payload, with the type and length
 * encoded by the shared variable-length integer helpers. fromStream consumes one record and picks
 * a subclass by its type, storing the payload raw for that subclass's getters to interpret later;
 * unknown types stay in this base class and keep their number. createPacketBuffer writes the same
 * layout back out.
 */
package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.CogNamerNode;

import java.io.InputStream;
import java.util.LinkedList;

/** Base class for all records in the CogNamer protocol */
public class CogNamerRecord extends CogNamerNode {
	/**
	 * Type number written ahead of the payload; subclass constructors set it, and fromStream sets
	 * it only for unrecognised types.
	 */
	protected int mType;
	protected byte[] mData;

	/**
	 * Creates an instance of the proper record type based on the value in the
	 * data stream
	 */
	public static CogNamerRecord fromStream(InputStream is) {
		CogNamerRecord rec = null;
		int type;
		int len;
		try {
			type = (int) readVarInt(is);
			len = (int) readVarInt(is);
		} catch (Exception e) {
			return rec;
		}
		try {
			// A negative length, or one longer than the bytes left, marks a malformed or truncated
			// record, so null is returned; the type and length bytes have already been consumed by
			// then.
			if (len < 0 || len > is.available()) {
				return rec;
			}
		} catch (Exception e) {
			return rec;
		}
		byte[] data = new byte[len];
		try {
			is.read(data, 0, len);
		} catch (Exception e) {
			return rec;
		}
		// Known types map to their subclasses, whose constructors supply mType; any other value,
		// such as 3, yields a base record that reports type 3.
		switch (type) {
		case 0:
			rec = new NoneRecord();
			break;
		case 1:
			rec = new KnownSystemsRecord();
			break;
		case 2:
			rec = new CredentialsRecord();
			break;
		case 32:
			rec = new DeviceTypeRecord();
			break;
		case 33:
			rec = new MacAddressRecord();
			break;
		case 34:
			rec = new HostNameRecord();
			break;
		case 35:
			rec = new IpAddressRecord();
			break;
		case 36:
			rec = new NetworkSettingsRecord();
			break;
		case 37:
			rec = new ModelNumberRecord();
			break;
		case 38:
			rec = new SerialNumberRecord();
			break;
		case 39:
			rec = new FirmwareVersionRecord();
			break;
		case 40:
			rec = new DescriptionRecord();
			break;
		case 41:
			rec = new GroupNameRecord();
			break;
		case 42:
			rec = new OrderingNumberRecord();
			break;
		case 43:
			rec = new ServicesRecord();
			break;
		case 44:
			rec = new LanguageIDRecord();
			break;
		case 45:
			rec = new CommentsRecord();
			break;
		default:
			rec = new CogNamerRecord();
			rec.mType = type;
			break;
		}
		rec.setData(data);
		return rec;
	}

	protected CogNamerRecord() {
	}

	/** Returns the type of this record */
	public int getType() {
		return mType;
	}

	/** Gets the raw data buffer for this record */
	public byte[] getData() {
		return mData;
	}

	/** Sets the raw data buffer for this record */
	public void setData(byte[] data) {
		mData = data;
	}

	/** Returns the length of the data buffer of this record */
	public int getLength() {
		return mData != null ? mData.length : 0;
	}

	/** Creates the UDP-ready contents of this record */
	public byte[] createPacketBuffer() {
		// Requires mData to be non-null, because the copy below reads data.length directly.
		byte[] type = makeVarInt(mType);
		byte[] len = makeVarInt(getLength());
		byte[] data = mData;
		byte[] packetBuffer = new byte[type.length + len.length + data.length];
		System.arraycopy(type, 0, packetBuffer, 0, type.length);
		System.arraycopy(len, 0, packetBuffer, type.length, len.length);
		System.arraycopy(data, 0, packetBuffer, type.length + len.length,
				data.length);
		return packetBuffer;
	}

	/**
	 * Removes len bytes from the front of the list, so the list must hold at least that many;
	 * pollFirst returns null on an empty list, and unboxing that null throws.
	 */
	protected static byte[] getBytes(LinkedList<Byte> list, int len) {
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
			buf[i] = list.pollFirst();
		return buf;
	}

	protected static String getString(LinkedList<Byte> list) {
		// A single unsigned prefix byte holds the length, so strings run from 0 to 255 bytes; a
		// decoding failure yields the empty string.
		int len = list.pollFirst() & 0xFF;
		byte[] buf = getBytes(list, len);
		String s = "";
		try {
			s = new String(buf, "US-ASCII");
		} catch (Exception e) {
		}
		return s;
	}

	protected static void addByte(LinkedList<Byte> list, byte b) {
		list.add(b);
	}

	protected static void addBytes(LinkedList<Byte> list, byte[] buf) {
		for (byte b : buf)
			list.add(b);
	}

	protected static byte[] getBytes(LinkedList<Byte> list) {
		byte[] buf = new byte[list.size()];
		for (int i = 0; i < list.size(); i++)
			buf[i] = list.get(i);
		return buf;
	}
}
