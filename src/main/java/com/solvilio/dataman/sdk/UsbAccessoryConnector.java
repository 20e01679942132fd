package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * USB Accessory connection for Connector class.
 */
public class UsbAccessoryConnector extends SystemConnectorBase {

	private UsbAccessory mAccessory;
	private UsbManager mUsbManager;
	private ParcelFileDescriptor mFileDescriptor;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;

	/**
	 * Creates an UsbAccessoryConnector instance for the given accessory.
	 * 
	 * @param context Currently running context. Used for catching a UsbManager instance 
	 * @param accessory A UsbAccessory object for the connection target
	 */
	public UsbAccessoryConnector(Context context, UsbAccessory accessory) {
		// The UsbManager is fetched once here; the context is not kept.
		mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		mAccessory = accessory;
	}

	/**
	 * Opens the accessory and its streams.
	 * 
	 * @param timeout Timeout duration for the connection attempt. If 0, no timeout would be assumed but connection may fail after a timeout defined on system level.
	 * @return Total time spent for opening a connection
	 * @throws Exception If the accessory could not be opened
	 */
	@Override
	protected int connectImpl(int timeout) throws Exception {
		long startTime = System.currentTimeMillis();
		
		// openAccessory returns null when the accessory cannot be opened, for example without
		// permission.
		mFileDescriptor = mUsbManager.openAccessory(mAccessory);
		if (mFileDescriptor == null) {
			log("UsbAccessoryConnector.connect", "Failed to open accessory");
			throw new IOException("Failed to open Accessory");
		}
		
		FileDescriptor fd = mFileDescriptor.getFileDescriptor();
		// Both streams share the single descriptor.
		mInputStream = new FileInputStream(fd);
		mOutputStream = new FileOutputStream(fd);
		
		// Wait a second to let the accessory start
		try {
			// The fixed 1000 ms pause is included in the returned time, so it reduces the
			// authentication budget. The connect timeout is not used here, and an interrupt only
			// shortens the pause.
			Thread.sleep(1000);
		} catch (InterruptedException e) { }

		return (int)(System.currentTimeMillis() - startTime);
	}

	/**
	 * Flushes and closes the streams and the file descriptor. Errors while flushing are ignored.
	 */
	@Override
	protected void disconnectImpl() throws Exception {
		// Flush errors are ignored so that closing still happens. Errors from the close calls
		// propagate.
		try {
			if (mOutputStream != null) {
				mOutputStream.flush();
			}
		}
		catch (IOException e) {
		}		

		if (mOutputStream != null) {
			mOutputStream.close();
		}
		if (mInputStream != null) {
			mInputStream.close();
		}
		if (mFileDescriptor != null) {
			mFileDescriptor.close();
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
	 * Forwards the call to the read function with a timeout of 0.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @return -1 if failed (possibly due to a connection problem), otherwise the number of bytes read.
	 */
	@Override
	protected int readImpl(byte[] buffer, int start, int count) {
		// A timeout of 0 ends in the four-argument readImpl, which ignores the timeout.
		return read(buffer, start, count, 0);
	}
	
	/**
	 * Reads data from the input stream. The timeout is not used.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @param timeout Timeout duration for the reading operation
	 * @return -1 if failed (possibly due to a connection problem), otherwise the number of bytes read.
	 */
	@Override
	protected int readImpl(byte[] buffer, int start, int count, int timeout)
	{
		int result = -1;
		
		try
		{
			// Blocks until data arrives, so this never returns 0 for a timeout. End of stream and
			// IOException both give -1.
			result = mInputStream.read(buffer, start, count);
		}
		catch (IOException e)
		{
		}
		
		return result;
	}
}
