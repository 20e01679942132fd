/*
 * Stand-in for the decoded data of a Bluetooth barcode scanner's SDK (ScanAPI), which no reachable
 * registry serves: the text of one barcode that a scanner read.
 */
package com.SocketMobile.ScanAPI;

public interface ISktScanDecodedData {
    char[] getData();
}
