/*
 * Checks the Permission module's answers against Robolectric's granted permissions, device brand
 * and external storage setting. Each check is one bridge call that resolves to a Boolean.
 */
package com.seldavo.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.react.bridge.NativeModule;
import com.seldavo.HostExample;
import com.seldavo.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PermissionModuleTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Each test runs against a fresh application, so nothing granted in one test carries into the
     * next.
     */
    private final NativeModule permission = HostExample.modules(app).get("Permission");

    private Object check(String method) throws Exception {
        return HostExample.resolved(permission, method);
    }

    @Test
    public void checkCameraFollowsTheGrant() throws Exception {
        // The same module answers false before the grant and true after it, so it reads the grant
        // on each call.
        assertEquals(false, check("checkCamera"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, check("checkCamera"));
    }

    @Test
    public void audioAndStorageFollowThePermissionOnAnOrdinaryBrand() throws Exception {
        // Under this brand, audio and storage follow the grant alone.
        ShadowBuild.setBrand("google");
        assertEquals(false, check("checkAudio"));
        assertEquals(false, check("checkStorage"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(true, check("checkAudio"));
        assertEquals(true, check("checkStorage"));
    }

    @Test
    public void onASpecialBrandTheProbeDecides() throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        // Storage counts as permitted where external storage can be listed; this device's
        // recorder cannot start (its minimum buffer does not fit stereo frames), whatever the grant.
        assertEquals(true, check("checkStorage"));
        // This directory is never created, so it cannot be listed and storage answers false.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getFilesDir(), "unreadable").toPath());
        assertEquals(false, check("checkStorage"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting audio changes nothing here, because on this brand the module's probe decides.
        assertEquals(false, check("checkAudio"));
    }
}
