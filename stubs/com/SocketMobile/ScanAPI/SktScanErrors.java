/*
 * Stand-in for the result codes of a Bluetooth barcode scanner's SDK (ScanAPI), which no reachable
 * registry serves. Codes of 0 and above are successes, negative codes are errors.
 */
package com.SocketMobile.ScanAPI;

public final class SktScanErrors {
    public static final long ESKT_NOERROR = 0;
    public static final long ESKT_WAITTIMEOUT = 1;
    public static final long ESKT_NOTOPEN = -1;
    public static final long ESKT_ALREADYOPEN = -2;
    public static final long ESKT_INVALIDHANDLE = -3;

    private SktScanErrors() {
    }

    public static boolean SKTSUCCESS(long result) {
        return result >= 0;
    }
}
