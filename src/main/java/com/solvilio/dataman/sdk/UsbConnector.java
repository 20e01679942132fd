package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * USB connection handler for Connector class.
 */
class UsbConnector extends SystemConnectorBase {

	/**
	 * These values are USB bmRequestType bytes: 2 means host-to-device, standard request, endpoint
	 * recipient. 0x82 is the same but device-to-host, and 0x21 is a host-to-device class request
	 * to an interface.
	 */
	private static final int REQUEST_TYPE_INTERFACE = 1;
	private static final int REQUEST_TYPE_ENDPOINT = 2;

	/**
	 * This CDC request sets DTR through wValue bit 0: 1 raises it, 0 drops it.
	 */
	private static final int REQUEST_SET_CONTROL_LINE_STATE = 0x22;
	private static final int REQUEST_GET_STATUS = 0;
	private static final int REQUEST_CLEAR_FEATURE = 1;

	/**
	 * These match the values UsbEndpoint.getDirection returns (USB_DIR_IN, USB_DIR_OUT), which
	 * lets them serve as switch cases. They also form the direction bit of an endpoint address.
	 */
	private static final int INPUT_ENDPOINT_DIRECTION_MASK = 0x80;
	private static final int OUTPUT_ENDPOINT_DIRECTION_MASK = 0x00;

	private UsbInterface mInterface;
	private UsbDevice mDevice;
	private UsbManager mUsbManager;
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mInputEndpoint;
	private UsbEndpoint mOutputEndpoint;
	private int mCommClassInterfaceIndex;

	/**
	 * Creates an UsbConnector instance for the given device.
	 * 
	 * @param context Currently running context. Used for catching a UsbManager instance 
	 * @param device A UsbDevice object for the connection target
	 */
	UsbConnector(Context context, UsbDevice device) {
		mDevice = device;
		mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Opens the device, claims its data interface and prepares the endpoints.
	 * 
	 * @param timeout Timeout duration for the connection attempt. If 0, no timeout would be assumed but connection may fail after a timeout defined on system level.
	 * @return Total time spent for opening a connection
	 * @throws Exception If the device could not be opened or set up
	 */
	@Override
	protected int connectImpl(int timeout) throws Exception {
		// Endpoints are looked up before opening, so a device without a CDC data IN/OUT pair is
		// never opened.
		if (!findEndpoints()) {
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect", "Endpoints not found.");
			throw new IOException("Endpoints not found.");
		}

		mConnection = mUsbManager.openDevice(mDevice);

		if (mConnection == null) {
			mConnectionState = ConnectionState.Disconnected;
			// openDevice returns null when the app lacks permission for the device.
			throw new SecurityException("Permission denied for the device.");
		}

		// With force=true, a kernel driver bound to the interface is detached.
		if (!mConnection.claimInterface(mInterface, true)) {
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect", "Interface could not be claimed.");
			throw new IOException("Interface could not be claimed.");
		}

		// Timing starts after the claim, so open and claim are not counted. Each transfer gets
		// what remains; 0 means no limit for controlTransfer.
		Date startTime = new Date();

		// Clear a halt condition on the output endpoint
		byte[] buffer = new byte[2];
		int result;

		int remainingTime = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - startTime.getTime());
		// GET_STATUS on an endpoint returns two bytes; bit 0 of the first is the Halt flag. A
		// failed request is not an error, and the clear step is then skipped.
		result = mConnection.controlTransfer(0x82, REQUEST_GET_STATUS, 0, mOutputEndpoint.getEndpointNumber() | OUTPUT_ENDPOINT_DIRECTION_MASK, buffer, buffer.length, remainingTime);
		
		// If a problem exists on the endpoint
		if (result >= 0 && (buffer[0] & 1) == 1) {
			remainingTime = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - startTime.getTime());
			// CLEAR_FEATURE with feature selector 0 (ENDPOINT_HALT) resumes the halted endpoint.
			result = mConnection.controlTransfer(REQUEST_TYPE_ENDPOINT, REQUEST_CLEAR_FEATURE, 0, mOutputEndpoint.getEndpointNumber() | OUTPUT_ENDPOINT_DIRECTION_MASK, null, 0, remainingTime);

			if (result < 0) {
				mConnectionState = ConnectionState.Disconnected;
				log("UsbConnector.connect", "Output endpoint settings could not be executed.");
				throw new IOException("Output endpoint settings could not be executed.");
			}
		}

