/*
 * Stand-in for the scan object of a Bluetooth barcode scanner's SDK (ScanAPI), which no reachable
 * registry serves: one event of an opened ScanAPI, as ISktScanApi.WaitForScanObject hands it out.
 */
package com.SocketMobile.ScanAPI;

public interface ISktScanObject {
    int kMsgIdDeviceArrival = 1;
    int kMsgIdDeviceRemoval = 2;
    int kMsgIdDecodedData = 3;
    int kMsgIdGetComplete = 4;
    int kMsgIdTerminate = 5;

    int getMsgId();

    long getResult();

    /** The scanner the object is about (its Bluetooth address); null for kMsgIdTerminate. */
    String getDevice();

    /** kMsgIdDecodedData: the barcode read. */
    ISktScanDecodedData getDecodedData();

    /** kMsgIdGetComplete: the value asked for. */
    String getValue();
}
