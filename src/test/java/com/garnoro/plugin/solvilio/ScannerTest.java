/*
 * Tests the SolvilioScanner plugin through a CordovaHost, with Robolectric shadows for the USB
 * manager and the USB device connection. A DmccReader is plugged into the shadowed manager. Events
 * reach the callback given to registerCallback as JSON objects with an eventType: connected, scan
 * with its text, or disconnected with an optional error. The tests cover a permitted reader with
 * reconnect, scans and disconnect; a refused permission; nothing matching attached; and
 * re-registering after a reset.
 */
package com.garnoro.plugin.solvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garnoro.plugin.CordovaHost;
import com.solvilio.dataman.sdk.DataManSystemTest;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.List;

import standin.reader.DmccReader;
import standin.reader.ShadowReaderUsbDeviceConnection;
import standin.reader.ShadowReaderUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderUsbManager.class, ShadowReaderUsbDeviceConnection.class})
public class ScannerTest {

    // JUnit 4 makes a new test instance for each test, so each test gets its own host and USB
    // shadow.
    private final CordovaHost host = new CordovaHost();
    // The shadowed UsbManager is where devices are added, together with whether permission is
    // already granted.
    private final ShadowUsbManager usb = shadowOf(host.activity.getSystemService(UsbManager.class));

    // Registers the event callback before connecting so that the connect outcome reaches it. The
    // connect call's own callback id is not kept.
    private String connect() {
        String events = host.exec("SolvilioScanner", "registerCallback", "[]");
        host.exec("SolvilioScanner", "connect", "[]");
        return events;
    }

    @Test
    public void permittedReaderConnectsScansAndDisconnects() throws Exception {
        try (DmccReader reader = new DmccReader(0, "admin", "")) {
            ShadowReaderUsbManager.plugIn(reader);
            // Product id 0x8060, added with permission already granted.
            usb.addOrUpdateUsbDevice(DataManSystemTest.readerDevice(0x8060), true);
            String events = connect();
            String second = host.exec("SolvilioScanner", "registerCallback", "[]");
            assertEquals("\"Solvilio listener already registered.\"", host.results(second).get(0).getMessage());
            // The connected event is the second result on the events callback.
            assertEquals("{\"eventType\":\"connected\"}", host.await(events, 2, 5000).get(1).getMessage());
            // a second connect ends the first connection
            host.exec("SolvilioScanner", "connect", "[]");
            // The results at indexes 2 and 3 must be disconnected and then connected, in that
            // order.
            List<PluginResult> results = host.await(events, 4, 5000);
            assertEquals("{\"eventType\":\"disconnected\"}", results.get(2).getMessage());
            assertEquals("{\"eventType\":\"connected\"}", results.get(3).getMessage());

            assertTrue(reader.scan("4006381333931"));
            assertTrue(reader.scan("ABC-123"));
            results = host.await(events, 6, 5000);
            assertEquals("{\"eventType\":\"scan\",\"text\":\"4006381333931\"}", results.get(4).getMessage());
            assertEquals("{\"eventType\":\"scan\",\"text\":\"ABC-123\"}", results.get(5).getMessage());
            host.exec("SolvilioScanner", "disconnect", "[]");
            results = host.await(events, 7, 5000);
            assertEquals("{\"eventType\":\"disconnected\"}", results.get(6).getMessage());
            // Even a disconnected event keeps the callback, so a later connect can report on it.
            assertTrue(results.get(6).getKeepCallback());
        }
    }

    @Test
    public void refusedPermissionGivesDisconnected() throws Exception {
        UsbDevice device = DataManSystemTest.readerDevice(0x8060);
        usb.addOrUpdateUsbDevice(device, false);
        String events = connect();
        // With permission not yet granted, connect adds no event and waits for the answer to its
        // permission request.
        assertEquals(1, host.results(events).size());
        // the system answers through the request's PendingIntent, which must be mutable to take its extras
        PendingIntent request = PendingIntent.getBroadcast(host.activity, 0, new Intent("com.solvilio.dataman.sdk.sample.USB_PERMISSION")
                .setPackage(host.activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // With FLAG_NO_CREATE, getBroadcast returns only an existing PendingIntent with the same
        // action and package. This finds the one the plugin registered; if none existed, it would
        // be null and the test would fail here.
        assertTrue((shadowOf(request).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        // as the user refuses
        request.send(host.activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // The refusal becomes a disconnected event that carries the error text.
        assertEquals("{\"eventType\":\"disconnected\",\"error\":\"USB permission not granted by the user.\"}",
                host.results(events).get(1).getMessage());
    }

    @Test
    public void nothingOfSolvilioAttachedGivesDisconnected() {
        // The device has product id 0x1234 rather than 0x8060, and the accessory's manufacturer is
        // "Other". The test expects neither to be taken for a reader.
        usb.addOrUpdateUsbDevice(DataManSystemTest.readerDevice(0x1234), true);
        usb.setAttachedUsbAccessory(new UsbAccessory("Other", "M", "d", "1", null, "S2"));
        String events = connect();
        assertEquals("{\"eventType\":\"disconnected\",\"error\":\"No Solvilio accessory found\"}",
                host.results(events).get(1).getMessage());

        // a page reload resets the plugin: the new page registers its callback again
        host.pluginManager.onReset();
        // Without the reset this registerCallback would be refused as already registered.
        events = connect();
        assertEquals("{\"eventType\":\"disconnected\",\"error\":\"No Solvilio accessory found\"}",
                host.results(events).get(1).getMessage());
    }
}