		// Clear a halt condition on the input endpoint
		remainingTime = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - startTime.getTime());
		result = mConnection.controlTransfer(0x82, REQUEST_GET_STATUS, 0, mInputEndpoint.getEndpointNumber() | INPUT_ENDPOINT_DIRECTION_MASK, buffer, buffer.length, remainingTime);
		
		if (result >= 0 && (buffer[0] & 1) == 1) {
			remainingTime = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - startTime.getTime());
			result = mConnection.controlTransfer(REQUEST_TYPE_ENDPOINT, REQUEST_CLEAR_FEATURE, 0, mInputEndpoint.getEndpointNumber() | INPUT_ENDPOINT_DIRECTION_MASK, null, 0, remainingTime);

			if (result < 0) {
				mConnectionState = ConnectionState.Disconnected;
				log("UsbConnector.connect", "Input endpoint settings could not be executed.");
				throw new IOException("Input endpoint settings could not be executed.");
			}
		}

		// Set interface
		remainingTime = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - startTime.getTime());
		// wValue 1 raises DTR on the communication-class interface found by findEndpoints.
		result = mConnection.controlTransfer(0x21,REQUEST_SET_CONTROL_LINE_STATE, 1, mCommClassInterfaceIndex, null, 0, remainingTime);

		if (result < 0) {
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect", "Interface settings could not be executed.");
			throw new IOException("Interface settings could not be executed.");
		}

		return (int)(new Date().getTime() - startTime.getTime());
	}

	/**
	 * Attempts disconnect from the device while ignoring the errors that may occur.
	 */
	@Override
	protected void disconnectImpl() throws Exception {
		// Takes the same lock disconnect() already holds, which is allowed because Java monitors
		// are reentrant. The DTR-drop result is not checked.
		synchronized (this) {
			if (mConnection != null) {
				mConnection.controlTransfer(0x21, REQUEST_SET_CONTROL_LINE_STATE, 0, mCommClassInterfaceIndex, null, 0, 5000);
				mConnection.releaseInterface(mInterface);
				mConnection.close();
				mConnection = null;
			}
		}
	}

	/**
	 * Writes a byte array to the output endpoint in chunks.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start taking the bytes to write from the given byte array
	 * @param count Number of bytes to write
	 */
	@Override
	protected void writeImpl(byte[] buffer, int start, int count) throws Exception {
		// Data goes out in chunks of at most 2048 bytes, each with 500 ms. For example, 5000 bytes
		// become 2048, 2048 and 904. A failed or timed out transfer throws.
		byte[] readBuffer = new byte[2048];
		ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer, start, count);
		int readCount;

		while( (readCount = inputStream.read(readBuffer)) > 0) {
			if (mConnection.bulkTransfer(mOutputEndpoint, readBuffer, readCount, 500) < 0) {
				throw new IOException("Bulk transfer failed");
			}
		}

		inputStream.close();
	}

	/**
	 * Forwards the call to the next encapsulated read function.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @return A negative value if failed, otherwise the number of bytes read.
	 */
	@Override
	protected int readImpl(byte[] buffer, int start, int count) {
		// With bulkTransfer, a timeout of 0 waits without limit.
		return readImpl(buffer, start, count, 0);
	}

	/**
	 * Reads data from the input endpoint with a bulk transfer.
	 * 
	 * @param buffer A byte array
	 * @param start Where to start putting the data into the given byte array
	 * @param count Number of elements to read 
	 * @param timeout Timeout duration for the reading operation
	 * @return A negative value if failed or timed out, otherwise the number of bytes read.
	 */
	@Override
	protected int readImpl(byte[] buffer, int start, int count, int timeout) {
		// This bulkTransfer overload has no offset, so data is read into tmp and copied to start.
		// A negative result copies nothing.
		byte[] tmp = new byte[count];
		int result = mConnection.bulkTransfer(mInputEndpoint, tmp, count, timeout);
	
		for (int i = 0; i < result; i++) {
			buffer[start + i] = tmp[i];
		}

		return result;
	}

	/**
	 * Finds the IN and OUT endpoints of the CDC data interface and the index of the communication class interface.
	 * 
	 * @return true if both endpoints were found
	 */
	private boolean findEndpoints() {
		boolean result = false;

		for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
			// Get COMM class index
			if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
				// If several interfaces match, the last one wins. The index stays 0 if none is
				// found and is sent as wIndex in the DTR requests.
				mCommClassInterfaceIndex = i;
			}

			// Find the CDC data interface
			if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {

				// With several CDC data interfaces, the last one is claimed. Endpoints set from an
				// earlier one stay unless replaced.
				mInterface = mDevice.getInterface(i);

				for (int j = 0; j < mInterface.getEndpointCount(); j++) {

					switch (mInterface.getEndpoint(j).getDirection()) {

					case OUTPUT_ENDPOINT_DIRECTION_MASK:
						mOutputEndpoint = mInterface.getEndpoint(j);
						break;

					case INPUT_ENDPOINT_DIRECTION_MASK:
						mInputEndpoint = mInterface.getEndpoint(j);
						break;

					}
				}
			}
		}

		// Both directions are required; a data interface with only one of them fails the connect.
		if (mInputEndpoint != null && mOutputEndpoint != null) {
			result = true;
		}

		return result;
	}
}
