/*
 * Runs the SocketScanner plugin in a CordovaHost against an SktScanner test device. Scans must
 * reach the started listener as kept callback results, and a second start is refused. Bluetooth
 * turning off and then on must close and reopen ScanAPI without losing or doubling scans. After a
 * plugin reset, a fresh start must listen again. How many times ScanAPI has been opened is counted
 * from "ScanAPI initialized" log lines under the tag Skt.
 */
package com.garnoro.plugin.socketmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.SocketMobile.ScanAPI.SktScanner;
import com.garnoro.plugin.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocketScannerTest {

    /** Waits until the handlers have opened ScanAPI count times: a scanner then talks to the newest. */
    private static void awaitOpened(int count) throws InterruptedException {
        // Polls every 20 ms for up to five seconds. The assertion after the loop reports the
        // actual count if the wait timed out.
        long end = System.currentTimeMillis() + 5000;
        while (opened() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, opened());
    }

    private static long opened() {
        return ShadowLog.getLogsForTag("Skt").stream().filter(log -> log.msg.equals("ScanAPI initialized")).count();
    }

    private static void bluetooth(CordovaHost host, int state) {
        // Broadcasts a Bluetooth state change with the new state. Idling the main looper lets the
        // plugin's receiver run before the method returns.
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(PluginResult result) throws Exception {
        // Every scan result must keep the callback open so that later scans can use it.
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage()).getString("text");
    }

    @Test
    public void scansReachTheListenerAcrossABluetoothRestart() throws Exception {
        CordovaHost host = new CordovaHost();
        // Loading the plugin opens ScanAPI once before any start call.
        awaitOpened(1); // from plugin load
        String listener = host.exec("SocketScanner", "start", "[]");
        SktScanner scanner = SktScanner.attach("Scanner 1");
        try {
            // decode's boolean is read as whether some listener took the scan; the loop below
            // relies on that.
            assertTrue(scanner.decode("4006381333931"));
            assertTrue(scanner.decode("ABC-123"));
            // Waits until the listener has two results or five seconds have passed.
            List<PluginResult> results = host.await(listener, 2, 5000);
            assertEquals(2, results.size());
            assertEquals("4006381333931", text(results.get(0)));
            assertEquals("ABC-123", text(results.get(1)));

            String second = host.exec("SocketScanner", "start", "[]");
            PluginResult refused = host.results(second).get(0);
            assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
            assertEquals("\"SocketScan listener is already running\"", refused.getMessage());

            bluetooth(host, BluetoothAdapter.STATE_TURNING_OFF);
            // the handler closes its ScanAPI: a scan then reaches no one
            boolean taken = true;
            // Tries a scan every 20 ms, up to 250 times, until one is not taken.
            for (int i = 0; i < 250 && taken; i++, Thread.sleep(20)) {
                taken = scanner.decode("while off");
            }
            assertFalse(taken);
            bluetooth(host, BluetoothAdapter.STATE_ON);
            // A count of 2 shows that ScanAPI was opened again after Bluetooth came back on.
            awaitOpened(2);
            assertTrue(scanner.decode("after restart"));
            host.await(listener, 3, 5000);
            Thread.sleep(300); // a scan that also went through the stopped handler would come by now
            results = host.results(listener);
            // Three results mean the scan made while off never arrived and the one after the
            // restart arrived only once.
            assertEquals(3, results.size());
            assertEquals("after restart", text(results.get(2)));

            // a page reload resets the plugin: the new page starts listening again
            host.pluginManager.onReset();
            // The reset clears the running listener, so this start is accepted and gets its own
            // callback.
            String reloaded = host.exec("SocketScanner", "start", "[]");
            assertTrue(scanner.decode("after reload"));
            assertEquals("after reload", text(host.await(reloaded, 1, 5000).get(0)));
        } finally {
            scanner.detach();
        }
    }
}
