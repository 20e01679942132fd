/*
 * Bridges barcode scan broadcasts to one JavaScript callback. "start" keeps the caller's callback
 * open, registers a broadcast receiver for PROCESS_SCAN_ACTION and broadcasts a request to switch
 * to the DATAWEDGE_PROFILE_NAME profile. Each received broadcast is turned into a text object by
 * encodeScanResult and pushed through sendUpdate with the callback kept alive. "stop", onReset and
 * onDestroy all unregister the receiver, and stop and onReset also drop the stored callback, which
 * is what lets a later start succeed. The receiver and callbackContext fields are the state these
 * steps share.
 */
package com.garnoro.plugin.datawedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scanner extends CordovaPlugin {

  public static final String LOG_TAG = "DataWedge";

  public static final String SCAN_RES_DATA_STRING_P = "com.motorolasolutions.emdk.datawedge.data_string";
  public static final String DATAWEDGE_PROFILE_KEY = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PROFILENAME";
  public static final String SWITCH_PROFILE = "com.motorolasolutions.emdk.datawedge.api.ACTION_SWITCHTOPROFILE";
  public static final String DATAWEDGE_PROFILE_NAME = "MarathonMobile";
  public static final String PROCESS_SCAN_ACTION = "com.garnoro.mobile.action.PROCESS_SCAN";
  public static final String MARATHON_MOBILE_CATEGORY = "com.garnoro.mobile.category.DEFAULT";

  /**
   * Non-null only while registered; it is reset to null only after a successful unregister, and
   * registerListener registers nothing while it is set.
   */
  private BroadcastReceiver receiver = null;
  /**
   * The open callback from the last successful start; while it is non-null further start calls
   * fail, and while it is null sendUpdate does nothing.
   */
  private CallbackContext callbackContext = null;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

    // Returning false tells Cordova the action is unknown; both handled branches leave it true,
    // including the already-running error.
    boolean callBackFound = true;

    if (action.equals("start")) {
      if (this.callbackContext != null) {
        callbackContext.error("DataWedge listener already running.");
      } else {
        this.callbackContext = callbackContext;
        registerListener();
        requestSwitchToMarathonProfile();
        // NO_RESULT with keepCallback answers the start call without closing it, so later scan
        // results can still go through the same callback.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
      }
    } else if (action.equals("stop")) {
      removeListener();
      // One last OK with an empty object and keepCallback false closes the start callback; it must
      // run before the field is cleared, because sendUpdate ignores a null callback.
      sendUpdate(new JSONObject(), false);
      this.callbackContext = null;
      // Success goes to the stop call's own callback, not to the stored start callback.
      callbackContext.success();
    } else {
      callBackFound = false;
    }

    return callBackFound;
  }

  private void registerListener() {
    Log.i(Scanner.LOG_TAG, "Registering DataWedge Listener");
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(PROCESS_SCAN_ACTION);

    // Android matches a broadcast against this filter only if every category the broadcast carries
    // is in the filter's set.
    intentFilter.addCategory(MARATHON_MOBILE_CATEGORY);

    // At most one receiver is registered; when one already exists, the filter built above is
    // discarded.
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          processScan(intent);
        }
      };
      cordova.getActivity().registerReceiver(receiver, intentFilter);
    }
  }

  private void requestSwitchToMarathonProfile() {
    Log.i(Scanner.LOG_TAG, "Requesting profile switch");
    Intent switchProfiles = new Intent();
    switchProfiles.setAction(SWITCH_PROFILE);
    switchProfiles.putExtra(DATAWEDGE_PROFILE_KEY, DATAWEDGE_PROFILE_NAME);
    // Nothing here listens for a reply to the switch request.
    cordova.getActivity().sendBroadcast(switchProfiles);
  }

  @Override
  public void onDestroy() {
    removeListener();
  }

  @Override
  public void onReset() {
    removeListener();
    // Unlike onDestroy, onReset also forgets the callback, so a fresh start is accepted after the
    // WebView is reset.
    this.callbackContext = null;
  }

  private void removeListener() {
    Log.i(LOG_TAG, "Removing DataWedge Listener");
    if (receiver != null) {
      try {
        cordova.getActivity().unregisterReceiver(receiver);
        // Cleared only after unregisterReceiver returns; if that call throws, the exception is
        // logged and the field keeps the old receiver.
        receiver = null;
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error unregistering receiver: " + e.getMessage(), e);
      }
    }
  }

  private JSONObject encodeScanResult(Intent intent) {
    JSONObject obj = new JSONObject();
    try {
      // A missing extra gives null, and org.json's put with a null value removes the key, so the
      // result is then an empty object.
      String text = intent.getStringExtra(SCAN_RES_DATA_STRING_P);
      obj.put("text", text);
      Log.i(LOG_TAG, "Scanned text received: " + text);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Failed to retrieve the scanned text: " + e.getMessage(), e);
    }
    return obj;
  }

  private void processScan(Intent scanIntent) {
    sendUpdate(encodeScanResult(scanIntent), true);
  }

  /**
   * Scan results always pass keepCallback true; only stop passes false.
   */
  private void sendUpdate(JSONObject info, boolean keepCallback) {
    if (callbackContext != null) {
      PluginResult result = new PluginResult(PluginResult.Status.OK, info);
      result.setKeepCallback(keepCallback);
      callbackContext.sendPluginResult(result);
    }
  }
}
