/*
 * Checks the Media module's listing, copying, cache and OS checks, using files written into the
 * app's directories and rows put into the test media store. Each test registers that store before
 * use, and most calls build a fresh module through media(). The cache test keeps one instance,
 * because the count it waits for lives in that instance. File dates are given in seconds and
 * become both the file's modified time and the row's dates, and those dates decide the listing
 * order.
 */
package com.seldavo.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.huawei.system.BuildEx;
import com.seldavo.HostExample;
import com.seldavo.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.MediaStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaModuleTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Before
    public void registerMediaStore() {
        // Runs before each test, so every test starts with the provider registered.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private NativeModule media() {
        return HostExample.modules(app).get("Media");
    }

    private static File file(File dir, String name, byte[] bytes, long modifiedSeconds) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        // Seconds are multiplied by 1000 because File keeps milliseconds; insertMedia divides
        // back, so 500 here becomes DATE_ADDED 500.
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    private static List<String> values(ReadableArray items, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            values.add(items.getMap(i).getString(key));
        }
        return values;
    }

    private Uri insert(File file, long durationMs) {
        return HostExample.insertMedia(app.getContentResolver(), file, durationMs);
    }

    @Test
    public void imagesComeInTheStoresOrderWithLimitAndOffsetSkippingMissingAndEmptyFiles() throws Exception {
        File dir = new File(app.getFilesDir(), "camera");
        byte[] jpeg = {1, 2, 3};
        // The rows by date are a 500, missing 400, empty 300, d 200 and e 100. The missing file is
        // deleted after its row is added, and empty.jpg has no bytes.
        insert(file(dir, "e.jpg", jpeg, 100), 0);
        Uri first = insert(file(dir, "a.jpg", jpeg, 500), 0);
        insert(file(dir, "empty.jpg", new byte[0], 300), 0);
        insert(file(dir, "d.jpg", jpeg, 200), 0);
        File missing = file(dir, "missing.jpg", jpeg, 400);
        insert(missing, 0);
        missing.delete();

        ReadableArray page = (ReadableArray) HostExample.resolved(media(), "getMediaList", "image", "2", "0", "0");
        // Both skipped rows are left out, so the first page of two holds a and d, newest first.
        assertEquals(Arrays.asList("a.jpg", "d.jpg"), values(page, "name"));
        assertEquals(first.toString(), page.getMap(0).getString("uri"));
        assertEquals("media_store", page.getMap(0).getString("source"));

        page = (ReadableArray) HostExample.resolved(media(), "getMediaList", "image", "2", "1", "0");
        // Offset 1 starts after a, and with the two skipped rows gone the page is d and e.
        assertEquals(Arrays.asList("d.jpg", "e.jpg"), values(page, "name"));
    }

    @Test
    public void weChatImagesFillUpNewestFirstWithoutTheStoresPaths() throws Exception {
        // The module fixed its WeChat folders when its class loaded: external storage then.
        String[] weChatPaths = ReflectionHelpers.getStaticField(MediaModule.class, "WECHAT_PATHS");
        // Index 1 is one of those folders. Its parent's parent becomes the external storage root,
        // so the provider re-created below covers files inside it.
        File weChat = new File(weChatPaths[1]);
        ShadowEnvironment.setExternalStorageDirectory(weChat.getParentFile().getParentFile().toPath());
        // The app's FileProvider re-reads its roots from there when it is attached again.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.seldavo.provider", PackageManager.GET_META_DATA));
        byte[] image = {1, 2, 3};
        // shared.jpg sits in the folder and also has a store row, so it must appear once, as a
        // store item.
        insert(file(weChat, "shared.jpg", image, 400), 0);
        file(weChat, "w1.jpg", image, 100);
        file(weChat, "w3.png", image, 200);
        file(weChat, "w2.jpg", image, 300);
        // The folder files by date are w2 300, w3 200 and w1 100; empty.jpg is the newest but has
        // no bytes.
        file(weChat, "empty.jpg", new byte[0], 500);

        ReadableArray items = (ReadableArray) HostExample.resolved(media(), "getMediaList", "image", "3", "0", "0");
        // Store items come first and then folder files newest first, with png counted as an image,
        // giving shared, w2, w3.
        assertEquals(Arrays.asList("shared.jpg", "w2.jpg", "w3.png"), values(items, "name"));
        assertEquals(Arrays.asList("media_store", "wechat", "wechat"), values(items, "source"));
        for (int i = 1; i < items.size(); i++) {
            assertTrue(items.getMap(i).getString("uri").startsWith("content://com.seldavo.provider/"));
        }

        // The next pages go on from there, and the last one is empty.
        items = (ReadableArray) HostExample.resolved(media(), "getMediaList", "image", "3", "3", "0");
        // Offset 3 skips shared, w2 and w3 across both sources, which leaves w1; offset 6 is past
        // everything.
        assertEquals(Arrays.asList("w1.jpg"), values(items, "name"));
        items = (ReadableArray) HostExample.resolved(media(), "getMediaList", "image", "3", "6", "0");
        assertEquals(0, items.size());
    }

    @Test
    public void videosWithADurationAreTheOnesAtOrUnderIt() throws Exception {
        File dir = new File(app.getFilesDir(), "movies");
        byte[] video = {0, 0, 0, 24};
        // The durations are 20000 ms for long, 5000 for short and 10000 for exact, and the limit
        // passed below is 10000.
        insert(file(dir, "long.mp4", video, 300), 20_000);
        insert(file(dir, "short.mp4", video, 200), 5_000);
        insert(file(dir, "exact.3gp", video, 100), 10_000);
        insert(file(dir, "photo.jpg", video, 400), 0);

        ReadableArray items = (ReadableArray) HostExample.resolved(media(), "getMediaList", "video", "10", "0", "10000");
        // exact.3gp is kept, so the bound is inclusive; long.mp4 is over it. photo.jpg went into
        // the images table, so a video query never sees it. short (date 200) comes before exact
        // (date 100).
        assertEquals(Arrays.asList("short.mp4", "exact.3gp"), values(items, "name"));
        assertEquals(5_000, items.getMap(0).getInt("duration"));
    }

    @Test
    public void getContentUriCopiesIntoTheCache() throws Exception {
        File dir = new File(app.getFilesDir(), "camera");
        dir.mkdirs();
        File png = new File(dir, "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 8x8 PNG is written, because the module's copy of it has to come out as JPEG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String cache = "file://" + app.getCacheDir().getAbsolutePath() + "/";

        String jpg = (String) HostExample.resolved(media(), "getContentUri", insert(png, 0).toString());
        assertTrue(jpg, jpg.startsWith(cache) && jpg.endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(new File(Uri.parse(jpg).getPath()).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was converted rather than
        // copied.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(bytes, 2));

        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        String mp4 = (String) HostExample.resolved(media(), "getContentUri", insert(file(dir, "clip.mp4", video, 1), 0).toString());
        assertTrue(mp4, mp4.startsWith(cache) && mp4.endsWith(".mp4"));
        assertArrayEquals(video, Files.readAllBytes(new File(Uri.parse(mp4).getPath()).toPath()));

        // A photo whose stream comes back empty is read from its path, and stays as it was.
        File photo = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        byte[] original = Files.readAllBytes(photo.toPath());
        Uri photoUri = insert(photo, 0);
        // registerInputStream makes the shadow resolver return these zero bytes, for this URI
        // only.
        shadowOf(app.getContentResolver()).registerInputStream(photoUri, new ByteArrayInputStream(new byte[0]));
        String copy = (String) HostExample.resolved(media(), "getContentUri", photoUri.toString());
        assertTrue(copy, copy.startsWith(cache) && copy.endsWith(".jpg"));
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));

        String nothing = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/999";
        // Row 999 does not exist, and the URI comes back unchanged rather than as a rejection.
        assertEquals(nothing, HostExample.resolved(media(), "getContentUri", nothing));
    }

    @Test
    public void clearCacheEmptiesImagesAndVideosAndGetCacheSizeReportsTheCount() throws Exception {
        File root = app.getExternalFilesDir(null);
        file(new File(root, "images"), "a.jpg", new byte[100], 1);
        file(new File(root, "videos"), "b.mp4", new byte[250], 1);
        // The sizes under the external files root are 100 + 250 + 7 = 357, and only the images and
        // videos folders are clearable.
        file(new File(root, "other"), "c.txt", new byte[7], 1);
        NativeModule media = media();

        // The module counts on its pool, beside the call: wait for the count to land.
        Object size = 0L;
        // Polls the same instance for up to ten seconds until the total reaches 357, because that
        // instance's count is what is awaited.
        for (long end = System.currentTimeMillis() + 10_000; !size.equals(357L) && System.currentTimeMillis() < end; ) {
            size = HostExample.resolved(media, "getCacheSize");
        }
        assertEquals(357L, size);

        // clearCache resolves the bytes freed, 100 + 250 = 350, and leaves other/c.txt, so the
        // total drops to 7.
        assertEquals(350L, HostExample.resolved(media, "clearCache"));
        assertEquals(0, new File(root, "images").list().length);
        assertEquals(0, new File(root, "videos").list().length);
        assertEquals(7L, HostExample.resolved(media, "getCacheSize"));
    }

    @Test
    public void isHarmonyOSOnlyWhereBuildExSaysHarmony() throws Exception {
        assertEquals(false, HostExample.resolved(media(), "isHarmonyOS"));
        // osBrand is static, so it is reset in finally; otherwise it would carry over into later
        // tests in the same JVM.
        BuildEx.osBrand = "Harmony";
        try {
            assertEquals(true, HostExample.resolved(media(), "isHarmonyOS"));
        } finally {
            BuildEx.osBrand = null;
        }
    }
}
