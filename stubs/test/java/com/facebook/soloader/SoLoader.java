/*
 * JVM stand-in for SoLoader (test class path only): React Native's native libraries cannot load
 * on a JVM, so init and loadLibrary load nothing.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }

    public static boolean loadLibrary(String shortName) {
        return false;
    }
}
