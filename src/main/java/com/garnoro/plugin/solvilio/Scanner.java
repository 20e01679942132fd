/*
 * Bridges a USB-attached DataMan reader to JavaScript through Cordova. The registerCallback action
 * stores one long-lived callback, and every later status or scan reaches the page through it as a
 * JSON object whose eventType is connected, scan or disconnected. The connect action finds a
 * device or accessory. It then either builds the DataManSystem at once or asks the user for USB
 * permission and builds it when usbPermissionReceiver hears the answer. The receiver object
 * doubles as the lock guarding dataManSystem across connect, disconnect and the permission
 * broadcast.
 */
package com.garnoro.plugin.solvilio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.dataman.sdk.discovery.UsbDiscoverer;

import java.util.EnumSet;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class Scanner extends CordovaPlugin implements DataManSystem.OnConnectedListener,
                                                            DataManSystem.OnDisconnectedListener,
                                                            DataManSystem.OnReadStringArrivedListener,
                                                            DataManSystem.OnConnectionErrorListener,
                                                            DataManSystem.OnHeartbeatResponseMissedListener{

    private static final String ACTION_USB_PERMISSION = "com.solvilio.dataman.sdk.sample.USB_PERMISSION";
    public static final String LOG_TAG = "Solvilio";
    private DataManSystem dataManSystem;
    /**
     * Logging is enabled from the start, so SDK messages and traffic go to logcat under LOG_TAG.
     */
    private CatLogger logger = new CatLogger(LOG_TAG, true);
    /**
     * Set only by registerCallback and cleared by onReset; while it is null, every event is
     * dropped.
     */
    private CallbackContext callbackContext;
    private static final int HEARTBEAT_INTERVAL = 10000;

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action           The action to execute.
     * @param args             JSONArray of arguments for the plugin.
     * @param callbackContext  The callback id used when calling back into JavaScript.
     * @return                 True if the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {
        Boolean didExecute = true;

        if (action.equals("registerCallback")) {
            // A second registration is refused until onReset clears the stored callback.
            if (this.callbackContext != null) {
                callbackContext.error("Solvilio listener already registered.");
            } else {
                this.callbackContext = callbackContext;

                PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                // Keeping the callback open lets sendEvent reuse it for any number of later
                // events.
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }
        } else if (action.equals("connect")) {
            connect();

            // Connect and disconnect answer with no result; their outcome arrives later as events
            // on the registered callback.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            callbackContext.sendPluginResult(r);
        } else if (action.equals("disconnect")) {
            disconnect();

            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            callbackContext.sendPluginResult(r);
        } else {
          // Returning false makes Cordova report the action as invalid to the caller.
          didExecute = false;
        }

        return didExecute;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    @Override
    public void onReset() {
        // Clearing the callback after disconnecting lets the reloaded page register again.
        disconnect();
        this.callbackContext = null;
        super.onReset();
    }

    private void disconnect() {
        Log.i(LOG_TAG, "Stopping...");

        try {
            Activity activity = this.cordova.getActivity();
            activity.unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            // The receiver might not be registered, ignore.
        }

        // This is the same lock the receiver takes in onReceive, so disconnecting cannot
        // interleave with building a new system.
        synchronized (usbPermissionReceiver) {
            if (dataManSystem != null) {
                dataManSystem.disconnect();
            }
        }
    }

    private void connect() {
        Activity activity = this.cordova.getActivity();

        Log.i(LOG_TAG, "Starting...");

        // The explicit package keeps the broadcast inside this app, and the mutable flag lets the
        // system add the permission result and device extras to it.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName()), PendingIntent.FLAG_MUTABLE);
        // Registered before any permission request so the answer cannot be missed; disconnect
        // undoes it.
        activity.registerReceiver(this.usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));

        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = UsbDiscoverer.getDataManDevices(activity);
        UsbAccessory[] accessories = UsbDiscoverer.getDataManAccessories(activity);

        Log.i(LOG_TAG, "Enumerated usbDevices: " + usbDevices.size() + " accessories: " + accessories.length);
        // Plain USB devices are tried before accessories.
        if (usbDevices.size() > 0) {
            // HashMap order is unspecified, so with several readers attached, any one of them may
            // be chosen.
            final UsbDevice usbDevice = usbDevices.values().iterator().next();
            synchronized (usbPermissionReceiver) {
                Log.i(LOG_TAG, "Connecting to USB Device...");
                if (usbManager.hasPermission(usbDevice)) {
                    setupDataManSystem(DataManSystem.createDataManSystemOverUsb(activity, usbDevice));
                } else {
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
        } else if (accessories.length > 0) {
            final UsbAccessory accessory = accessories[0];
            synchronized (usbPermissionReceiver) {
                Log.i(LOG_TAG, "Connecting to USB Accessory...");
                if (usbManager.hasPermission(accessory)) {
                    setupDataManSystem(DataManSystem.createDataManSystemOverUsbAccessory(activity, accessory));
                } else {
                    usbManager.requestPermission(accessory, permissionIntent);
                }
            }
        } else {
            // With nothing attached, the page gets a disconnected event carrying this message
            // rather than a connected one.
            sendDisconnected("No Solvilio accessory found");
        }
    }

    private void setupDataManSystem(DataManSystem dms) {
        try
        {
            // Any earlier system is disconnected first, so only one connection is held at a time.
            if (dataManSystem != null) {
                dataManSystem.disconnect();
            }
            dataManSystem = dms;
            dataManSystem.setLogger(logger);
            dataManSystem.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.XML_STATISTICS, ResultType.IMAGE,ResultType.IMAGE_GRAPHICS));
            // Each listener points back at this plugin, which turns the callbacks into JavaScript
            // events.
            dataManSystem.setOnConnectedListener(this);
            dataManSystem.setOnDisconnectedListener(this);
            dataManSystem.setOnReadStringArrivedListener(this);
            dataManSystem.setOnConnectionErrorListener(this);
            dataManSystem.setOnHeartbeatResponseMissedListener(this);
            dataManSystem.enableHeartbeat(HEARTBEAT_INTERVAL); // Heartbeat cycle every 10 seconds
            // A false return is reported straight away as a disconnected event.
            if (!dataManSystem.connect()) {
                sendDisconnected("Connect to solvilio failed");
            }
        } catch (Exception e) {
            // Any failure while creating or configuring the system becomes a disconnected event
            // whose error is the exception's string form.
            Log.w(LOG_TAG, "Error creating instance", e);
            sendDisconnected(String.valueOf(e));
        }
    }

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Here this is the receiver itself, the same object connect and disconnect lock on.
            synchronized (this) {
                // A missing extra counts as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                    /* Retrieve extra's from Intent: */

                    final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    final UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    /* If intent extra has the usb device, connect to usb device: */
                    if (usbDevice != null) {
                        // The device is checked before the accessory, matching the order connect
                        // uses.
                        setupDataManSystem(DataManSystem.createDataManSystemOverUsb(Scanner.this.cordova.getActivity(), usbDevice));
                    }
                    /* If intent extra has the usb accessory, connect to usb accessory: */
                    else if (accessory != null) {
                        setupDataManSystem(DataManSystem.createDataManSystemOverUsbAccessory(Scanner.this.cordova.getActivity(), accessory));
                    }
                } else {
                    // Denial ends the attempt with a disconnected event; connect must be called
                    // again to ask anew.
                    sendDisconnected("USB permission not granted by the user.");
                }
            }
        }
    };

    @Override
    public void onConnected(DataManSystem dataManSystem) {
        Log.i(LOG_TAG, "Sending connected");

        try
        {
            JSONObject obj = new JSONObject();
            obj.put("eventType", "connected");

            sendEvent(obj);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Failed to send connected event", e);
        }
    }

    @Override
    public void onConnectionError(DataManSystem dataManSystem, Exception e) {
        Log.w(LOG_TAG, "Connection Error", e);
        // The exception message, or the exception itself when it has none, becomes the error field.
        sendDisconnected(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    @Override
    public void onDisconnected(DataManSystem dataManSystem) {
        // A null error marks an ordinary disconnect rather than a failure.
        sendDisconnected(null);
    }

    @Override
    public void onHeartbeatResponseMissed(DataManSystem dataManSystem) {
        // Only logged; no event reaches the page.
        Log.i(LOG_TAG, "Heartbeat Response Missed");
    }

    @Override
    public void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString) {
        Log.i(LOG_TAG, "String read [" + readString + "]");
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("eventType", "scan");
            // For example, a read of ABC123 reaches the page as
            // {"eventType":"scan","text":"ABC123"}.
            obj.put("text", readString);

            sendEvent(obj);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Failed to send text", e);
        }
    }

    private void sendDisconnected(String error) {
        Log.i(LOG_TAG, "Sending disconnected with error: " + error);

        try
        {
            JSONObject obj = new JSONObject();
            obj.put("eventType", "disconnected");
            // org.json removes a key put with a null value, so an ordinary disconnect arrives as
            // {"eventType":"disconnected"} with no error field.
            obj.put("error", error);
            sendEvent(obj);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Failed to send disconnected event", e);
        }
    }

    private void sendEvent(JSONObject info) {
        // Events sent before registerCallback or after onReset are silently discarded.
        if (this.callbackContext != null)
        {
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            result.setKeepCallback(true);
            this.callbackContext.sendPluginResult(result);
        }
    }

}
