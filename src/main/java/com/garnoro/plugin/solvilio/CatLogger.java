/*
 * Adapts the SDK Logger interface to Android logcat under one tag. Each message is printed only
 * while the logger is enabled, and setEnabled can switch that at runtime.
 */
package com.garnoro.plugin.solvilio;

import android.util.Log;

import com.solvilio.dataman.sdk.Logger;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class CatLogger implements Logger {

    private boolean mEnabled = false;
    private String mTag;
    /**
     * Static, so session ids are unique across every CatLogger instance in the process.
     */
    private static AtomicInteger mSessionId = new AtomicInteger(0);

    public CatLogger(String tag, boolean enable) {
        mTag = tag;
        mEnabled = enable;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public int getNextUniqueSessionId() {
        // Increments before returning, so the first id handed out is 1.
        return mSessionId.incrementAndGet();
    }

    @Override
    public void log(String method, String message) {
        if (mEnabled) Log.i(mTag, "[" + method + "] " + message);
    }

    @Override
    public void log(String method, String message, Exception ex) {
        if (mEnabled) Log.i(mTag, "[" + method + "] " + message, ex);
    }

    @Override
    public void logTraffic(int id, boolean in, byte[] buffer, int offset,
                           int length) {
        if (mEnabled) {
            Log.i(mTag, "--------------------------------------------------------------");
            Log.i(mTag, length + " bytes were " + (in ? "read" : "written") + ":" + "\r\n");

            try {
                // Copies only the requested window. If offset+length runs past the buffer, the
                // copy is zero-padded. A bad offset or a negative length throws, the exception is
                // swallowed, and only the header lines are logged.
                byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
                Log.i(mTag, new String(data, "US-ASCII"));
            } catch (Exception e) {
            }
        }
    }
}
