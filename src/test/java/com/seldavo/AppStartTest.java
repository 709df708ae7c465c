/*
 * Checks that the started application's React Native host carries both packages, and that the app
 * package yields its modules in a fixed order.
 */
package com.seldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndHandsItsModulesToReactNative() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Asking the host for its instance manager builds the manager from the list that
        // getPackages returns.
        List<ReactPackage> packages = app.getReactNativeHost().getReactInstanceManager().getPackages();
        assertTrue(packages.stream().anyMatch(p -> p instanceof MainReactPackage));
        assertTrue(packages.stream().anyMatch(p -> p instanceof SeldavoPackage));

        // The keys are module names in SeldavoPackage's add order, which the LinkedHashMap in
        // HostExample.modules preserves.
        assertEquals(Arrays.asList("AliPay", "Media", "Permission"),
                Arrays.asList(HostExample.modules(app).keySet().toArray()));
    }
}
