/*
 * Flipper setup hook for this app; its body does nothing.
 */
package com.seldavo;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {}
}
