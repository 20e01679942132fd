/*
 * Exercises DataManSystem and its parts against a DmccReader that serves both Ethernet on the
 * loopback address and USB through shadowed UsbManager and connection classes. It checks read
 * strings arriving in order, connect and disconnect events, a refused login, a command timeout
 * with blocked waiters, a missed heartbeat and a lost link. It also checks that DmccParser stops
 * at a header's end and that a USB write fails after the reader closes. Listener callbacks append
 * to a shared list, which await() polls while idling the main looper so that callbacks posted
 * there run.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyByte;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import standin.reader.DmccReader;
import standin.reader.ShadowReaderUsbDeviceConnection;
import standin.reader.ShadowReaderUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderUsbManager.class, ShadowReaderUsbDeviceConnection.class})
public class DataManSystemTest {

    // A new reader is created for each test instance and closed in tearDown.
    private final DmccReader reader = newReader();
    private final List<String> events = new CopyOnWriteArrayList<>();

    // Wraps the constructor's checked exception so that the reader can be created in a field
    // initializer.
    private static DmccReader newReader() {
        try {
            return new DmccReader(0, "admin", "secret");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A reader on USB: a COMM interface and a CDC data interface with bulk IN and OUT. */
    public static UsbDevice readerDevice(int productId) {
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Endpoint 0x81 has the direction bit 7 set, so it is IN, and 0x02 is OUT. Type 2 is bulk,
        // with a 64-byte maximum packet size.
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1), data});
        // The product id goes into the device name, so devices built with different ids get
        // different paths.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 0x1234, productId, 0, 0, 0, "Solvilio", "DM8600", "1",
                new UsbConfiguration[] {configuration}, "S1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    private DataManSystem listen(DataManSystem system) {
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.IMAGE));
        system.setOnConnectedListener(s -> events.add("connected"));
        system.setOnDisconnectedListener(s -> events.add("disconnected"));
        // A read string is recorded as its id, a space and the text, for example "1
        // 4006381333931".
        system.setOnReadStringArrivedListener((s, id, text) -> events.add(id + " " + text));
        system.setOnConnectionErrorListener((s, e) -> events.add("error " + e.getMessage()));
        system.setOnHeartbeatResponseMissedListener(s -> events.add("heartbeat missed"));
        return system;
    }

    private List<String> await(int count) throws InterruptedException {
        // Up to 250 rounds of idling the main looper and sleeping 20 ms, about five seconds. It
        // returns the list even when it is short, so the caller's assertion shows what did arrive.
        for (int i = 0; i < 250 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return events;
    }

    @Test
    public void ethernetDeliversReadStringsInOrderThenDisconnects() throws Exception {
        DataManSystem system = listen(DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.getPort()));
        assertTrue(system.connect("admin", "secret"));
        // READ_STRING and IMAGE: bits 0 and 3
        assertEquals("9", system.sendCommand("GET DATA.RESULT-TYPE", 2000, null).get(2000).getPayLoad());
        assertTrue(reader.scan("4006381333931"));
        // The text holds a backslash and CR LF, which must arrive unchanged. Ids count up from 1
        // in scan order.
        assertTrue(reader.scan("line\\1\r\n"));
        assertEquals(List.of("connected", "1 4006381333931", "2 line\\1\r\n"), await(3));
        system.disconnect();
        assertEquals("disconnected", await(4).get(3));
    }

    @Test
    public void loginTimeoutsHeartbeatAndLostLink() throws Exception {
        DataManSystem system = listen(DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.getPort()));
        // A wrong password returns false, and the same system can still log in afterwards.
        assertFalse(system.connect("admin", "wrong"));
        assertTrue(system.connect("admin", "secret"));
        // A silent reader sends no reply, so the command below can only end through its 500 ms
        // timeout.
        reader.setSilent(true);
        List<DmccResponse> responses = new CopyOnWriteArrayList<>();
        AsyncResult<DmccResponse> result = system.sendCommand("GET DATA.RESULT-TYPE", 500, (s, r) -> responses.add(r));
        // two threads wait on the command, one without and one with a time limit; a wakeup before
        // completion keeps them waiting, and completion wakes both
        List<Object> waited = new CopyOnWriteArrayList<>();
        // call() returns any exception instead of throwing it, so waited receives whatever each
        // get produced.
        Thread[] waiters = {new Thread(() -> waited.add(call(result::get))), new Thread(() -> waited.add(call(() -> result.get(5000))))};
        for (Thread waiter : waiters) {
            waiter.start();
            // Spins until each waiter is parked. This ensures the notifyAll below reaches threads
            // that are already waiting.
            while (waiter.getState() != Thread.State.WAITING && waiter.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(5);
            }
        }
        // notifyAll needs the object's monitor; it wakes the waiters before the command has
        // completed.
        synchronized (result) {
            result.notifyAll();
        }
        Thread.sleep(100);
        // An empty list after 100 ms shows that neither waiter returned on the early wakeup.
        assertEquals(List.of(), waited);
        // Advancing the main looper by 500 ms is what lets the command's timeout take effect here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Thread waiter : waiters) {
            waiter.join(2000);
        }
        assertEquals(2, waited.size());
        for (Object response : waited) {
            assertTrue(((DmccResponse) response).getError() instanceof TimeoutException);
        }
        // Once timed out, get returns the same timeout response at once.
        assertTrue(result.get(100).getError() instanceof TimeoutException);
        // The completion callback ran only once, and the timed-out command is no longer listed as
        // pending.
        assertEquals(1, responses.size());
        assertTrue(system.getPendingCommands().isEmpty());

        system.enableHeartbeat(1000);
        // With a 1000 ms interval and 2.5 seconds of looper time, exactly one missed heartbeat
        // must be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(List.of("connected", "heartbeat missed"), events);
        reader.close();
        // Closing the reader under a live connection gives the connection error as the third
        // event.
        assertEquals("error Failed to read from the reader", await(3).get(2));
    }

    @Test
    public void parseBytesStopsAtTheEndOfAHeader() {
        // A spy, so the number of parseByte calls can be counted.
        DmccParser parser = spy(new DmccParser(null));
        byte[] header = "||0::7[0]OK\r\n".getBytes();
        // binary data follows the header in the same chunk: it is left for the caller
        byte[] chunk = Arrays.copyOf(header, header.length + 4);
        assertEquals(DmccParser.DmccParserState.FOOTER_LF, parser.parseBytes(chunk));
        // parseByte runs exactly header.length times, so the four trailing bytes are left unread.
        verify(parser, times(header.length)).parseByte(anyByte());
        assertEquals("OK", parser.getLastDmccMessage().getPayLoad());
    }

    private static Object call(Callable<Object> call) {
        try {
            return call.call();
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void usbDeviceAndAccessoryEachConnectAndRead() throws Exception {
        // Plugging the reader into the shadowed USB manager lets the USB device and the accessory
        // both reach it.
        ShadowReaderUsbManager.plugIn(reader);
        DataManSystem device = listen(DataManSystem.createDataManSystemOverUsb(RuntimeEnvironment.getApplication(), readerDevice(0x8060)));
        assertTrue(device.connect("admin", "secret"));
        assertTrue(reader.scan("from device"));
        assertEquals("1 from device", await(2).get(1));
        device.disconnect();
        // Waits for the device's disconnected event before the accessory connects, so the event
        // order below stays fixed.
        await(3);

        UsbAccessory accessory = new UsbAccessory("Solvilio", "DM8600", "reader", "1", null, "S1");
        DataManSystem usbAccessory = listen(DataManSystem.createDataManSystemOverUsbAccessory(RuntimeEnvironment.getApplication(), accessory));
        assertTrue(usbAccessory.connect("admin", "secret"));
        assertTrue(reader.scan("from accessory"));
        // The accessory's read string is expected with id 2, after the device's 1.
        assertEquals(List.of("connected", "1 from device", "disconnected", "connected", "2 from accessory"), await(5));
        usbAccessory.disconnect();
        assertEquals("disconnected", await(6).get(5));

        // the link drops: a write to the USB device fails, and is not taken for sent
        UsbConnector connector = new UsbConnector(RuntimeEnvironment.getApplication(), readerDevice(0x8060));
        // A UsbConnector is used directly here, so write()'s own boolean result can be checked.
        connector.connect("admin", "secret", 2000);
        reader.close();
        byte[] command = "||:1;1>GET DATA.RESULT-TYPE\r\n".getBytes();
        boolean written = true;
        // Retries the write every 20 ms, up to 100 times, until one returns false.
        for (int i = 0; i < 100 && written; i++, Thread.sleep(20)) {
            written = connector.write(command, 0, command.length);
        }
        assertFalse(written);
    }
}
