package com.garnoro.plugin.sketchpad.domain;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of the diagram together with the points it was drawn through. Curved, straight and
 * square paths are the lines through their points; a text path (type 3) is the outline of its
 * text, and its one point is the text's top-left corner.
 */
public class DrawablePath extends Path {
	public static final int CURVED = 0;
	public static final int STRAIGHT = 1;
	public static final int SQUARE = 2;
	public static final int TEXT = 3;

	private int pathType;
	private ArrayList<Point> points = new ArrayList<Point>();
	private String text;
	private int fontSize;
	private float textWidth;

	public DrawablePath(int pathType) {
		this.pathType = pathType;
	}

	/**
	 * A text path in the paint's text size, its top-left corner at the origin.
	 */
	public DrawablePath(String text, Paint paint) {
		this.pathType = TEXT;
		this.text = text;
		this.fontSize = Math.round(paint.getTextSize());
		this.textWidth = paint.measureText(text);
		this.points.add(new Point(0, 0));
		paint.getTextPath(text, 0, text.length(), 0, -paint.ascent(), this);
	}

	public int getPathType() {
		return pathType;
	}

	public List<Point> getPoints() {
		return points;
	}

	public String getText() {
		return text;
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Draws on to the point: the first point starts the path, each further one adds a line.
	 */
	public void addPoint(Point point) {
		if (points.isEmpty()) {
			moveTo(point.x, point.y);
		} else {
			lineTo(point.x, point.y);
		}
		points.add(point);
	}

	/**
	 * Moves the path and its points; the points move by the nearest whole pixels.
	 */
	@Override
	public void offset(float dx, float dy) {
		super.offset(dx, dy);
		for (Point point : points) {
			point.offset(Math.round(dx), Math.round(dy));
		}
	}

	/**
	 * Whether (x, y) lies within tolerance of the path: of the text's box (its width by its font
	 * size) for a text path, of a line between two of its points for the others.
	 */
	public boolean isTouched(float x, float y, float tolerance) {
		if (pathType == TEXT) {
			Point topLeft = points.get(0);
			RectF bounds = new RectF(topLeft.x, topLeft.y, topLeft.x + textWidth, topLeft.y + fontSize);
			bounds.inset(-tolerance, -tolerance);
			return bounds.contains(x, y);
		}
		for (int i = 0; i < points.size(); i++) {
			Point a = points.get(i);
			Point b = points.get(Math.min(i + 1, points.size() - 1));
			if (distanceToLine(x, y, a, b) <= tolerance) {
				return true;
			}
		}
		return false;
	}

	private static double distanceToLine(float x, float y, Point a, Point b) {
		float dx = b.x - a.x;
		float dy = b.y - a.y;
		float lengthSq = dx * dx + dy * dy;
		float t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / lengthSq));
		return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
	}
}
