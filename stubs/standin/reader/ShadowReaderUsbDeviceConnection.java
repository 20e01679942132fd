/*
 * Robolectric shadow (tests only) that puts the DmccReader stand-in behind a USB device: claiming
 * an interface links the connection to the reader plugged in with ShadowReaderUsbManager.plugIn;
 * bulk transfers to an OUT endpoint go to it and those from an IN endpoint read its answers
 * (-1 on timeout or a closed link). Control transfers (endpoint status, DTR) succeed with zeros.
 * Robolectric's own shadow sends every bulk transfer out and reads zeros.
 */
package standin.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbDeviceConnection {

	private Socket mLink;

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		try {
			mLink = new Socket(InetAddress.getLoopbackAddress(), ShadowReaderUsbManager.sPort);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		try {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				mLink.getOutputStream().write(buffer, 0, length);
				return length;
			}
			mLink.setSoTimeout(timeout);
			return mLink.getInputStream().read(buffer, 0, length);
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected void close() {
		try {
			mLink.close();
		} catch (Exception e) {
		}
	}
}
