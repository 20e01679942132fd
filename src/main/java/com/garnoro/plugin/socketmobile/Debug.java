/*
 * Writes a message to the Android log under one fixed tag, picking the level from a number: 1 logs
 * as debug, 2 as warning, 3 as error, and any other value as verbose.
 */
package com.garnoro.plugin.socketmobile;

import android.util.Log;

public final class Debug
{
    public static final int kLevelTrace   = 1;
    public static final int kLevelWarning = 2;
    public static final int kLevelError   = 3;

    private static String kTag = "SingleEntry";

    public static void MSG( int level, String expression )
    {
        if( level == kLevelTrace) {
            Log.d(kTag, expression);
        } else if( level == kLevelWarning) {
            Log.w(kTag,expression);
        } else if( level == kLevelError) {
            Log.e(kTag,expression);
        } else {
            Log.v(kTag,expression);
        }
    }
}
