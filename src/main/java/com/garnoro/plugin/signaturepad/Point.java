/*
 * Holds an integer x/y position for signature strokes and the baseline start. Value equality lets
 * strokes be chained by comparing endpoints, and the type also gives a squared distance for
 * spacing checks and a two-element JSON form.
 */
package com.garnoro.plugin.signaturepad;

import org.json.JSONArray;

public class Point {
    int x;
    int y;

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Squared distance avoids a square root; for (0,0) and (3,4) it returns 25.
     */
    public int distSq(Point that) {
        int dx = this.x - that.x;
        int dy = this.y - that.y;
        return dx * dx + dy * dy;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        Point point = (Point) that;

        if (x != point.x) return false;
        if (y != point.y) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = x;
        result = 31 * result + y;
        return result;
    }

    public JSONArray toJSON() {
        JSONArray arr = new JSONArray();
        arr.put(this.x);
        arr.put(this.y);
        return arr;
    }
}
