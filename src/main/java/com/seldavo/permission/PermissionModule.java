/*
 * Answers JavaScript queries about camera, microphone and storage permission as the React Native
 * module "Permission", resolving each with a boolean. The camera check probes the hardware below
 * API 23. The audio and storage checks also probe on six listed brands, by starting a recording or
 * by listing external storage. Elsewhere each check uses the runtime permission check in
 * hasPermission. Every check catches its own exceptions and yields false rather than rejecting.
 */
package com.seldavo.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.lang.reflect.Field;

public class PermissionModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext context;

    public PermissionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "Permission";
    }

    @ReactMethod
    public void checkCamera(Promise promise) {
        // The check itself answers false on its own exceptions; this catch also turns an
        // IllegalViewOperationException into false rather than a rejection.
        try {
            promise.resolve(checkCameraPermission(context));
        } catch (IllegalViewOperationException e) {
            promise.resolve(false);
        }
    }


    @ReactMethod
    public void checkAudio(Promise promise) {
        try {
            promise.resolve(checkAudioPermission(context));
        } catch (IllegalViewOperationException e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void checkStorage(Promise promise) {
        try {
            promise.resolve(checkStoragePermission(context));
        } catch (IllegalViewOperationException e) {
            promise.resolve(false);
        }

    }

    /**
     * Granted only when checkSelfPermission returns PERMISSION_GRANTED; any exception is printed
     * and gives false.
     */
    private static boolean hasPermission(Context context, String permission) {
        boolean flag = false;
        try {
            // Debug print of the same comparison; the check runs again on the next line.
            System.out.println("permissionCode" + (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED));
            if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否是特殊的部分国产机型，或者sdk版本小于23,则优先走方法二去判断有无权限
     */
    private static boolean isSpecialDevice() {
        // True below API 23 or for any of six brands, compared lower-cased; used by the audio and
        // storage checks.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.BRAND.toLowerCase().equals("smartisan")
                || Build.BRAND.toLowerCase().equals("xiaomi")
                || Build.BRAND.toLowerCase().equals("oppo")
                || Build.BRAND.toLowerCase().equals("vivo")
                || Build.BRAND.toLowerCase().equals("lenovo")
                || Build.BRAND.toLowerCase().equals("meizu");
    }

    private static boolean isSpecialDevice2() {
        boolean isBrand = Build.BRAND.toLowerCase().equals("smartisan")
                || Build.BRAND.toLowerCase().equals("xiaomi")
                || Build.BRAND.toLowerCase().equals("oppo")
                || Build.BRAND.toLowerCase().equals("vivo")
                || Build.BRAND.toLowerCase().equals("lenovo")
                || Build.BRAND.toLowerCase().equals("meizu");
        // The result depends only on the SDK level: it is true exactly below API 23, since the
        // brand clause also requires that. The camera check uses it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && isBrand);
    }

    /**
     * 检查摄像头权限
     */

    public static boolean checkCameraPermission(Context context) {
        boolean checkCameraPermission = false;
        try {
            // Below API 23 permissions are granted at install time, so the camera is probed by
            // opening it and applying its parameters; any failure there means no permission.
            if (isSpecialDevice2()) {
                System.out.println("权限判断，是 特殊机型或android6.0以下, " + "Build.BRAND: " + Build.BRAND);
                boolean isHasPermission = true;
                Camera camera = null;
                try {
                    camera = Camera.open();
                    Camera.Parameters parameters = camera.getParameters();
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    isHasPermission = false;
                } finally {
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isHasPermission = false;
                        } finally {
                            // On vivo the answer is read reflectively from the camera's
                            // mHasPermission field instead; if that field is absent, the exception
                            // reaches the outer catch and gives false.
                            if (Build.BRAND.toLowerCase().equals("vivo")) {
                                Field field = camera.getClass().getDeclaredField("mHasPermission");
                                field.setAccessible(true);
                                return (Boolean) field.get(camera);
                            }
                            return isHasPermission;
                        }
                    }
                    // Reached when Camera.open failed or returned null, so no camera means no
                    // permission.
                    return false;
                }
            } else {
                return hasPermission(context, Manifest.permission.CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when an exception escapes the probe, leaving false.
        return checkCameraPermission;
    }

    /**
     * 检查录音权限
     */
    public static boolean checkAudioPermission(Context context) {
        boolean checkAudioPermission = false;
        try {
            if (isSpecialDevice()) {
                // Probes with 44.1 kHz stereo 16-bit PCM; if the minimum buffer size comes back as
                // a negative error code, the AudioRecord constructor throws and the outer catch
                // gives false.
                int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                try {
                    // This throws IllegalStateException when the recorder did not initialize; the
                    // exception is only printed.
                    mAudioRecord.startRecording();
                } catch (IllegalStateException e) {
                    // 无法开始录音，按录音状态判断为无权限
                    e.printStackTrace();
                } finally {
                    // Counts as permitted only when the recorder actually entered the recording
                    // state. The recorder is released even when stop() throws; that throw goes to
                    // the outer catch and gives false.
                    checkAudioPermission = mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                    // 在finally块里释放录音
                    try {
                        mAudioRecord.stop();
                    } finally {
                        mAudioRecord.release();
                    }
                    return checkAudioPermission;
                }
            } else {
                return hasPermission(context, Manifest.permission.RECORD_AUDIO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the outer catch.
        return false;
    }

    /**
     * 检查存储权限
     */
    public static boolean checkStoragePermission(Context context) {
        boolean ret = false;
        try {
            if (isSpecialDevice()) {
                // 能列出外部存储目录即视为有存储权限（没有读取权限时 listFiles 返回 null）
                ret = Environment.getExternalStorageDirectory().listFiles() != null;
            } else {
                // Off the special path, only read access is checked; write access is not.
                ret = hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            // Any exception leaves ret at false.
            System.out.println("checkStoragePermission catch");
            e.printStackTrace();
        }
        return ret;
    }
}
