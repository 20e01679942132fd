/*
 * Runs one edit of a diagram whose input and output pass through static fields. setDiagram and
 * setStorageDirPath must be called before the activity starts, and onCreate loads the diagram into
 * the DrawingView. The mode buttons, undo, save and cancel then drive that view. On save the view
 * is rendered to a bitmap and written out as a PNG, and the view's serialized diagram, with the
 * file's path added, becomes savedDiagram.
 */
package com.garnoro.plugin.sketchpad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.garnoro.plugin.R;
import com.garnoro.plugin.sketchpad.constants.DrawingViewAction;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drawing pane that SketchPad opens on a diagram. Save writes the drawing as a PNG into the
 * storage directory and finishes with RESULT_OK, after which getSavedDiagram gives the diagram with
 * the PNG's path; cancel finishes with RESULT_CANCELED.
 */
public class DrawingPaneActivity extends Activity {
	public static final String LOG_TAG = "DrawingPaneActivity";

	/**
	 * Read only in onCreate; a diagram that fails to parse ends the activity with RESULT_CANCELED.
	 */
	private static JSONObject diagram;
	private static String storageDirPath;
	/**
	 * Set only by a save that succeeded; after a failed save or a cancel it keeps whatever an
	 * earlier save left.
	 */
	private static JSONObject savedDiagram;

	private DrawingView drawingView;

	public static void setDiagram(JSONObject diagram) {
		DrawingPaneActivity.diagram = diagram;
	}

	public static void setStorageDirPath(String storageDirPath) {
		DrawingPaneActivity.storageDirPath = storageDirPath;
	}

	/**
	 * The saved diagram: "paths" and "texts" as DrawingView.serialize gives them, and "image",
	 * the PNG's path.
	 */
	public static JSONObject getSavedDiagram() {
		return savedDiagram;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawing_pane);
		drawingView = findViewById(R.id.sketch_view);
		try {
			drawingView.load(diagram);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to read the diagram", e);
			setResult(RESULT_CANCELED);
			finish();
		}

		// each mode button's tag names its DrawingViewAction
		((RadioGroup) findViewById(R.id.sketch_modes)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				drawingView.setAction(DrawingViewAction.valueOf((String) group.findViewById(checkedId).getTag()));
			}
		});
		findViewById(R.id.sketch_undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawingView.undo();
			}
		});
		findViewById(R.id.sketch_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.sketch_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void save() {
		// The bitmap has the view's current size, so the PNG holds what the view draws at save
		// time.
		Bitmap bitmap = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
		drawingView.draw(new Canvas(bitmap));
		// The current time in milliseconds makes each save's file name differ from earlier ones in
		// the same directory.
		File image = new File(storageDirPath, "diagram_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			savedDiagram = drawingView.serialize();
			savedDiagram.put("image", image.getAbsolutePath());
			setResult(RESULT_OK);
		} catch (IOException | JSONException e) {
			Log.e(LOG_TAG, "Failed to save the diagram", e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
