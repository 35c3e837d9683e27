/*
 * Writes SDK messages to the Android log at error level under a fixed tag while mIsShow is true.
 */
package com.weldator.lockcore.utils;

import android.util.Log;

public class SdkLog {
    private static boolean mIsShow = true;

    public static void log(String msg){
        if (mIsShow){
            Log.e("WELDATOR_SDK",msg);
        }
    }
}
