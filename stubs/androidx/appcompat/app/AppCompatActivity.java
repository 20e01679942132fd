/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves.
 * Cordova's CordovaInterface.getActivity() returns this type; a plain Activity is all the
 * plugins use of it.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
