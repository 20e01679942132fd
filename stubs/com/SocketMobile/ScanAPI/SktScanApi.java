/*
 * Stand-in for the ScanAPI of a Bluetooth barcode scanner's SDK, which no reachable registry
 * serves: what an opened API hears from its scanners (SktScanner) waits in a queue of scan objects.
 */
package com.SocketMobile.ScanAPI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class SktScanApi implements ISktScanApi {
    private final BlockingQueue<ISktScanObject> objects = new LinkedBlockingQueue<>();
    private volatile boolean open;

    @Override
    public long Open(String name) {
        synchronized (SktScanner.class) {
            if (open) {
                return SktScanErrors.ESKT_ALREADYOPEN;
            }
            open = true;
            SktScanner.opened(this);
        }
        return SktScanErrors.ESKT_NOERROR;
    }

    @Override
    public long WaitForScanObject(ISktScanObject[] scanObject, long timeoutMs) {
        if (!open) {
            return SktScanErrors.ESKT_NOTOPEN;
        }
        try {
            scanObject[0] = objects.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scanObject[0] = null;
        }
        return scanObject[0] == null ? SktScanErrors.ESKT_WAITTIMEOUT : SktScanErrors.ESKT_NOERROR;
    }

    @Override
    public long GetName(String device) {
        synchronized (SktScanner.class) {
            if (!open) {
                return SktScanErrors.ESKT_NOTOPEN;
            }
            SktScanner scanner = SktScanner.connectedTo(this, device);
            post(scanner == null
                    ? new ScanObject(ISktScanObject.kMsgIdGetComplete, SktScanErrors.ESKT_INVALIDHANDLE, device, null)
                    : new ScanObject(ISktScanObject.kMsgIdGetComplete, SktScanErrors.ESKT_NOERROR, device, scanner.name));
        }
        return SktScanErrors.ESKT_NOERROR;
    }

    @Override
    public long Abort() {
        if (!open) {
            return SktScanErrors.ESKT_NOTOPEN;
        }
        post(new ScanObject(ISktScanObject.kMsgIdTerminate, SktScanErrors.ESKT_NOERROR, null, null));
        return SktScanErrors.ESKT_NOERROR;
    }

    @Override
    public long Close() {
        synchronized (SktScanner.class) {
            if (!open) {
                return SktScanErrors.ESKT_NOTOPEN;
            }
            open = false;
            SktScanner.closed(this);
            objects.clear();
        }
        return SktScanErrors.ESKT_NOERROR;
    }

    void post(ISktScanObject scanObject) {
        objects.add(scanObject);
    }

    /** One scan object; a decoded data object is its own ISktScanDecodedData. */
    static class ScanObject implements ISktScanObject, ISktScanDecodedData {
        private final int msgId;
        private final long result;
        private final String device;
        private final String value;

        ScanObject(int msgId, long result, String device, String value) {
            this.msgId = msgId;
            this.result = result;
            this.device = device;
            this.value = value;
        }

        @Override
        public int getMsgId() {
            return msgId;
        }

        @Override
        public long getResult() {
            return result;
        }

        @Override
        public String getDevice() {
            return device;
        }

        @Override
        public ISktScanDecodedData getDecodedData() {
            return msgId == kMsgIdDecodedData ? this : null;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public char[] getData() {
            return value.toCharArray();
        }
    }
}
