/*
 * Checks the DataWedge plugin through CordovaHost: start switches the DataWedge profile and keeps
 * its callback open for scans, a second start is refused, stop closes the listener's callback, and
 * after a page reset a new start listens again.
 */
package com.garnoro.plugin.datawedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garnoro.plugin.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Sends the scan as a broadcast with the action, category and data extra the plugin listens
     * for; the text comes back in the result's "text" field.
     */
    private static void scan(CordovaHost host, String text) {
        Intent scan = new Intent(Scanner.PROCESS_SCAN_ACTION);
        scan.addCategory(Scanner.MARATHON_MOBILE_CATEGORY);
        scan.putExtra(Scanner.SCAN_RES_DATA_STRING_P, text);
        host.activity.sendBroadcast(scan);
    }

    @Test
    public void startDeliversScansUntilStop() throws Exception {
        CordovaHost host = new CordovaHost();
        String listener = host.exec("DataWedge", "start", "[]");

        List<Intent> sent = shadowOf(host.activity.getApplication()).getBroadcastIntents();
        // The profile switch must be the last broadcast that start sent, so it is read from the
        // end of the list.
        Intent switchProfile = sent.get(sent.size() - 1);
        assertEquals(Scanner.SWITCH_PROFILE, switchProfile.getAction());
        assertEquals("MarathonMobile", switchProfile.getStringExtra(Scanner.DATAWEDGE_PROFILE_KEY));

        scan(host, "4006381333931");
        scan(host, "ABC-123");
        List<PluginResult> results = host.results(listener);
        // Three results: the NO_RESULT that start sends to keep its callback, then one per scan,
        // in scan order.
        assertEquals(3, results.size());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        assertEquals("4006381333931", new JSONObject(results.get(1).getMessage()).getString("text"));
        assertEquals("ABC-123", new JSONObject(results.get(2).getMessage()).getString("text"));
        assertTrue(results.get(1).getKeepCallback() && results.get(2).getKeepCallback());

        String second = host.exec("DataWedge", "start", "[]");
        assertEquals("\"DataWedge listener already running.\"", host.results(second).get(0).getMessage());

        String stop = host.exec("DataWedge", "stop", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), host.results(stop).get(0).getStatus());
        results = host.results(listener);
        // Stop adds a fourth result on the listener's callback, an empty JSON object.
        assertEquals(4, results.size());
        assertEquals("{}", results.get(3).getMessage());

        scan(host, "after stop");
        // Still four: after stop, scans no longer reach the listener.
        assertEquals(4, host.results(listener).size());

        // a page reload resets the plugin while it listens: the new page starts it again
        host.exec("DataWedge", "start", "[]");
        host.pluginManager.onReset();
        // This start would be refused as already running if the reset had not cleared the
        // listening state.
        String reloaded = host.exec("DataWedge", "start", "[]");
        scan(host, "after reload");
        // Index 1, since index 0 is the NO_RESULT of the new start.
        assertEquals("after reload", new JSONObject(host.results(reloaded).get(1).getMessage()).getString("text"));
    }
}
