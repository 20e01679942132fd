/*
 * Holds the diagram as a list of DrawablePaths, draws them and turns touch gestures into edits
 * according to the current action. Edits go through execute, which runs a Command against the
 * shared paths list and pushes it on history; undo pops the newest command and reverses it. load
 * fills the list from JSON and serialize writes it back: lines as point lists, text paths through
 * TextVector. A path still being drawn lives in drawing and joins the list only when the finger
 * lifts.
 */
package com.garnoro.plugin.sketchpad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garnoro.plugin.R;
import com.garnoro.plugin.sketchpad.constants.DrawingViewAction;
import com.garnoro.plugin.sketchpad.domain.DrawablePath;
import com.garnoro.plugin.sketchpad.domain.commands.Command;
import com.garnoro.plugin.sketchpad.domain.commands.DrawPathCommand;
import com.garnoro.plugin.sketchpad.domain.commands.DrawTextCommand;
import com.garnoro.plugin.sketchpad.domain.commands.ErasePathCommand;
import com.garnoro.plugin.sketchpad.domain.commands.MovePathCommand;
import com.garnoro.plugin.sketchpad.domain.vectors.TextVector;
import com.garnoro.plugin.sketchpad.utilities.SerializeUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The sketch view: shows the diagram's paths and edits them in the DrawingViewAction it is
 * switched to. Every edit runs as a Command so that undo can reverse the last one.
 */
public class DrawingView extends View {
	/**
	 * Distance in pixels within which a touch counts as hitting a path, for erase and move.
	 */
	private static final float TOUCH_TOLERANCE = 20;
	private static final float TEXT_SIZE = 32;

