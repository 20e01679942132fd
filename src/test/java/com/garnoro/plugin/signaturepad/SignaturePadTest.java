/*
 * Drives the SignaturePad plugin through CordovaHost and a Robolectric SignatureActivity. A take
 * with stroke JSON opens the pad showing those strokes, a pad button closes it, and the pad's
 * result is fed back to Cordova so the take's callback gets its final result. One test draws a
 * stroke on a shifted pad and checks the returned lines and baseline; the other covers bad
 * arguments, a take while the pad is open, cancel, clear and an empty argument list.
 */
package com.garnoro.plugin.signaturepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garnoro.plugin.CordovaHost;
import com.garnoro.plugin.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignaturePadTest {
    // Two strokes: an L (10,10) (60,10) (60,60) and a dash (100,100) (150,100)
    private static final String TWO_STROKES = "[[{\"lx\":10,\"ly\":10,\"mx\":60,\"my\":10},"
            + "{\"lx\":60,\"ly\":10,\"mx\":60,\"my\":60},{\"lx\":100,\"ly\":100,\"mx\":150,\"my\":100}]]";

    /** Opens the pad that take started with startActivityForResult. */
    private static SignatureActivity openPad(CordovaHost host) {
        // Robolectric records the activity that take started instead of running it; the next
        // recorded one must be the pad, started with the plugin's request code.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(SignaturePad.SIGNATURE_REQ_CODE, started.requestCode);
        assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup takes the pad through create, start and resume, so its views exist before the test
        // touches them.
        return Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
    }

    /** Presses a pad button and hands the pad's result to Cordova as the host activity does. */
    private static void close(CordovaHost host, SignatureActivity pad, int button) {
        // Each button should finish the pad; its result code and intent then go to
        // CordovaInterfaceImpl, which passes them to the plugin waiting on SIGNATURE_REQ_CODE.
        pad.findViewById(button).performClick();
        assertTrue(pad.isFinishing());
        host.cordova.onActivityResult(SignaturePad.SIGNATURE_REQ_CODE,
                shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    /** Touches the pad's window at a point of the screen, as a finger does. */
    private static void touch(Activity pad, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // x and y are window coordinates, and the event goes to the decor view so the pad view has
        // to map them to its own points; the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        pad.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void takeShowsStrokesAndAcceptReturnsThemWithDrawnOne() throws Exception {
        CordovaHost host = new CordovaHost();
        String id = host.exec("SignaturePad", "take", TWO_STROKES);
        SignatureActivity pad = openPad(host);
        SignaturePadView view = pad.findViewById(R.id.signature_pad_view);
        // Two strokes, although TWO_STROKES holds three segments: the L's two segments share the
        // point (60,10).
        assertEquals(2, view.getSignature().size());

        // full screen: the pad starts at the screen's top-left corner (no title or action bar above it)
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        assertArrayEquals(new int[] {0, 0}, at);
        // moved 10 px right and 56 px down, the pad still records the strokes at its own points, under the finger
        view.offsetLeftAndRight(10);
        view.offsetTopAndBottom(56);
        // The pad began at (0,0) and moved by (10,56), so window point (210,256) is pad point
        // (200,200), where the returned first segment starts.
        touch(pad, MotionEvent.ACTION_DOWN, 210, 256);
        touch(pad, MotionEvent.ACTION_MOVE, 213, 257); // within 5 px: no segment of its own
        // (260,256) minus the offset (10,56) is pad point (250,200), the end of the drawn stroke's
        // first segment.
        touch(pad, MotionEvent.ACTION_MOVE, 260, 256);
        touch(pad, MotionEvent.ACTION_MOVE, 260, 306);
        touch(pad, MotionEvent.ACTION_UP, 260, 306);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        close(host, pad, R.id.signature_accept);

        List<PluginResult> results = host.results(id);
        // The NO_RESULT from take keeping its callback open, then the OK from accept.
        assertEquals(2, results.size());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(1).getStatus());
        JSONObject res = new JSONObject(results.get(1).getMessage());
        // The drawn stroke comes first as two segments in pad points, then the three given
        // segments, unchanged.
        assertEquals("[{\"lx\":200,\"ly\":200,\"mx\":250,\"my\":200},{\"lx\":250,\"ly\":200,\"mx\":250,\"my\":250},"
                + "{\"lx\":10,\"ly\":10,\"mx\":60,\"my\":10},{\"lx\":60,\"ly\":10,\"mx\":60,\"my\":60},"
                + "{\"lx\":100,\"ly\":100,\"mx\":150,\"my\":100}]", res.getJSONArray("lines").toString());
        // A positive width keeps the baseline check below from passing on a view of zero size.
        assertTrue(view.getWidth() > 0);
        // baselineStart is 5% of the width and 80% of the height, each truncated to an int; a 320
        // by 480 view, for example, gives [16,384].
        assertEquals("[" + (int) (view.getWidth() * 0.05f) + "," + (int) (view.getHeight() * 0.8f) + "]",
                res.getJSONArray("baselineStart").toString());
    }

    @Test
    public void badLinesSecondTakeCancelAndClear() throws Exception {
        CordovaHost host = new CordovaHost();
        // The only segment has no mx, so decoding fails and no activity is started.
        String bad = host.exec("SignaturePad", "take", "[[{\"lx\":1,\"ly\":2,\"my\":4}]]");
        List<PluginResult> results = host.results(bad);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("\"Failed to decode arguments: No value for mx\"", results.get(0).getMessage());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        String first = host.exec("SignaturePad", "take", TWO_STROKES);
        SignatureActivity pad = openPad(host);
        // A take while the pad is open is refused on its own callback and starts no second
        // activity.
        String second = host.exec("SignaturePad", "take", TWO_STROKES);
        assertEquals("\"Signature activity already running.\"", host.results(second).get(0).getMessage());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        close(host, pad, R.id.signature_cancel);
        results = host.results(first);
        assertEquals(2, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
        // Cancel ends the first take with an ERROR result whose message is "0".
        assertEquals("0", results.get(1).getMessage());

        String third = host.exec("SignaturePad", "take", TWO_STROKES);
        pad = openPad(host);
        // Clear removes the shown strokes, so accept returns an empty lines array.
        pad.findViewById(R.id.signature_clear).performClick();
        close(host, pad, R.id.signature_accept);
        results = host.results(third);
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(1).getStatus());
        assertEquals("[]", new JSONObject(results.get(1).getMessage()).getJSONArray("lines").toString());

        // no lines given: an empty pad, not a call that leaves the plugin refusing every later take
        String empty = host.exec("SignaturePad", "take", "[]");
        pad = openPad(host);
        assertEquals(0, ((SignaturePadView) pad.findViewById(R.id.signature_pad_view)).getSignature().size());
        close(host, pad, R.id.signature_cancel);
        // The empty take opened a pad and ends on cancel like any other, with "0".
        assertEquals("0", host.results(empty).get(1).getMessage());
    }
}
