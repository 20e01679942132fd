/*
 * Opens the ScanAPI on its own thread so the caller is not blocked, then hands the Open result
 * code to the callback.
 */
package com.garnoro.plugin.socketmobile;

import com.SocketMobile.ScanAPI.ISktScanApi;

public class ScanAPIInitialization extends Thread // execute ScanAPI function in a background thread
{
    public interface ICallback
    {
        void completed(long res);
    }

    private ICallback _callback = null;
    private ISktScanApi _scanAPI = null;

    public ScanAPIInitialization(ISktScanApi scanApi, ICallback callback)
    {
        this._scanAPI = scanApi;
        this._callback = callback;
    }

    public void run()
    {
        long res = this._scanAPI.Open(null);

        // The callback runs on this worker thread and gets the raw result code, whether it is
        // success or not.
        _callback.completed(res);
    }
}
