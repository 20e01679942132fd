package com.solvilio.dataman.sdk;

/**
 * Receives the SDK's log messages and the bytes that a connector reads and writes.
 */
public interface Logger {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Tags the traffic of one connection; each call gives a new id. */
    int getNextUniqueSessionId();

    void log(String method, String message);

    void log(String method, String message, Exception ex);

    /** Logs length bytes of buffer from offset, read (in) or written on session id. */
    void logTraffic(int id, boolean in, byte[] buffer, int offset, int length);
}
