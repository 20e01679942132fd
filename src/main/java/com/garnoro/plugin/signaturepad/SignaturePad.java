/*
 * Opens a signature capture activity from JavaScript and returns the drawn strokes. "take" decodes
 * an optional array of lx/ly/mx/my segments into polylines with linesToPolys, passes them to
 * SignatureActivity.setSignature, starts SignatureActivity and keeps the callback open. When the
 * activity finishes, onActivityResult routes the result to handleSignatureResult. That method
 * reads the strokes and baseline start back from SignatureActivity, thins them into segments with
 * polysToLines and answers the stored callback. The callbackContext field is held for one take and
 * cleared on the decode-failure path and on every path of handleSignatureResult, so only one
 * capture runs at a time.
 */
package com.garnoro.plugin.signaturepad;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignaturePad extends CordovaPlugin {
    public static final String LOG_TAG = "SignaturePad";
    public static final int SIGNATURE_REQ_CODE = 0;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "Received action: " + action);
        boolean callbackFound = true;

        if (action.equals("take")) {
            if (this.callbackContext != null) {
                callbackContext.error("Signature activity already running.");
            } else {
                this.callbackContext = callbackContext;
                // optJSONArray yields null when the first argument is missing or not an array, and
                // linesToPolys turns that into an empty signature.
                JSONArray lines = args.optJSONArray(0);

                try {
                    SignatureActivity.setSignature(linesToPolys(lines));
                } catch (Exception e) {
                    // Clearing the field before reporting lets a later take start; the method
                    // still returns true because the action was recognised.
                    this.callbackContext = null;
                    callbackContext.error("Failed to decode arguments: " + e.getMessage());
                    return callbackFound;
                }

                Intent intent = new Intent(cordova.getActivity(), SignatureActivity.class);
                // Passing this plugin makes Cordova deliver the activity's result to
                // onActivityResult with SIGNATURE_REQ_CODE.
                cordova.startActivityForResult(this, intent, SIGNATURE_REQ_CODE);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        } else {
            callbackFound = false;
        }
        return callbackFound;
    }

    /**
     * Chains consecutive segments into polylines. A segment whose start equals the last point of
     * the newest polyline extends it by its end point; any other segment begins a new polyline of
     * start and end. For example, 0,0→10,0 then 10,0→10,5 then 20,20→25,25 give
     * [(0,0),(10,0),(10,5)] and [(20,20),(25,25)]. getInt throws JSONException for a missing or
     * non-numeric key, and execute reports that as a decode failure.
     */
    private LinkedList<ArrayList<Point>> linesToPolys(JSONArray lines) throws JSONException {
        LinkedList<ArrayList<Point>> polys = new LinkedList<ArrayList<Point>>();
        if (lines != null) {
            ArrayList<Point> currentPoly;
            int len = lines.length();
            for (int i = 0; i < len; i++) {
                JSONObject line = lines.getJSONObject(i);
                int lx = line.getInt("lx");
                int ly = line.getInt("ly");
                int mx = line.getInt("mx");
                int my = line.getInt("my");
                Point start = new Point(lx, ly);
                Point end = new Point(mx, my);

                if (polys.isEmpty()) {
                    currentPoly = null;
                } else {
                    currentPoly = polys.getLast();
                }

                // Every new polyline gets two points, so the size-minus-one index is never
                // negative.
                if (currentPoly == null || !currentPoly.get(currentPoly.size() - 1).equals(start)) {
                    currentPoly = new ArrayList<Point>();
                    polys.add(currentPoly);
                    currentPoly.add(start);
                    currentPoly.add(end);
                } else {
                    currentPoly.add(end);
                }
            }
        }
        return polys;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SIGNATURE_REQ_CODE:
                handleSignatureResult(resultCode);
                break;
            default:
                Log.e(LOG_TAG, "Unknown request code: " + requestCode);
                break;
        }
    }

    private void handleSignatureResult(int resultCode) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Log.d(LOG_TAG, "Converting to lines");
                    JSONObject res = new JSONObject();
                    res.put("lines", polysToLines(SignatureActivity.getSignature()));
                    res.put("baselineStart", SignatureActivity.getBaselineStart().toJSON());
                    this.callbackContext.success(res);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Poly to Lines encoding failed", e);
                    // error(0) sends the number 0 as the failure value, the same as for any result
                    // other than RESULT_OK.
                    this.callbackContext.error(0);
                }
            } else {
                this.callbackContext.error(0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception thrown while handling SignaturePad result", e);
            this.callbackContext.error(0);
        } finally {
            // Runs on every path, so the next take is accepted.
            this.callbackContext = null;
        }
    }

    /**
     * Thins each polyline of two or more points. A segment is emitted from the last emitted point
     * to the next point that lies more than 5 px away (squared distance over 25). For example,
     * (0,0),(6,0),(8,0) emits (0,0)→(6,0), then skips (8,0), which is only 2 px further. Polylines
     * with fewer than two points produce nothing.
     */
    private JSONArray polysToLines(LinkedList<ArrayList<Point>> signature) throws JSONException {
        JSONArray lines = new JSONArray();
        for (ArrayList<Point> poly : signature) {
            if (poly.size() >= 2) {
                Point cur = poly.get(0);
                int insertedCount = 0;
                // Only emit a segment once the next point is more than 5 px away
                for (int i = 1; i < poly.size(); i++) {
                    Point point = poly.get(i);
                    if (point.distSq(cur) > 25) {
                        lines.put(pointsToLine(cur, point));
                        cur = point;
                        insertedCount++;
                    }
                }
                // When no point passed the threshold, cur is still the first point, so one segment
                // from first to last keeps short marks; for example, (0,0),(3,0),(4,0) yields
                // (0,0)→(4,0).
                if (insertedCount == 0) {
                    lines.put(pointsToLine(cur, poly.get(poly.size() - 1)));
                }
            }
        }
        return lines;
    }

    /**
     * Uses the same lx/ly/mx/my keys that linesToPolys reads, so this output can be passed back
     * into take.
     */
    private JSONObject pointsToLine(Point cur, Point point) throws JSONException {
        JSONObject line = new JSONObject();
        line.put("lx", cur.x);
        line.put("ly", cur.y);
        line.put("mx", point.x);
        line.put("my", point.y);
        return line;
    }
}
