/*
 * Cordova plugin that passes scanner data to JavaScript. At initialize it starts a
 * SocketScannerHandler and watches Bluetooth state, restarting the handler when Bluetooth comes on
 * and stopping it as Bluetooth turns off. A JavaScript "start" call registers the single listener.
 * Each scan reported through scanned is wrapped as a text object and sent with the callback kept
 * open. onDestroy stops the handler and unregisters the receiver, and onReset drops the listener.
 */
package com.garnoro.plugin.socketmobile;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketScanner extends CordovaPlugin implements SocketScannerHandler.IScanReceivedCallback {

    private static final String TAG = "Skt";

    /**
     * Listener set by the first "start" call; while it is null, scans are dropped. Only onReset
     * clears it.
     */
    CallbackContext mCallbackContext = null;

    SocketScannerHandler mHandler = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.i(TAG, "SocketScanner plugin initializing");

        // Starts the scanner at load time, before any listener exists, so sendUpdate discards
        // early scans.
        this.startAPI();

        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the activity, so onDestroy unregisters it from that same activity.
        cordova.getActivity().registerReceiver(mBluetoothReceiver, bluetoothFilter);

        Log.i(TAG, "SocketScanner plugin initialized");
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean res = true;
        if(action.equals("start")) {
            // Only one listener is allowed at a time: a second "start" gets an error, and the
            // first listener keeps receiving scans.
            if(mCallbackContext != null) {
                callbackContext.error("SocketScan listener is already running");
            } else {
                mCallbackContext = callbackContext;
            }
        } else {
            // Returning false tells Cordova the action is unknown.
            res = false;
        }

        return res;
    }

    @Override
    public void scanned(String scannedData) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("text", scannedData);
        } catch (JSONException e) {
            // On failure the object is still sent, just without the text key.
            Log.e(TAG, "Failed to encode scanned text into json");
        }
        sendUpdate(obj, true);
    }

    @Override
    public void onDestroy() {
        this.stopAPI();
        cordova.getActivity().unregisterReceiver(mBluetoothReceiver);
    }

    @Override
    public void onReset() {
        mCallbackContext = null;
    }

    private void sendUpdate(JSONObject info, boolean keepCallback) {
        if (mCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            // Keeping the callback lets one "start" call receive every later scan instead of only
            // the first.
            result.setKeepCallback(keepCallback);
            mCallbackContext.sendPluginResult(result);
        }
    }

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // A missing state extra defaults to ERROR, which matches neither case below; other
                // states such as STATE_OFF are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "Bluetooth turned on");
                        startAPI();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "Bluetooth turning off");
                        stopAPI();
                        break;
                }
            }
        }
    };

    /**
     * Each call stops the previous handler and builds a new one. It uses the application
     * context, so the handler does not hold the activity.
     */
    private void startAPI() {

        Log.i(TAG, "SocketScanner api starting");
        if (mHandler != null) {
            mHandler.stop();
        }
        mHandler = new SocketScannerHandler(this.cordova.getActivity().getApplicationContext(), this);
        mHandler.execute();
        Log.i(TAG, "SocketScanner api started");
    }

    private void stopAPI() {
        Log.i(TAG, "SocketScanner api stopping");
        mHandler.stop();
        Log.i(TAG, "SocketScanner api stopped");
    }
}
