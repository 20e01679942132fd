/*
 * Hands strokes between SignaturePad and the pad screen through static fields. The caller sets
 * them with setSignature before starting the activity, and onCreate loads them into the
 * SignaturePadView. Accept copies the view's strokes and baseline start back, for the caller to
 * read with getSignature and getBaselineStart. Clear only empties the view; cancel finishes with
 * RESULT_CANCELED and leaves the static strokes as they were handed in.
 */
package com.garnoro.plugin.signaturepad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garnoro.plugin.R;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The pad that SignaturePad starts: shows the strokes handed over by setSignature, lets the user
 * draw or clear, and on accept keeps the pad's strokes and baseline start for SignaturePad to read.
 */
public class SignatureActivity extends Activity {
    /**
     * Static so the strokes outlive the activity instance; setSignature and accept replace the
     * reference rather than copy the list.
     */
    private static LinkedList<ArrayList<Point>> signature = new LinkedList<ArrayList<Point>>();
    /**
     * Stays (0, 0) until a pad has been accepted.
     */
    private static Point baselineStart = new Point(0, 0);

    private SignaturePadView padView;

    public static void setSignature(LinkedList<ArrayList<Point>> polys) {
        signature = polys;
    }

    public static LinkedList<ArrayList<Point>> getSignature() {
        return signature;
    }

    public static Point getBaselineStart() {
        return baselineStart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_pad);

        padView = findViewById(R.id.signature_pad_view);
        padView.setSignature(signature);

        findViewById(R.id.signature_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                padView.clear();
            }
        });
        findViewById(R.id.signature_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.signature_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature = padView.getSignature();
                baselineStart = padView.getBaselineStart();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
