/*
 * Draws and records a freehand signature. Touch-down starts a new polyline at the front of polys,
 * and each move appends a point and redraws. onDraw paints a light baseline at BOTTOM_LINE_Y of
 * the height, recomputing baselineStart from the current size, then joins consecutive points of
 * every polyline. setSignature and getSignature hand over the polys list itself, so the caller and
 * the view share one list.
 */
package com.garnoro.plugin.signaturepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;

public class SignaturePadView extends View {
    private Point baselineStart = new Point(0, 0);
    private LinkedList<ArrayList<Point>> polys = new LinkedList<ArrayList<Point>>();
    private Paint baseLinePaint = new Paint();
    private Paint signaturePaint;

    public static final float BOTTOM_LINE_Y = 0.8f;

    public SignaturePadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignaturePadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseLinePaint.setStrokeWidth(5);
        baseLinePaint.setColor(0xFFEDEDED);
        signaturePaint = new Paint();
        signaturePaint.setStrokeWidth(4);
        signaturePaint.setColor(0xFF333333);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x;
                int y;
                boolean processedEvent;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x = (int) event.getX();
                        y = (int) event.getY();
                        // The newest stroke goes first; its single point draws nothing until a
                        // move adds a second, so no invalidate is needed here.
                        polys.addFirst(new ArrayList<Point>(50));
                        polys.getFirst().add(new Point(x, y));
                        processedEvent = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x = (int) event.getX();
                        y = (int) event.getY();
                        // If a move arrives with no stroke in the list, for instance after clear()
                        // during a gesture, a stroke is started here.
                        if (polys.peekFirst() == null) {
                            polys.addFirst(new ArrayList<Point>(50));
                        }
                        polys.getFirst().add(new Point(x, y));
                        invalidate();
                        processedEvent = true;
                        break;
                    default:
                        processedEvent = false;
                        break;
                }
                return processedEvent;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();

        // For a 1000×500 view, baselineStart becomes (50, 400) and the line ends at x 950; before
        // the first draw the point stays (0,0).
        baselineStart.x = (int) (w * 0.05f);
        baselineStart.y = (int) (h * BOTTOM_LINE_Y);

        canvas.drawLine(baselineStart.x, baselineStart.y, w * (1 - 0.05f), h * BOTTOM_LINE_Y, baseLinePaint);
        for (ArrayList<Point> poly : polys) {
            for (int i = 0; i < poly.size() - 1; i++) {
                Point start = poly.get(i);
                Point end = poly.get(i + 1);
                canvas.drawLine(start.x, start.y, end.x, end.y, signaturePaint);
            }
        }
    }

    public void clear() {
        // Empties the list in place, so a list handed in through setSignature is emptied too.
        polys.clear();
        invalidate();
    }

    public void setSignature(LinkedList<ArrayList<Point>> signature) {
        polys = signature;
        invalidate();
    }

    public LinkedList<ArrayList<Point>> getSignature() {
        return polys;
    }

    public Point getBaselineStart() {
        // Returns the same object that onDraw updates, so its value follows the most recently
        // drawn size.
        return baselineStart;
    }
}
