/*
 * Stand-in for the factory of a Bluetooth barcode scanner's SDK (ScanAPI), which no reachable
 * registry serves: makes the ScanAPI instances.
 */
package com.SocketMobile.ScanAPI;

public final class SktScanApiFactory {
    private SktScanApiFactory() {
    }

    public static ISktScanApi createScanApi() {
        return new SktScanApi();
    }
}
