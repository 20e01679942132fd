/*
 * Robolectric tests that drive the SketchPad plugin through a CordovaHost. An "edit" exec starts
 * DrawingPaneActivity for a result, and the test builds that activity from the recorded intent. It
 * then clicks the pane's buttons and dispatches touch drags on its sketch view. The pane's result
 * is handed back through cordova.onActivityResult, so the plugin's second result on the same
 * callback can be checked. The host and requestCode fields carry state from edit() to finish(), so
 * finish must follow edit for the same exec.
 */
package com.garnoro.plugin.sketchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garnoro.plugin.CordovaHost;
import com.garnoro.plugin.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SketchPadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaHost host;
    private int requestCode;

    /**
     * Takes the next activity the host started for a result and keeps its request code for
     * finish(). It asserts the plugin's first result is NO_RESULT, which leaves the callback open.
     * It then builds the pane from that same intent, with setup() running it up to resumed.
     */
    private DrawingPaneActivity edit(String callbackId) {
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), host.results(callbackId).get(0).getStatus());
        return Robolectric.buildActivity(DrawingPaneActivity.class, started.intent).setup().get();
    }

    /** Hands the finished pane's result to Cordova as the host activity would. */
    private PluginResult finish(Activity pane, String callbackId) {
        // The pane must have ended itself through a button; a pane still running would yield no
        // result to hand over.
        assertTrue(pane.isFinishing());
        host.cordova.onActivityResult(requestCode, shadowOf(pane).getResultCode(), shadowOf(pane).getResultIntent());
        List<PluginResult> results = host.results(callbackId);
        // Exactly two results are expected: the NO_RESULT from edit() at index 0, then the final
        // one.
        assertEquals(2, results.size());
        return results.get(1);
    }

    /**
     * xy holds x,y pairs: the first pair is ACTION_DOWN, the last is ACTION_UP and any between are
     * ACTION_MOVE. Two equal pairs make a tap. A single pair sends only DOWN, because the i == 0
     * test is checked first.
     */
    private static void drag(View view, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    public void editDrawsErasesUndoesMovesAndSaves() throws Exception {
        host = new CordovaHost();
        // The diagram holds one three-point path and the text "Hi" at size 30 with its top left at
        // (150,200).
        String diagram = "{\"paths\":[[[10,300],[60,320],[110,300]]],"
                + "\"texts\":[{\"text\":\"Hi\",\"fontSize\":30,\"topLeft\":[150,200]}]}";
        // The arguments are the diagram to edit and the folder that the saved image goes into.
        String id = host.exec("SketchPad", "edit", "[" + diagram + ",\"" + folder.getRoot() + "\"]");
        DrawingPaneActivity pane = edit(id);
        View view = pane.findViewById(R.id.sketch_view);

        pane.findViewById(R.id.sketch_straight).performClick();
        // In straight mode the middle point (100,50) is dropped, so the path is saved as just
        // [[20,50],[200,50]].
        drag(view, 20, 50, 100, 50, 200, 50);
        pane.findViewById(R.id.sketch_square).performClick();
        // The square drag from (220,20) to (300,100) is saved as a closed five-point outline that
        // starts and ends at (220,20).
        drag(view, 220, 20, 300, 100);
        pane.findViewById(R.id.sketch_curved).performClick();
        drag(view, 40, 180, 60, 190, 80, 180);
        pane.findViewById(R.id.sketch_text).performClick();
        // A tap in text mode opens a dialog. The text entered there is saved at the tapped point
        // (30,120) with fontSize 32, although no size is chosen here.
        drag(view, 30, 120, 30, 120);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Note");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper by the dialog's button before the next mode is
        // picked.
        shadowOf(Looper.getMainLooper()).idle();
        // erase the curved path; undo brings it back (were nothing erased, undo would take the text)
        pane.findViewById(R.id.sketch_erase).performClick();
        // The tap at (60,318) lies next to the diagram path's point (60,320). The saved list keeps
        // that path first, so undo restores it at its old place.
        drag(view, 60, 318, 60, 318);
        pane.findViewById(R.id.sketch_undo).performClick();
        pane.findViewById(R.id.sketch_move).performClick();
        // The drag starts at (160,215), which lies on "Hi". The move is (200-160, 265-215) =
        // (40,50), so its top left goes from (150,200) to (190,250).
        drag(view, 160, 215, 180, 240, 200, 265);
        pane.findViewById(R.id.sketch_save).performClick();

        PluginResult result = finish(pane, id);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject saved = new JSONObject(result.getMessage());
        assertEquals("[[[10,300],[60,320],[110,300]],[[20,50],[200,50]],"
                + "[[220,20],[300,20],[300,100],[220,100],[220,20]],[[40,180],[60,190],[80,180]]]",
                saved.getJSONArray("paths").toString());
        assertEquals("[{\"text\":\"Hi\",\"fontSize\":30,\"topLeft\":[190,250]},"
                + "{\"text\":\"Note\",\"fontSize\":32,\"topLeft\":[30,120]}]", saved.getJSONArray("texts").toString());
        // The saved JSON also names the PNG written into the given folder, which must be
        // non-empty.
        File image = new File(saved.getString("image"));
        assertEquals(folder.getRoot(), image.getParentFile());
        assertTrue(image.getName().endsWith(".png") && Files.size(image.toPath()) > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the labels as a device does
    public void modeLabelsShowWhole() throws Exception {
        host = new CordovaHost();
        RadioGroup modes = edit(host.exec("SketchPad", "edit", "[{},\"" + folder.getRoot() + "\"]"))
                .findViewById(R.id.sketch_modes);
        // Each mode button's label must fit on one line; the label text is the failure message.
        for (int i = 0; i < modes.getChildCount(); i++) {
            RadioButton mode = (RadioButton) modes.getChildAt(i);
            assertEquals(mode.getText().toString(), 1, mode.getLineCount());
        }
    }

    @Test
    public void cancelAndFailedSaveErrorZero() throws Exception {
        host = new CordovaHost();
        // This folder does not exist, so saving the image fails.
        String id = host.exec("SketchPad", "edit", "[{},\"" + new File(folder.getRoot(), "missing") + "\"]");
        DrawingPaneActivity pane = edit(id);
        // A second edit while a pane is open is refused at once, whatever its arguments.
        String second = host.exec("SketchPad", "edit", "[{},\"\"]");
        assertEquals("\"Signature activity already running.\"", host.results(second).get(0).getMessage());
        pane.findViewById(R.id.sketch_save).performClick();
        PluginResult result = finish(pane, id);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // A failed save reports the error as the text "0".
        assertEquals("0", result.getMessage());

        id = host.exec("SketchPad", "edit", "[{},\"" + folder.getRoot() + "\"]");
        pane = edit(id);
        // Cancel reports the same error "0" as a failed save.
        pane.findViewById(R.id.sketch_cancel).performClick();
        result = finish(pane, id);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("0", result.getMessage());
    }
}
