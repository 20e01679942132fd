package com.solvilio.dataman.sdk;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/**
 * TCP/IP connection handler for Connector class.
 */
class EthernetConnector extends SystemConnectorBase {

	private InetAddress mAddress;
	private int mPort = 23;
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	/**
	 * Creates an EthernetConnector instance for the target TCP/IP address.
	 * 
	 * @param address Target host's address
	 */
	EthernetConnector(InetAddress address) {
		// Port 23 is the default when no port is given.
		this(address, 23);
	}

	/**
	 * Creates an EthernetConnector instance by specifying the target address and port.
	 * 
	 * @param address Target host's address
	 * @param port Target port number
	 */
	EthernetConnector(InetAddress address, int port) {
		this.mAddress = address;
		this.mPort = port;
	}
	
	/**
	 * Returns the target host's address.
	 * 
	 * @return A InetAddress object that contains the address of the target host
	 */
	InetAddress getAddress() {
		return mAddress;
	}

	/**
	 * Returns the target port number.
	 * 
	 * @return Target port number
	 */
	int getPort() {
		return mPort;
	}

	/**
	 * Opens a TCP connection to the target host.
	 * 
	 * @param timeout Timeout duration for the connection attempt. If 0, no timeout would be assumed but connection may fail after a timeout defined on system level.
	 * @return Total time spent for opening a connection
	 * @throws Exception If the socket could not be connected or it times out
	 */
	@Override
	protected int connectImpl(int timeout) throws Exception {
		Date startTime = new Date();

		// A fresh unconnected Socket is used so that connect can take a timeout; with
		// Socket.connect, a timeout of 0 waits without limit.
		mSocket = new Socket();
		mSocket.connect(new InetSocketAddress(mAddress, mPort), timeout);
		mInputStream = mSocket.getInputStream();
		mOutputStream = mSocket.getOutputStream();

		// Elapsed milliseconds are returned so connect() can deduct them from the authentication
		// budget. For example, with timeout 3000 and 400 spent here, authentication gets 2600.
		int timeSpent = (int)(new Date().getTime() - startTime.getTime());
		log("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", mAddress.toString(), mPort));
		
		return timeSpent;
	}

	/**
	 * Closes the streams and the socket.
	 */
	@Override
	protected void disconnectImpl() throws Exception {
		// Each reference is nulled after closing, so a second call does nothing. connect() also
		// calls this after a failed connectImpl, when some fields may still be null.
		if (mInputStream != null) {
			mInputStream.close();
			mInputStream = null;
		}
		if (mOutputStream != null) {
			mOutputStream.close();
			mOutputStream = null;
		}
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	/**
	 * Writes a byte array to the output stream.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start taking the bytes to write from the given byte array
	 * @param count Number of bytes to write
	 */
	@Override
	protected void writeImpl(byte[] buffer, int start, int count) throws Exception {
		mOutputStream.write(buffer, start, count);
	}

	/**
	 * Reads data from the input stream without a timeout.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @return -1 if failed (possibly due to a connection problem), otherwise the number of bytes read.
	 */
	@Override
	protected int readImpl(byte[] buffer, int start, int count) {
		log("EthernetConnector.readImpl", "Reading...");
		
		int result = -1;
		
		try {			
			result = mInputStream.read(buffer, start, count);
		}
		catch (Exception e) {
			// A read blocked when the socket is closed fails with an exception; that is expected
			// once Disconnected, so it is only logged before then. The result stays -1.
			if (mConnectionState != ConnectionState.Disconnected) {
				log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Reads data from the input stream, waiting at most the given timeout.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @param timeout Timeout duration for the reading operation
	 * @return 0 if timed out, -1 if failed (possibly due to a connection problem), otherwise the number of bytes read.
	 */
	@Override
	protected int readImpl(byte[] buffer, int start, int count, int timeout) {
		int result = 0;
		
		log("EthernetConnector.readImpl", String.format("Reading with timeout (%dms)...", timeout));
		
		try {
			// SO_TIMEOUT bounds this single read. Expiry raises SocketTimeoutException, which is
			// an InterruptedIOException.
			mSocket.setSoTimeout(timeout);
			result = mInputStream.read(buffer, start, count);
		}
		catch (InterruptedIOException e) {
			// A timeout while not Disconnected returns 0 (try again). After Disconnected it
			// returns -1 so callers stop.
			if (mConnectionState != ConnectionState.Disconnected) {
				log("EthernetConnector.readImpl", "Operation timed out.");
			}
			else {
				result = -1;
			}
		}
		catch (Exception e) {
			result = -1;
			if (mConnectionState != ConnectionState.Disconnected) {
				log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
			}
		}
		finally {
			try {
				// Restores 0 (no limit) so a later read without a timeout blocks without limit.
				// Errors are ignored because the socket may already be closed.
				mSocket.setSoTimeout(0);
			} catch (Exception e) { }
		}

		return result;
	}
}
