/*
 * Robolectric shadow (tests only) that puts the DmccReader stand-in behind a USB accessory: the
 * descriptor openAccessory gives is a socket linked to the reader plugged in with plugIn.
 * Robolectric's own openAccessory gives a plain file, which cannot carry both directions. The
 * rest (devices, accessories, permissions) is Robolectric's ShadowUsbManager.
 */
package standin.reader;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {

	/** Port of the reader that USB devices and accessories lead to. */
	static int sPort;

	public static void plugIn(DmccReader reader) {
		sPort = reader.getPort();
	}

	@Resetter
	public static void reset() {
		ShadowUsbManager.reset();
	}

	@Implementation
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		try {
			return new SocketDescriptor(SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), sPort)));
		} catch (Exception e) {
			return null;
		}
	}

	/** A descriptor on a socket; its close closes the socket unless its streams closed it first. */
	private static class SocketDescriptor extends ParcelFileDescriptor {
		private final SocketChannel mChannel;

		SocketDescriptor(SocketChannel channel) throws Exception {
			super(descriptorOf(channel));
			mChannel = channel;
		}

		@Override
		public void close() throws IOException {
			if (getFileDescriptor().valid()) {
				mChannel.close();
			}
			// the descriptor's own close would close the socket a second time
			ReflectionHelpers.<CloseGuard>getField(this, "mGuard").close();
		}

		// java.base opens no descriptor of a socket to other modules; Unsafe reads the channel's.
		private static FileDescriptor descriptorOf(SocketChannel channel) throws Exception {
			Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
			Field fd = channel.getClass().getDeclaredField("fd");
			return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
		}
	}
}
