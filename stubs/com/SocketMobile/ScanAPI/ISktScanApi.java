/*
 * Stand-in for the ScanAPI of a Bluetooth barcode scanner's SDK, which no reachable registry
 * serves: only the calls the socketmobile plugin makes. An opened ScanAPI takes the scanners
 * attached through SktScanner and hands out what happens to them as scan objects.
 */
package com.SocketMobile.ScanAPI;

public interface ISktScanApi {
    /** Opens the API; the attached scanners connect to it. The stand-in has one ScanAPI, so name is not used (null). */
    long Open(String name);

    /** Waits up to timeoutMs for the next scan object and puts it in scanObject[0]; ESKT_WAITTIMEOUT when none came. */
    long WaitForScanObject(ISktScanObject[] scanObject, long timeoutMs);

    /** Asks a scanner for its name; the answer comes as a kMsgIdGetComplete scan object. */
    long GetName(String device);

    /** Ends the API: a kMsgIdTerminate scan object follows, after which the owner closes it. */
    long Abort();

    /** Closes the API; its scanners leave it. */
    long Close();
}
