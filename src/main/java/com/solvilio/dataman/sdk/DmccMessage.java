/*
 * Holds the fields of one parsed DMCC message as plain mutable state, filled through the setters,
 * while DmccResponse's message constructor copies the status code and payload back out.
 */
package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;

/** One DMCC message as DmccParser reads it: header fields, payload and binary data. */
class DmccMessage {
    private DmccMessageType mType;
    private DmccMessageStatusCodeRequestType mStatusCodeRequestType;
    // -1: the header carried no id
    private int mCommandId = -1;
    /**
     * Starts at -1 like the command id, so a message whose header gave no response id reads back
     * -1.
     */
    private int mResponseId = -1;
    private int mResponseStatusCode;
    /**
     * Starts empty, not null, so a message given no payload text hands DmccResponse an empty
     * string.
     */
    private String mPayLoad = "";
    /**
     * Null until setBinaryData runs; getBinaryData returns the very stream that was set, so the
     * caller and this message share it.
     */
    private ByteArrayOutputStream mBinaryData;

    DmccMessageType getType() {
        return mType;
    }

    void setType(DmccMessageType type) {
        mType = type;
    }

    void setStatusCodeRequestType(DmccMessageStatusCodeRequestType type) {
        mStatusCodeRequestType = type;
    }

    void setCommandId(int id) {
        mCommandId = id;
    }

    int getResponseId() {
        return mResponseId;
    }

    void setResponseId(int id) {
        mResponseId = id;
    }

    int getResponseStatusCode() {
        return mResponseStatusCode;
    }

    void setResponseStatusCode(int code) {
        mResponseStatusCode = code;
    }

    String getPayLoad() {
        return mPayLoad;
    }

    void setPayLoad(String payLoad) {
        mPayLoad = payLoad;
    }

    ByteArrayOutputStream getBinaryData() {
        return mBinaryData;
    }

    void setBinaryData(ByteArrayOutputStream binaryData) {
        mBinaryData = binaryData;
    }
}
