package com.garnoro.plugin.socketmobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.SocketMobile.ScanAPI.ISktScanDecodedData;
import com.SocketMobile.ScanAPI.SktScanApiOwnership;
import com.SocketMobile.ScanAPI.SktScanErrors;

/**
 * Sets up ScanAPI on a background thread. It registers for ScanAPI ownership, opens the API and
 * passes decoded scans to the callback as strings.
 */
public class SocketScannerHandler extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "Skt";

    public interface IScanReceivedCallback {
        public void scanned(String scannedData);
    }

    private SktScanApiOwnership mApiOwnership;
    private Context mContext;
    private Event mConsumerTerminatedEvent;

    private ScanApiHelper mScanHelper;

    private IScanReceivedCallback mCallback;

    private ScanApiHelper.ScanApiHelperNotification mHelperNotification = new ScanApiHelper.ScanApiHelperNotification() {

        @Override
        public void onDeviceArrival(long result, DeviceInfo dev) {
            Log.i(TAG, "Scanner Arrived");
        }

        @Override
        public void onDeviceRemoval(DeviceInfo dev) {
            Log.i(TAG, "Scanner Removed");
        }

        @Override
        public void onError(long result) {
            Log.e(TAG, "Error occurred");
        }

        @Override
        public void onDecodedData(DeviceInfo device, ISktScanDecodedData decodedData) {
            Log.i(TAG, "Scanned: " + String.copyValueOf(decodedData.getData()));
            // Every scan is also written to the log on the line above.
            mCallback.scanned(String.copyValueOf(decodedData.getData()));
        }

        @Override
        public void onScanApiInitializeComplete(long result) {
            // On failure the event is set so a later openScanApi does not wait out its timeout.
            // Ownership is then given back.
            if (SktScanErrors.SKTSUCCESS(result)) {
                Log.i(TAG, "ScanAPI initialized");
            }
            else {
                mConsumerTerminatedEvent.set();
                mApiOwnership.releaseOwnership();
                Log.e(TAG, "ScanAPI not initialized");
            }
        }

        @Override
        public void onScanApiTerminated() {
            // Signals that the previous ScanAPI session has ended; openScanApi waits for this
            // before opening again.
            mConsumerTerminatedEvent.set();
        }

        @Override
        public void onErrorRetrievingScanObject(long result) {
            Log.e(TAG, "Critical Error. Needs restart");
        }
    };

    private SktScanApiOwnership.Notification mOwnershipNotification = new SktScanApiOwnership.Notification() {
        @Override
        public void onScanApiOwnershipChange(Context context, boolean release) {
            // release true means ownership is being given up, so the API is closed. false means
            // ownership came back, so the API is reopened.
            if (release) {
                closeScanApi();
            }
            else {
                openScanApi();
            }
        }

        @Override
        public void onScanApiOwnershipFailed(Context context, String firstNameWithOwnership) {
            Log.e(TAG, "API Ownership not claimed");
        }
    };

    public SocketScannerHandler(Context context, IScanReceivedCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    public Void doInBackground(Void... voids) {

        // Looper.prepare throws if the thread already has a looper, so it runs only when none
        // exists.
        if( Looper.myLooper() == null )
            Looper.prepare();

        // Created signalled, so the first openScanApi does not wait.
        mConsumerTerminatedEvent = new Event(true);
        mScanHelper =  new ScanApiHelper();
        mScanHelper.setNotification(mHelperNotification);
        mApiOwnership = new SktScanApiOwnership(mOwnershipNotification, "Marathon Mobile");
        mApiOwnership.register(mContext);
        // Opens right after registering rather than waiting for an ownership notification.
        openScanApi();
        return null;
    }

    /**
     * Closes the API, gives ownership back and unregisters from ownership notifications. The null
     * check covers a stop before doInBackground has run.
     */
    public void stop() {
        if(mApiOwnership != null) {
            closeScanApi();
            mApiOwnership.unregister();
        }
    }

    private void openScanApi()
    {
        mApiOwnership.claimOwnership();
        // Waits up to 3000 ms for the previous session to report termination. On timeout the API
        // is left closed.
        if(mConsumerTerminatedEvent.waitFor(3000))
        {
            mScanHelper.removeCommands(null);
            mScanHelper.open();
        }
        else {
            Log.e(TAG, "Unable to open ScanAPI");
        }
    }

    private void closeScanApi()
    {
        mApiOwnership.releaseOwnership();
        mScanHelper.close();
    }


    /**
     * Event that can be signalled and waited on without active polling.
     */
    class Event
    {
        /** Creates the event instance.
         * @param set true to set the state to signalled. false otherwise.
         * */
        public Event(boolean set)
        {
            _set = set;
        }

        /** make the event signalled
         */
        synchronized public void set()
        {
            _set = true;
            // notify wakes a single waiter. Any other thread in waitFor sees the set state only
            // after its own wait times out.
            this.notify();
        }

        /** make the event non signalled
         */
        synchronized public void reset()
        {
            _set = false;
        }

        /** wait until the event is signalled.
         * It automatically handles spurious wakeups.
         *
         * @param timeoutInMilliseconds the maximum time to wait for.
         * @return return true when the event was signalled.
         * false when the timeout has expired without the event
         * being signalled.
         */
        synchronized public boolean waitFor(long timeoutInMilliseconds)
        {
            while( !_set )
            {
                long t1 = System.currentTimeMillis();

                // An interrupt ends waiting early. The result then reports whatever state the
                // event has at that moment.
                try {
                    this.wait(timeoutInMilliseconds);
                } catch (InterruptedException e) {
                    // we got interrupted
                    break;
                }
                if( _set ) // if the system is busy it may be possible
                    // timeoutInMillisecond elapsed and set is true.
                    break; // it interruped because the event was signalled

                // Example: with a 3000 ms timeout and an early wakeup after 1200 ms without a
                // signal, the loop waits again for the remaining 1800 ms.
                long t2 = System.currentTimeMillis();
                // we probably got a spurious wakeup
                if( t2 >= (t1 + timeoutInMilliseconds) )
                    break; // it timeout.

                // it seems that this wait did wait for less than
                // timeoutInMilliseconds. Then the previous wait
                // may have been interrupted. Let's wait again.
                timeoutInMilliseconds = t1 + timeoutInMilliseconds - t2;
            }

            // The event is not cleared here, so it stays signalled for later callers.
            return _set;
        }

        /**
         * The constructor always overwrites this default.
         */
        private boolean _set = true;
    }
}
