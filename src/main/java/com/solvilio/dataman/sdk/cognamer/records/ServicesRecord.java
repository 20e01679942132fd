package com.solvilio.dataman.sdk.cognamer.records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A record representing the type of CogNamer hosting services running on the
 * source
 */
public class ServicesRecord extends CogNamerRecord {

	public ServicesRecord() {
		mType = 43;
	}

	public ServicesRecord(Map<String, Long> services) {
		this();
		setServices(services);
	}

	/**
	 * Gets the contents of this record as a map structure of the data from the
	 * header
	 */
	public Map<String, Long> getServices() {
		Map<String, Long> services = new HashMap<String, Long>();
		ByteArrayInputStream bais = new ByteArrayInputStream(mData);
		try {
			while (bais.available() > 0) {
				int len = (int) readVarInt(bais);
				if (len == 0)
					return services;
				String serviceName = readString(bais, len);
				long port = readU16(bais);
				services.put(serviceName, port);
			}
		} catch (Exception e) {
			services = null;
		}
		return services;
	}

	/**
	 * Assigns the record data from the map structure used to store the
	 * information
	 */
	public void setServices(Map<String, Long> services) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Set<Entry<String, Long>> entries = services.entrySet();
		for (Entry<String, Long> entry : entries) {
			byte[] len = makeString(entry.getKey());
			byte[] port = makeU16(entry.getValue());
			try {
				baos.write(len);
				baos.write(port);
			} catch (Exception e) {

			}
		}
		mData = baos.toByteArray();
	}
}
