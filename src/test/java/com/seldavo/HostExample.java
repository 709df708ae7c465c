/*
 * Drives the app's native modules from a test JVM the way the JavaScript bridge would. run reads
 * system properties and prepares permissions and media rows. It then either lists every module's
 * bridge methods with their parameter types or makes one call. modules, call, resolved and
 * insertMedia are also the helpers the other tests build on, and each modules call makes fresh
 * module instances, so any state a module keeps lasts only as long as the caller holds that
 * instance.
 */
package com.seldavo;

import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.MediaStoreProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The start: does React Native's part for the app, and no more. It takes the started
 * MainApplication's packages, creates the app package's modules and lists them with their
 * {@code @ReactMethod}s, or calls one as the JavaScript bridge would and prints the promise's answer.
 * -Dgrant=permission,... grants permissions first; -Dmedia=path,... puts files into the media
 * store stand-in first:
 *
 * <pre>mvn -q test -Dtest=HostExample "-Dcall=Permission checkCamera" -Dgrant=android.permission.CAMERA</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        String grant = System.getProperty("grant");
        if (grant != null && !grant.isEmpty()) {
            // The comma-split names are granted as given; a blank property grants nothing.
            shadowOf(app).grantPermissions(grant.split(","));
        }
        // Registers the test provider under the "media" authority that MediaStore's content URIs
        // use, so inserts and module queries both reach it. This has to happen before any insert.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String media = System.getProperty("media");
        if (media != null && !media.isEmpty()) {
            for (String path : media.split(",")) {
                System.out.println("media store: " + insertMedia(app.getContentResolver(), new File(path), 0));
            }
        }
        Map<String, NativeModule> modules = modules(app);
        String call = System.getProperty("call");
        if (call == null || call.trim().isEmpty()) {
            for (NativeModule module : modules.values()) {
                System.out.println(module.getName());
                for (Method method : module.getClass().getMethods()) {
                    if (method.isAnnotationPresent(ReactMethod.class)) {
                        System.out.println("  " + method.getName() + Arrays.stream(method.getParameterTypes())
                                .map(Class::getSimpleName).collect(Collectors.joining(", ", "(", ")")));
                    }
                }
            }
            return;
        }
        // The first word names the module, the second the method, and the rest are its arguments
        // in order. Fewer than two words fails with an index error, and an unknown module name
        // reaches call as null.
        String[] words = call.trim().split("\\s+");
        InvocationOnMock answer = call(modules.get(words[0]), words[1], Arrays.copyOfRange(words, 2, words.length));
        // A method without a Promise prints "returned"; otherwise the line shows the promise
        // method that was hit and its arguments, for example "resolve [true]".
        System.out.println(answer == null ? "returned" : answer.getMethod().getName() + " " + Arrays.toString(answer.getArguments()));
    }

    /** The app package's modules by name, with a resumed plain Activity as the current activity. */
    public static Map<String, NativeModule> modules(MainApplication app) {
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Resuming with a built Activity gives the modules a current activity, as a running app
        // would have.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            // Only the app package's modules are created, and MainReactPackage's are skipped. A
            // later module whose name is already present replaces the earlier one.
            if (reactPackage instanceof SeldavoPackage) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    /** Puts a file into the media store stand-in: a video for mp4, 3gp and mov, else an image. */
    public static Uri insertMedia(ContentResolver resolver, File file, long durationMs) {
        String name = file.getName().toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The store keeps dates in seconds while File.lastModified is in milliseconds, so a file
        // set to 500000 ms is stored as 500.
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        // The 3gp MIME type is set here; every other name has its type guessed from the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                name.endsWith(".3gp") ? "video/3gpp" : URLConnection.guessContentTypeFromName(name));
        // The match runs on the lowercased name, so "CLIP.MP4" also goes to the video table, while
        // DISPLAY_NAME keeps the original case.
        boolean video = name.matches(".*\\.(mp4|3gp|mov)$");
        return resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Calls a {@code @ReactMethod} with the arguments converted to its parameters' types and a
     * Promise last; returns the promise's answer (resolve or reject, with its arguments), waiting
     * for one that comes from another thread, or null for a method without a Promise.
     */
    public static InvocationOnMock call(NativeModule module, String name, String... args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                CompletableFuture<InvocationOnMock> answer = new CompletableFuture<>();
                // Arguments are matched to parameters by index, so the Promise must be last for
                // the words to line up. Too few words fails with an index error.
                for (int i = 0; i < types.length; i++) {
                    // Every method called on the mock completes the future with that invocation.
                    // complete keeps only the first, so a resolve after a reject is not seen.
                    values[i] = types[i] == Promise.class ? mock(Promise.class, invocation -> {
                        answer.complete(invocation);
                        return null;
                    }) : convert(args[i], types[i]);
                }
                method.invoke(module, values);
                // A method whose last parameter is not a Promise returns null at once. Otherwise
                // this waits up to 30 seconds and throws TimeoutException if nothing answers.
                boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
                return promised ? answer.get(30, TimeUnit.SECONDS) : null;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + name + " in " + module.getName());
    }

    /** What the call's promise resolved; fails when it was rejected. */
    public static Object resolved(NativeModule module, String name, String... args) throws Exception {
        InvocationOnMock answer = call(module, name, args);
        // This is only for methods that take a Promise, because call returns null for the others.
        if (!answer.getMethod().getName().equals("resolve")) {
            throw new AssertionError(name + " rejected: " + Arrays.toString(answer.getArguments()));
        }
        return answer.getArgument(0);
    }

    private static Object convert(String arg, Class<?> type) {
        // Only int, double and boolean words are converted; any other parameter type receives the
        // word as a String. A non-number throws NumberFormatException, and any word but "true" (in
        // any case) becomes false.
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(arg);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(arg);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(arg);
        }
        return arg;
    }
}
