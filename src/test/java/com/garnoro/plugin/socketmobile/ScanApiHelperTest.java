/*
 * Checks the order and content of ScanApiHelper's notifications against SktScanner test devices.
 * Open gives init with result 0. Attaching a scanner gives a single arrival carrying a DeviceInfo,
 * and a decode gives data for that same DeviceInfo. Detach gives removal with the scanner's name,
 * and close gives terminated with nothing after it. Each notification is queued as an array in a
 * blocking queue and taken with a time limit, so the test can wait for ones that arrive later.
 */
package com.garnoro.plugin.socketmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.SocketMobile.ScanAPI.ISktScanDecodedData;
import com.SocketMobile.ScanAPI.SktScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanApiHelperTest {

    /**
     * Each entry is the callback's tag followed by its arguments.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    private Object[] next() throws InterruptedException {
        // Waits up to five seconds; a missing notification then fails the test through
        // assertNotNull.
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    @Test
    public void oneDeviceInfoFollowsAScannerAndCloseReportsTermination() throws Exception {
        ScanApiHelper helper = new ScanApiHelper();
        helper.setNotification(new ScanApiHelper.ScanApiHelperNotification() {
            public void onDeviceArrival(long result, DeviceInfo dev) { events.add(new Object[] {"arrival", result, dev}); }
            public void onDeviceRemoval(DeviceInfo dev) { events.add(new Object[] {"removal", dev, dev.getName()}); }
            public void onError(long result) { events.add(new Object[] {"error", result}); }
            // The decoded bytes are turned into a String so the array comparison can match them
            // against the scanned text.
            public void onDecodedData(DeviceInfo dev, ISktScanDecodedData data) { events.add(new Object[] {"data", dev, new String(data.getData())}); }
            public void onScanApiInitializeComplete(long result) { events.add(new Object[] {"init", result}); }
            public void onScanApiTerminated() { events.add(new Object[] {"terminated"}); }
            public void onErrorRetrievingScanObject(long result) { events.add(new Object[] {"retrieving", result}); }
        });
        helper.open();
        assertArrayEquals(new Object[] {"init", 0L}, next());

        SktScanner scanner = SktScanner.attach("Scanner 7");
        Object[] arrival = next();
        assertEquals("arrival", arrival[0]);
        assertEquals(0L, arrival[1]);
        DeviceInfo device = (DeviceInfo) arrival[2];
        scanner.decode("X-1");
        // assertArrayEquals compares elements with equals, so data must carry the DeviceInfo from
        // the arrival.
        assertArrayEquals(new Object[] {"data", device, "X-1"}, next());
        scanner.detach();
        // the name that the arrival's command asked for
        assertArrayEquals(new Object[] {"removal", device, "Scanner 7"}, next());

        helper.close();
        assertArrayEquals(new Object[] {"terminated"}, next());
        // Waits 300 ms after terminated so that a late notification, such as a second arrival for
        // the scanner, would show up in the queue and fail the size check.
        Thread.sleep(300);
        assertEquals(0, events.size());
    }
}