	/**
	 * Every entry is a DrawablePath, since serialize, onDraw and findTouched cast without
	 * checking. List order is drawing order, so later paths lie on top.
	 */
	private ArrayList<Path> paths = new ArrayList<Path>();
	/**
	 * Commands in the order they ran; undo takes them from the end.
	 */
	private LinkedList<Command> history = new LinkedList<Command>();
	private DrawingViewAction action = DrawingViewAction.Curved;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// the path being drawn, or the path being moved, and where the touch began and last was
	private DrawablePath drawing;
	private DrawablePath moving;
	private Point start;
	private Point last;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(TEXT_SIZE);
	}

	public void setAction(DrawingViewAction action) {
		this.action = action;
	}

	public void undo() {
		if (!history.isEmpty()) {
			history.removeLast().undo();
			invalidate();
		}
	}

	/**
	 * Shows a diagram in the form serialize gives: "paths" holds each path's points, "texts" each
	 * text as TextVector writes it.
	 */
	public void load(JSONObject diagram) throws JSONException {
		// Every point list comes back as a CURVED path, since the JSON keeps no path type; a
		// missing "paths" or "texts" array is skipped.
		JSONArray lines = diagram.optJSONArray("paths");
		for (int i = 0; lines != null && i < lines.length(); i++) {
			JSONArray points = lines.getJSONArray(i);
			DrawablePath path = new DrawablePath(DrawablePath.CURVED);
			for (int j = 0; j < points.length(); j++) {
				path.addPoint(SerializeUtility.getPoint(points.getJSONArray(j)));
			}
			paths.add(path);
		}
		JSONArray texts = diagram.optJSONArray("texts");
		for (int i = 0; texts != null && i < texts.length(); i++) {
			JSONObject text = texts.getJSONObject(i);
			// A copy of textPaint, so each text's font size leaves the shared paint unchanged; the
			// path is built at the origin and then offset to its top-left corner.
			Paint paint = new Paint(textPaint);
			paint.setTextSize(text.getInt("fontSize"));
			DrawablePath path = new DrawablePath(text.getString("text"), paint);
			Point topLeft = SerializeUtility.getPoint(text.getJSONArray("topLeft"));
			path.offset(topLeft.x, topLeft.y);
			paths.add(path);
		}
		invalidate();
	}

	public JSONObject serialize() throws JSONException {
		JSONArray lines = new JSONArray();
		JSONArray texts = new JSONArray();
		for (Path path : paths) {
			DrawablePath drawable = (DrawablePath) path;
			if (drawable.getPathType() == DrawablePath.TEXT) {
				texts.put(new TextVector(drawable).serialize());
			} else {
				JSONArray points = new JSONArray();
				for (Point point : drawable.getPoints()) {
					points.put(SerializeUtility.getJsonArray(point));
				}
				lines.put(points);
			}
		}
		JSONObject retVal = new JSONObject();
		retVal.put("paths", lines);
		retVal.put("texts", texts);
		return retVal;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Path path : paths) {
			// Text paths use textPaint's default fill, all others the stroked linePaint.
			canvas.drawPath(path, ((DrawablePath) path).getPathType() == DrawablePath.TEXT ? textPaint : linePaint);
		}
		if (drawing != null) {
			canvas.drawPath(drawing, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
		int eventAction = event.getActionMasked();
		switch (action) {
		case Curved:
			if (eventAction == MotionEvent.ACTION_DOWN) {
				drawing = new DrawablePath(DrawablePath.CURVED);
			}
			// Every event of the gesture, down, move and up alike, adds its point to the curve.
			drawing.addPoint(point);
			break;
		case Straight:
		case Square:
			if (eventAction == MotionEvent.ACTION_DOWN) {
				start = point;
			}
			// The shape is rebuilt from the down point on each event, so only the latest point
			// counts; in Square, down at (0, 0) and up at (30, 20) gives corners (0, 0), (30, 0),
			// (30, 20), (0, 20).
			drawing = shape(start, point);
			break;
		case Text:
			if (eventAction == MotionEvent.ACTION_UP) {
				askForText(point);
			}
			break;
		case Erase:
			if (eventAction == MotionEvent.ACTION_DOWN) {
				DrawablePath touched = findTouched(point);
				if (touched != null) {
					execute(new ErasePathCommand(touched, paths));
				}
			}
			break;
		case Move:
			if (eventAction == MotionEvent.ACTION_DOWN) {
				moving = findTouched(point);
				start = point;
			} else if (moving != null) {
				// While the finger moves, the path is shifted live by the step since the previous
				// event.
				moving.offset(point.x - last.x, point.y - last.y);
				if (eventAction == MotionEvent.ACTION_UP) {
					// the path followed the finger; the move itself runs as a command
					moving.offset(start.x - point.x, start.y - point.y);
					execute(new MovePathCommand(moving, point.x - start.x, point.y - start.y));
					moving = null;
				}
			}
			last = point;
			break;
		}
		// Only Curved, Straight and Square set drawing, so this adds their finished path to the
		// list on lift.
		if (drawing != null && eventAction == MotionEvent.ACTION_UP) {
			execute(new DrawPathCommand(drawing, paths));
			drawing = null;
		}
		invalidate();
		return true;
	}

	private void execute(Command command) {
		command.execute();
		history.add(command);
	}

	/**
	 * A line from start to end, or the rectangle with those corners, as its points.
	 */
	private DrawablePath shape(Point start, Point end) {
		if (action == DrawingViewAction.Straight) {
			DrawablePath path = new DrawablePath(DrawablePath.STRAIGHT);
			path.addPoint(new Point(start));
			path.addPoint(new Point(end));
			return path;
		}
		DrawablePath path = new DrawablePath(DrawablePath.SQUARE);
		path.addPoint(new Point(start));
		path.addPoint(new Point(end.x, start.y));
		path.addPoint(new Point(end));
		path.addPoint(new Point(start.x, end.y));
		// The start point is repeated so that the rectangle closes.
		path.addPoint(new Point(start));
		return path;
	}

	/**
	 * The topmost path under the point, or null.
	 */
	private DrawablePath findTouched(Point point) {
		// Searched from the end because later paths are drawn on top.
		for (int i = paths.size() - 1; i >= 0; i--) {
			DrawablePath path = (DrawablePath) paths.get(i);
			if (path.isTouched(point.x, point.y, TOUCH_TOLERANCE)) {
				return path;
			}
		}
		return null;
	}

	/**
	 * Asks for a text and places it with its top-left corner at the point.
	 */
	private void askForText(final Point point) {
		final EditText input = new EditText(getContext());
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.sketch_text_prompt)
				.setView(input)
				.setPositiveButton(R.string.sketch_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						execute(new DrawTextCommand(input.getText().toString(), textPaint, paths));
						// The path at the end of the list is moved by the tap point, which puts
						// the top-left corner of a text built at the origin on that point.
						paths.get(paths.size() - 1).offset(point.x, point.y);
						invalidate();
					}
				})
				.setNegativeButton(R.string.sketch_cancel, null)
				.show();
	}
}
