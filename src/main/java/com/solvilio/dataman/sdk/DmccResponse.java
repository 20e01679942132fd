package com.solvilio.dataman.sdk;

/**
 * The reader's answer to a DMCC command, or the error that ended the command (a timeout, a failed
 * write).
 */
public class DmccResponse {
    private int mStatusCode;
    private String mPayLoad;
    private Exception mError;
    private long mCommandRoundtripTime;

    DmccResponse(DmccMessage message) {
        mStatusCode = message.getResponseStatusCode();
        mPayLoad = message.getPayLoad();
    }

    DmccResponse(Exception error) {
        mError = error;
    }

    /** The status code the reader sent; 0 means success. */
    public int getStatusCode() {
        return mStatusCode;
    }

    /** The text of the response; null if the command failed. */
    public String getPayLoad() {
        return mPayLoad;
    }

    /** The error that ended the command, or null if the reader answered. */
    public Exception getError() {
        return mError;
    }

    /** Milliseconds from the command's creation to its response. */
    public long getCommandRoundtripTime() {
        return mCommandRoundtripTime;
    }

    void setCommandRoundtripTime(long milliseconds) {
        mCommandRoundtripTime = milliseconds;
    }
}
