package com.solvilio.dataman.sdk;

import java.util.Date;

/**
 * A link to a reader (TCP/IP, USB device or USB accessory) that DataManSystem logs in through and
 * reads and writes DMCC traffic on.
 */
public interface SystemConnector {

	void connect(String userName, String password) throws Exception;

	void connect(String userName, String password, int timeout) throws Exception;

	boolean disconnect();

	ConnectionState getState();

	Date getLastOperationTime();

	int read(byte[] buffer, int start, int count);

	int read(byte[] buffer, int start, int count, int timeout);

	boolean write(byte[] buffer, int start, int count);

	Logger getLogger();

	void setLogger(Logger logger);
}
