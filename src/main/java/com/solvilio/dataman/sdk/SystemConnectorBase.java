package com.solvilio.dataman.sdk;

import com.solvilio.dataman.sdk.exceptions.LoginFailedException;

import java.io.IOException;
import java.util.Date;

/**
 * Base connection object from which implementations derive. Handles connection state, connect and disconnect procedures.
 */
abstract class SystemConnectorBase implements SystemConnector {

	/**
	 * Null until the first connect; only Connected passes the early checks in connect and
	 * disconnect.
	 */
	protected ConnectionState mConnectionState;
	/**
	 * Stays at epoch 0 until a connection succeeds or bytes are read.
	 */
	private Date mLastOperationTime = new Date(0);
	protected String mUserName;
	protected String mPassword;

	protected Logger mLogger;
	protected int mSessionId = 0;
	
	protected SystemConnectorBase(String userName, String password) {
		this.mUserName = userName;
		this.mPassword = password;		
	}

	protected SystemConnectorBase() {
		this("admin", "");
	}

	/**
	 * Opens a connection without a timeout.
	 * 
	 * @param userName User name
	 * @param password User password
	 * @throws Exception If false is returned by the authentication process or it times out
	 */
	@Override
	public void connect(String userName, String password) throws Exception {
		connect(userName, password, 0);
	}

	/**
	 * Open a connection and authenticate using given credentials.
	 * 
	 * @param userName User name
	 * @param password User password
	 * @param timeout Timeout duration for the connection attempt. If 0, no timeout would be assumed but connection may fail after a timeout defined on system level.
	 * @throws Exception If false is returned by the authentication process or it times out
	 */
	@Override
	public void connect(String userName, String password, int timeout) throws Exception {
		// The whole attempt runs under this object's lock, so disconnect waits for it to finish. A
		// concurrent second connect returns at once if the first succeeded.
		synchronized (this) {
			if (mConnectionState == ConnectionState.Connected) {
				return;
			}

			mConnectionState = ConnectionState.Connecting;
			// Stored before connectImpl because authenticate reads these fields.
			mUserName = userName;
			mPassword = password;

			// Get the next available session ID
			if (mLogger != null) {
				// The session ID tags traffic log entries. Taking it from the logger keeps IDs
				// distinct across connectors that share one logger; without a logger it counts up
				// per instance.
				mSessionId = mLogger.getNextUniqueSessionId();
			}
			else {
				mSessionId++;
			}
		    
			log("Connector.connect", String.format("Connecting, timeout = %s...", timeout > 0 ? timeout + "ms" : "infinite" ));

			try {
				int timeSpent = connectImpl(timeout);
				
				// Authentication gets what is left of the budget. For example, timeout 5000 minus
				// 1200 spent gives 3800. A timeout of 0 stays 0, meaning no limit. A negative
				// remainder makes authenticate return false at once, which ends as
				// LoginFailedException.
				if (!authenticate(timeout != 0 ? timeout - timeSpent : 0)) {
					throw new LoginFailedException();
				}
			}
			catch (Exception e) {
				// State is set before disconnectImpl so that reads failing because of the close
				// are not logged as errors. The original exception is rethrown.
				mConnectionState = ConnectionState.Disconnected;

				disconnectImpl();
				
				log("Connector.connect", "Failed to connect.");

				throw e;
			}

			mLastOperationTime = new Date();
			mConnectionState = ConnectionState.Connected;

			log("Connector.connect", "Connection succeeded.");
		}
	}

	/**
	 * Performs disconnection procedures. Child implementations are not supposed to override this method.
	 */
	@Override
	public boolean disconnect() {
		synchronized (this) {
			// Returns false unless Connected, including while Connecting or Disconnecting.
			if (mConnectionState != ConnectionState.Connected) {
				return false;
			}

			mConnectionState = ConnectionState.Disconnecting;

			log("Connector.disconnect", "Disconnecting...");
			
			// Errors from disconnectImpl are only logged; the state always ends Disconnected and
			// the method returns true.
			try {
				disconnectImpl();
			}
			catch (Exception e) {
				log("Connector.disconnect", "Exception occured: " + e.getMessage());
			}

			mConnectionState = ConnectionState.Disconnected;
		}

		log("Connector.disconnect", "Disconnection succeeded.");
		
		return true;
	}

