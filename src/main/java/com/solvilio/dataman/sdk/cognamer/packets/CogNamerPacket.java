package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.CogNamerNode;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A class representing a single COGNAMER packet.
 * Object of this type and derived types hold all records and other
 * data beyond the main three packet details.
 */
public class CogNamerPacket extends CogNamerNode {

	protected int mCommand;
	protected int mLength;
	ArrayList<CogNamerRecord> mRecordsInternal = new ArrayList<CogNamerRecord>();

	protected int mFlags = 0;
	protected int mError = 0;

	CogNamerPacket() {

	}

	/** Get the flags associated with this packet */
	public int getFlags() {
		return mFlags;
	}

	/** Set the flags associated to this packet */
	public void setFlags(int flags) {
		mFlags = flags;
	}

	/** Get the command code that this packet represents */
	public int getCommand() {
		return mCommand;
	}

	/** Get the error data associated with this packet (where applicable) */
	public int getError() {
		return mError;
	}

	/** Set the error code data associated with this packet (where applicable) */
	public void setError(int error) {
		mError = error;
	}

	/** Get the documented length of this packet */
	public int getLength() {
		return mLength;
	}

	/**
	 * Returns the ArrayList of CogNamerRecord objects inside this
	 * CogNamerPacket
	 */
	public ArrayList<CogNamerRecord> getRecords() {
		return mRecordsInternal;
	}

	/** Creates a UDP-ready buffer from this CogNamerPacket object */
	public byte[] createPacketBuffer() {
		byte[] preamble = new byte[] { (byte) 'C', (byte) 'G', (byte) 'N',
				(byte) 'M', 4, (byte) mFlags,
				(byte) mCommand, (byte) mError };

		byte[] dataBuffer = new byte[512];
		int len = 0;
		Iterator<CogNamerRecord> itr = mRecordsInternal.iterator();
		while (itr.hasNext()) {
			CogNamerRecord rec = itr.next();
			byte[] buffer = rec.createPacketBuffer();
			if (len + buffer.length > dataBuffer.length) {
				dataBuffer = Arrays.copyOf(dataBuffer, len + buffer.length);
			}
			System.arraycopy(buffer, 0, dataBuffer, len, buffer.length);
			len += buffer.length;
		}
		byte[] records = new byte[len];
		System.arraycopy(dataBuffer, 0, records, 0, len);
		byte[] lengthBuffer = makeVarInt(records.length);
		byte[] packetBuffer = new byte[preamble.length + lengthBuffer.length
				+ records.length];
		System.arraycopy(preamble, 0, packetBuffer, 0, preamble.length);
		System.arraycopy(lengthBuffer, 0, packetBuffer, preamble.length,
				lengthBuffer.length);
		System.arraycopy(records, 0, packetBuffer, preamble.length
				+ lengthBuffer.length, records.length);
		return packetBuffer;
	}

	/**
	 * Factory method for parsing a byte array of data into the correct
	 * CogNamerPacket object type
	 */
	public static CogNamerPacket fromBytes(byte[] data, int len) {
		ByteArrayInputStream is = new ByteArrayInputStream(data, 0, len);
		try {
			long signature = readU32(is);
			// "CGNM" read as a little-endian 32-bit value, followed by protocol version 4
			if (signature == 1296975683L
					&& readU8(is) == 4L) {
				CogNamerPacket packet = null;
				int flags = (int) readU8(is);
				int command = (int) readVarInt(is);
				switch (command) {
				case 0:
					packet = new NoopPacket();
					break;
				case 1:
					packet = new HelloPacket();
					break;
				case 2:
					packet = new IdentifyPacket();
					break;
				case 3:
					packet = new BootupPacket();
					break;
				case 4:
					packet = new IpAssignPacket();
					break;
				case 5:
					packet = new FactoryResetPacket();
					break;
				case 6:
					packet = new SetAttributePacket();
					break;
				case 7:
					packet = new FlashPacket();
					break;
				case 8:
					packet = new QueryCachePacket();
					break;
				case 9:
					packet = new RestartPacket();
					break;
				case 10:
					packet = new GetAttributePacket();
					break;
				case 11:
					packet = new ResetPasswordPacket();
					break;
				default:
					packet = new CogNamerPacket();
					packet.mCommand = command;
					break;
				}
				packet.mFlags = flags;
				packet.mError = (int) readVarInt(is);
				packet.mLength = (int) readVarInt(is);
				while (is.available() > 0) {
					CogNamerRecord rec = CogNamerRecord.fromStream(is);
					if (rec != null) {
						packet.mRecordsInternal.add(rec);
					}
				}
				return packet;
			}
		} catch (Exception e) {
		}
		return null;
	}

}
