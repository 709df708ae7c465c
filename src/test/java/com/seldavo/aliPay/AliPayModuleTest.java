/*
 * Exercises the AliPay module through HostExample's bridge-style calls. Its answers are checked
 * against the payment SDK's PayTask called directly, so no SDK value is written into the test.
 */
package com.seldavo.aliPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.seldavo.HostExample;
import com.seldavo.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AliPayModuleTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh module.
     */
    private final NativeModule aliPay = HostExample.modules(app).get("AliPay");

    @Test
    public void getVersionResolvesTheSdkVersion() throws Exception {
        assertEquals(new PayTask(null).getVersion(), HostExample.resolved(aliPay, "getVersion"));
    }

    @Test
    public void isInstalledOnceAnActivityHandlesTheAlipayScheme() throws Exception {
        // With no activity registered for the scheme, the package manager resolves nothing and
        // isInstalled answers false.
        assertEquals(false, HostExample.resolved(aliPay, "isInstalled"));

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.wallet";
        handler.activityInfo.name = "com.example.wallet.PayActivity";
        // Registers one activity for an ACTION_VIEW intent on that URI; after that, the same
        // module answers true.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), handler);
        assertEquals(true, HostExample.resolved(aliPay, "isInstalled"));
    }

    @Test
    public void payResolvesTheUnpaidAnswerAndShowsTheSandbox() throws Exception {
        // HostExample.convert turns the word into the parameter's type, and the call's answer is
        // not checked.
        HostExample.call(aliPay, "setAlipaySandbox", "false");
        // The expected answer is PayTask's own for the same order string, and the module's
        // ReadableMap must carry exactly those entries.
        Map<String, String> expected = new PayTask(null).payV2("order", true);
        ReadableMap online = (ReadableMap) HostExample.resolved(aliPay, "pay", "order");
        assertEquals(expected, online.toHashMap());
        assertTrue(online.getString("memo").contains("ONLINE"));

        HostExample.call(aliPay, "setAlipaySandbox", "true");
        ReadableMap sandbox = (ReadableMap) HostExample.resolved(aliPay, "pay", "order");
        // Switching the setting changes the memo that the next pay resolves, from one containing
        // ONLINE to one containing SANDBOX.
        assertTrue(sandbox.getString("memo").contains("SANDBOX"));
    }
}
