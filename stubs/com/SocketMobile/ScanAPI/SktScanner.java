/*
 * Stand-in for a Bluetooth barcode scanner paired with the phone (no device here): a test or run
 * attaches one, hands it barcodes to decode and detaches it. A scanner talks to one host at a time:
 * the ScanAPI opened last; when that one closes it goes back to the newest one still open.
 */
package com.SocketMobile.ScanAPI;

import java.util.ArrayList;
import java.util.List;

public final class SktScanner {
    private static final List<SktScanApi> openApis = new ArrayList<>();
    private static final List<SktScanner> attached = new ArrayList<>();
    private static int count;

    final String name;
    private final String address;
    private SktScanApi api;

    private SktScanner(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** A scanner named name comes in range; it connects to the newest open ScanAPI. */
    public static synchronized SktScanner attach(String name) {
        SktScanner scanner = new SktScanner(name, String.format("00:06:66:00:00:%02X", ++count));
        attached.add(scanner);
        scanner.connect(newest());
        return scanner;
    }

    /** The scanner reads a barcode; false when no ScanAPI is there to take it. */
    public boolean decode(String barcode) {
        synchronized (SktScanner.class) {
            if (api == null) {
                return false;
            }
            api.post(new SktScanApi.ScanObject(ISktScanObject.kMsgIdDecodedData, SktScanErrors.ESKT_NOERROR, address, barcode));
            return true;
        }
    }

    /** The scanner goes out of range. */
    public void detach() {
        synchronized (SktScanner.class) {
            attached.remove(this);
            connect(null);
        }
    }

    private void connect(SktScanApi to) {
        if (api == to) {
            return;
        }
        if (api != null) {
            api.post(new SktScanApi.ScanObject(ISktScanObject.kMsgIdDeviceRemoval, SktScanErrors.ESKT_NOERROR, address, null));
        }
        api = to;
        if (api != null) {
            api.post(new SktScanApi.ScanObject(ISktScanObject.kMsgIdDeviceArrival, SktScanErrors.ESKT_NOERROR, address, null));
        }
    }

    private static SktScanApi newest() {
        return openApis.isEmpty() ? null : openApis.get(openApis.size() - 1);
    }

    static void opened(SktScanApi api) {
        openApis.add(api);
        for (SktScanner scanner : attached) {
            scanner.connect(api);
        }
    }

    static void closed(SktScanApi api) {
        openApis.remove(api);
        for (SktScanner scanner : attached) {
            if (scanner.api == api) {
                scanner.api = null;
                scanner.connect(newest());
            }
        }
    }

    static SktScanner connectedTo(SktScanApi api, String address) {
        for (SktScanner scanner : attached) {
            if (scanner.api == api && scanner.address.equals(address)) {
                return scanner;
            }
        }
        return null;
    }
}
