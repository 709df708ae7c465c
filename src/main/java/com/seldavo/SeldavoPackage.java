/*
 * Registers the app's three native modules with React Native and contributes no native views.
 */
package com.seldavo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.seldavo.aliPay.AliPayModule;
import com.seldavo.media.MediaModule;
import com.seldavo.permission.PermissionModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hands the app's native modules to React Native. */
public class SeldavoPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every call returns a new list of new modules, each bound to the context passed in, and
        // HostExample.modules reports them in this add order.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AliPayModule(reactContext));
        modules.add(new MediaModule(reactContext));
        modules.add(new PermissionModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
