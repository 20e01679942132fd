package com.garnoro.plugin.sketchpad;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that opens DrawingPaneActivity to edit a diagram and returns the result to
 * JavaScript. Only one edit can be open at a time.
 */
public class SketchPad extends CordovaPlugin {
	
	// Constants
	public static final String LOG_TAG = "SketchPad";
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int DIAGRAM_REQ_CODE = 0;
	
	// Private Members
	private CallbackContext callbackContext;
	
	/**
	 * Executes the request.
	 * Override this to perform this plugin's custom commands/actions
	 * 
	 * @param action The action to execute.
	 * @param args JSONArry of arguments for the plugin.
	 * @param callbackContext The callback id used when calling back into JavaScript.
	 * @return true if the action was recognised, false otherwise.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(LOG_TAG, "Received action: " + action);
		boolean retVal = true;
		if (action.equals("edit")) {
			// A non-null stored context means an edit is still open. The second caller gets an
			// error and the first keeps its callback.
			if (this.callbackContext != null) {
				callbackContext.error("Signature activity already running.");
			} else {
				this.callbackContext = callbackContext;
				JSONObject diagram = args.getJSONObject(0);
				// The diagram and storage path reach the activity through static setters, so they
				// must be set before the activity starts.
				DrawingPaneActivity.setDiagram(diagram);
				DrawingPaneActivity.setStorageDirPath(args.getString(1));
				
				Intent intent = new Intent(this.cordova.getActivity(), DrawingPaneActivity.class);
				this.cordova.startActivityForResult(this, intent, DIAGRAM_REQ_CODE);
				
				// NO_RESULT with keepCallback holds the JavaScript callback open until
				// handleDiagramResult answers it.
				PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
			}
		} else {
			// Returning false tells Cordova the action is not handled here.
			retVal = false;
		}
		
		return retVal;
	}
    
	
	
	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional data from it.
	 * 
	 * @param requestCode The request code originally supplied to startActivityForResult(), 
	 * allowing you to identify who this result came from.
	 * @param resultCode The integer result code returned by the child activity through its setResult().
	 * @param intent An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case DIAGRAM_REQ_CODE:
			this.handleDiagramResult(resultCode);
			break;
		default:
			Log.e(LOG_TAG, "Unknown request code: " + requestCode);
			break;
		}
	}
    
	/**
	 * Resolves the pending edit. RESULT_OK sends the saved diagram JSON; any other result code, or any
	 * exception, sends error code 0.
	 */
	private void handleDiagramResult(int resultCode) {
		try {
			if (resultCode == Activity.RESULT_OK) {
				this.callbackContext.success(DrawingPaneActivity.getSavedDiagram());
			} else { 
				this.callbackContext.error(0); 
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception thrown while handling Diagram result",e);
			this.callbackContext.error(0); 
		} finally {
			// Cleared in finally so a new edit can start even when the reply threw.
			this.callbackContext = null;
		}
	}
}
