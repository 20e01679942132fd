/*
 * Converts between a Point and a two-entry JSON array [x, y].
 */
package com.garnoro.plugin.sketchpad.utilities;

import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A point's JSON form: [x, y].
 */
public class SerializeUtility {

	public static JSONArray getJsonArray(Point point) {
		JSONArray retVal = new JSONArray();
		retVal.put(point.x);
		retVal.put(point.y);
		return retVal;
	}

	public static Point getPoint(JSONArray array) throws JSONException {
		// Throws JSONException when either entry is missing or cannot be read as an int.
		return new Point(array.getInt(0), array.getInt(1));
	}
}