	/**
	 * Returns connection state
	 * 
	 * @return Connection state
	 */
	@Override
	public ConnectionState getState() {
		return mConnectionState;
	}

	/**
	 * Returns user name
	 * 
	 * @return User name
	 */
	public String getUserName() {
		return mUserName;
	}
	
	/**
	 * Sets the user name to be used when connecting to user's target device.
	 * 
	 * @param name User name
	 */
	public void setUserName(String name) {
		mUserName = name;
	}

	/**
	 * Returns user's password
	 * 
	 * @return User's password
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * Sets the password to be used when connecting to user's target device.
	 * 
	 * @param password User' password
	 */
	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * Returns last time an operation happened
	 * 
	 * @return Last time an operation happened
	 */
	@Override
	public Date getLastOperationTime() {
		return mLastOperationTime;
	}

	/**
	 * Child classes should implement their own connection procedures here.
	 * 
	 * @param timeout Timeout duration for the connection attempt. If 0, no timeout would be assumed but connection may fail after a timeout defined on system level.
	 * @return Total time spent for opening a connection
	 * @throws Exception In cases like timeout etc.
	 */
	abstract protected int connectImpl(int timeout) throws Exception;

	/**
	 * Child classes should implement their own disconnection procedures here.
	 * 
	 * @throws Exception In cases like timeout etc.
	 */
	abstract protected void disconnectImpl() throws Exception;

	/**
	 * Reads data from the connection.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @return 0 if timed out, -1 if failed (possibly due to a connection failure), otherwise the number of bytes read. 
	 */
	@Override
	public int read(byte[] buffer, int start, int count) {
		int result = readImpl(buffer, start, count);
		// Only a positive count updates the last-operation time and the traffic log; 0 (timeout)
		// and -1 leave them unchanged.
		if (result > 0) {
			mLastOperationTime = new Date();
			logTraffic(true, buffer, start, result);
		}
		return result;
	}

	/**
	 * Child implementations should perform the reading operation here.
	 * 
	 * @param buffer A byte array 
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @return 0 if timed out, -1 if failed (possibly due to a connection failure), otherwise the number of bytes read. 
	 */
	abstract protected int readImpl(byte[] buffer, int start, int count);

	/**
	 * Child classes should not override this method.
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @param timeout Timeout duration for the reading operation
	 * @return 0 if timed out, -1 if failed (possibly due to a connection failure), otherwise the number of bytes read.
	 */
	@Override
	public int read(byte[] buffer, int start, int count, int timeout) {
		int result = readImpl(buffer, start, count, timeout);
		if (result > 0) {
			mLastOperationTime = new Date();
			logTraffic(true, buffer, start, result);
		}
		return result;
	}

	/**
	 * Child implementations should perform the reading operation here.
	 * 
	 * @param buffer A byte array 
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @param timeout Timeout duration for the reading operation
	 * @return 0 if timed out, -1 if failed (possibly due to a connection failure), otherwise the number of bytes read. 
	 */
	abstract protected int readImpl(byte[] buffer, int start, int count, int timeout);

