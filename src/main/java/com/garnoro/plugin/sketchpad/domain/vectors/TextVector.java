/*
 * Captures a text path's anchor point, text and font size from a DrawablePath and writes them as a
 * JSON object with keys text, fontSize and topLeft. The point is converted by SerializeUtility.
 */
package com.garnoro.plugin.sketchpad.domain.vectors;

import android.graphics.Point;

import com.garnoro.plugin.sketchpad.domain.DrawablePath;
import com.garnoro.plugin.sketchpad.domain.SerializableToJson;
import com.garnoro.plugin.sketchpad.utilities.SerializeUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class TextVector implements SerializableToJson {
	Point topLeft;
	String text;
	int fontSize;

	public TextVector(DrawablePath path){
		// only text paths can be turned into a text vector
		if(path.getPathType() != DrawablePath.TEXT){
			// Any non-text path is rejected before its points are read.
			throw new IllegalArgumentException();
		}
		
		// The first point of the text path is taken as its top-left anchor.
		this.topLeft = path.getPoints().get(0);
		this.text = path.getText();
		this.fontSize = path.getFontSize();
	}
	
	@Override
	public JSONObject serialize() throws JSONException {
		JSONObject retVal = new JSONObject();
		
		retVal.put("text", text);
		retVal.put("fontSize", fontSize);
		retVal.put("topLeft", SerializeUtility.getJsonArray(this.topLeft));
		
		return retVal;
	}

}
