/*
 * Contract for domain types that write themselves out as a JSON object.
 */
package com.garnoro.plugin.sketchpad.domain;

import org.json.JSONException;
import org.json.JSONObject;

public interface SerializableToJson {
	JSONObject serialize() throws JSONException;
}