	/**
	 * This method is to be used by children rather than writeImpl.
	 * 
	 * @param buffer A byte array
	 * @param start Where the data to write start in the given byte array
	 * @param count Number of elements to write 
	 */
	@Override
	public boolean write(byte[] buffer, int start, int count) {
		// Never throws; any failure is reported as false.
		boolean result = false;

		try {
			log("Connector.write", "Writing " + count + "bytes...");
			
			// Traffic is logged before writeImpl, so logged bytes may not have reached the device.
			logTraffic(false, buffer, start, count);
			
			writeImpl(buffer, start, count);

			result = true;
		}
		catch (Exception e) {
			log("Connector.write", "Exception occured: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Child implementations should perform the writing operation here.
	 * 
	 * @param buffer A byte array
	 * @param start Where the data to write start in the given byte array
	 * @param count Number of elements to write 
	 */
	abstract protected void writeImpl(byte[] buffer, int start, int count) throws Exception;

	/**
	 * Returns the logger attached to Connector.
	 * 
	 * @return Logger instance
	 */
	@Override
	public Logger getLogger() {
		return mLogger;
	}
	
	/**
	 * Attaches a logger to Connector. See Logger class.
	 * 
	 * @param logger Logger instance
	 */
	@Override
	public void setLogger(Logger logger) {
		mLogger = logger;
	}
	
	/**
	 * Logs a text into the attached Logger object.
	 * @param tag Tag string for the log source
	 * @param text Message to be logged
	 */
	protected void log(String tag, String text) {
		if (mLogger != null && mLogger.isEnabled()) {
			mLogger.log(tag, text);
		}
	}
	
	/**
	 * Performs logging of data traffic into a Logger object attached to Connector.
	 * 
	 * @param isIncoming Direction of the network traffic to be logged
	 * @param buffer A byte array that holds the communication data
	 * @param start Starting index of the wanted part from the buffer
	 * @param count Number of elements that are to be logged
	 */
	protected void logTraffic(boolean isIncoming, byte[] buffer, int start, int count) {
		if (mLogger != null && mLogger.isEnabled()) {
			mLogger.logTraffic(mSessionId, isIncoming, buffer, start, count);
		}
	}
	
	/**
	 * Sends login information to the device and waits for a reply.
	 * 
	 * @param timeout Timeout duration for the authentication attempt. If 0, no timeout would be assumed but connection may fail after a timeout defined on system level.
	 * @return true if login is successful
	 * @throws IOException If the user name could not be written
	 */
	private boolean authenticate(int timeout) throws IOException {
		// The password is logged only as empty or not empty. A null password throws here, which
		// connect() handles as a failed connection.
		log("Connector.authenticate", String.format("Authentication started: username = %s, password = %s, timeout = %d", mUserName, mPassword.isEmpty() ? "[empty]" : "[not empty]", timeout));
		
		byte[] buffer = new byte[1024];
		String command = "";

		int count;
		
		// Only the user name write is checked; failures of the two later writes surface as a
		// missing or failed reply.
		if (!writeString(mUserName + "\r\n")) {
			throw new IOException("Failed to write to stream");
		}
		writeString(mPassword + "\r\n");
		writeString("||;1>SET DATA.RESULT-TYPE 0\r\n");
	
		// With a timeout of 0 this deadline is not used and the loop runs until a reply decides
		// the outcome.
		Date endTime = new Date(new Date().getTime() + timeout);
		
		while (timeout == 0 || endTime.getTime() - new Date().getTime() > 0) {
			
			// Each read waits at most 5000 ms, so the deadline is checked at least that often. A
			// read timeout returns 0 and the loop retries.
			count = read(buffer, 0, buffer.length, 5000);
			
			if (count == 0) {
				continue;
			}
			
			if (count == -1) {
				return false;
			}

			// Received bytes build up in command across reads and are never cleared. The
			// accumulated text is checked each time a '\n' arrives. A complete line containing
			// neither phrase counts as success.
			for (int i = 0; i < count; i++) {
				command += (char)buffer[i];
				if (buffer[i] == '\n') {
					if (command.contains("Login failed")) {
						return false; 
					}
					else if (command.contains("Login succeeded")) {
						for (int j = i; j < count; j++) {
							if (buffer[j] == '\n') {
								return true;
							}
						}
						while (timeout == 0 || endTime.getTime() - new Date().getTime() > 0) {
							count = read(buffer, 0, buffer.length, 5000);
							if (count == 0) {
								continue;
							}
							if (count != 1) {
								return false;
							}
							for (int j = 0; j < count; j++) {
								if (buffer[j] == '\n') {
									return true;
								}
							}
						}
					}
					else {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	private boolean writeString(String str) {
		boolean result = false;
		try {
			// Text is sent as US-ASCII. Encoding and write failures both yield false.
			byte[] bytes = str.getBytes("US-ASCII");
			result = write(bytes, 0, bytes.length);
		}
		catch (Exception e) {
		}
		return result;
	}
}
