/*
 * Lists gallery images and videos, turns content URIs into local files, and manages a media cache
 * folder, all as promise-based methods called from JavaScript. getMediaList runs on a two-thread
 * pool: queryMediaStore pages the MediaStore, and when images fall short of the limit,
 * getWeChatImages fills the gap from the WECHAT_PATHS folders while skipping paths already in the
 * gallery. getContentUri re-encodes or copies the source into the app cache through
 * processMediaFile. If that fails it tries the MediaStore DATA path, and after that it returns the
 * input string. The pool threads share currentCacheSize and lruCache; the constructor queues
 * initializeCache, and cleanCache and removeFromLruCache are synchronized on the module.
 */
package com.seldavo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MediaModule extends ReactContextBaseJavaModule {
    private static final String TAG = "MediaDebug";
    /**
     * A fixed pool of CACHE_CLEAN_THREADS threads, so at most two queued jobs (initial cache scan,
     * listings, cache clearing, size reads) run at once; onCatalystInstanceDestroy shuts it down.
     */
    private final ExecutorService executorService;
    /**
     * Kept for the content resolver, the external files directory that roots the cache, and the
     * package name used to build the FileProvider authority.
     */
    private final ReactApplicationContext reactContext;

    // 定义常量
    private static final String[] WECHAT_PATHS = {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WeiXin",
            Environment.getExternalStorageDirectory() + "/Pictures/WeiXin",
            Environment.getExternalStorageDirectory() + "/DCIM/WeiXin"
    };

    // 缓存管理相关字段
    private final AtomicLong currentCacheSize = new AtomicLong(0);
    /**
     * true selects access order, so iteration runs least-recently-used first. After each put, the
     * eldest entry is dropped once size exceeds LRU_CACHE_SIZE.
     */
    private final LinkedHashMap<String, File> lruCache = new LinkedHashMap<String, File>(LRU_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, File> eldest) {
            // Example: with LRU_CACHE_SIZE at 50, the put that brings the map to 51 entries makes
            // this return true, so the least recently accessed entry is evicted and 50 remain.
            return size() > LRU_CACHE_SIZE;
        }
    };

    /**
     * Thread count for executorService, so a long cache clean can run beside one media listing.
     */
    private static final int CACHE_CLEAN_THREADS = 2;
    /**
     * isFileOld compares whole days, so a file 7 days and 23 hours old counts as 7 days and is
     * kept; only 8 or more days counts as old.
     */
    private static final long MAX_FILE_AGE_DAYS = 7;
    /**
     * 500 MiB, which is 524,288,000 bytes; an unforced cleanCache deletes nothing until
     * currentCacheSize is strictly above this.
     */
    private static final long MAX_CACHE_SIZE_BYTES = 500L * 1024 * 1024;
    /**
     * Both the eviction bound in removeEldestEntry and the initial capacity of lruCache.
     */
    private static final int LRU_CACHE_SIZE = 50;



    /**
     * initializeCache runs on the pool, not on the bridge thread, so currentCacheSize stays 0
     * until that scan ends; a getCacheSize call taken by the second pool thread before then
     * reports 0.
     */
    public MediaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.executorService = Executors.newFixedThreadPool(CACHE_CLEAN_THREADS);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                initializeCache();
            }
        });
    }

    /**
     * type "video" lists videos and any other value lists images; offset and limit page the
     * results, and duration, when above 0, caps video length. It resolves an array of item maps or
     * rejects with "MEDIA_ERROR" if an exception escapes.
     */
    @ReactMethod
    public void getMediaList(String type, int limit, int offset, int duration, Promise promise) {
        executorService.execute(() -> {
            try {
                WritableArray media = Arguments.createArray();
                ContentResolver resolver = reactContext.getContentResolver();
                Log.d(TAG, "开始查询媒体列表，类型: " + type);
                // 1. 获取系统相册结果
                WritableArray systemItems = queryMediaStore(resolver, type, limit, offset, duration);
                // 2. 处理系统相册结果
                for (int i = 0; i < systemItems.size(); i++) {
                    // Each row is rebuilt by copyMap into a fresh WritableMap, so media holds its
                    // own maps and does not hold the ones read back out of systemItems.
                    ReadableMap item = systemItems.getMap(i);
                    WritableMap writableItem = Arguments.createMap();
                    copyMap(item, writableItem);
                    media.pushMap(writableItem);
                }
                // 3. 如果是图片类型且数量不足，补充微信图片
                if ("image".equals(type) && media.size() < limit) {
                    Log.d(TAG, "开始补充微信图片，需要补充数量: " + (limit - media.size()));
                    // 传递系统相册路径用于去重
                    Set<String> systemPaths = new HashSet<>();
                    // Only the paths of rows this page returned are seeded here; the full gallery
                    // is added below so a gallery photo that also sits in a WECHAT_PATHS folder is
                    // never returned twice.
                    for (int i = 0; i < systemItems.size(); i++) {
                        systemPaths.add(systemItems.getMap(i).getString("path"));
                    }

                    // The WeChat images follow all of the gallery's rows, so they are kept out too,
                    // and the page's offset goes on past those rows into the WeChat images.
                    int galleryRows = 0;
                    // An unfiltered query over every image row; galleryRows counts all rows,
                    // including ones queryMediaStore skipped for missing, unreadable or empty
                    // files, and a null DATA value simply enters the set as null.
                    try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                        while (cursor != null && cursor.moveToNext()) {
                            galleryRows++;
                            systemPaths.add(cursor.getString(0));
                        }
                    }
                    // Example: limit 20 with 12 gallery items asks for 8 more; offset 120 against
                    // 100 gallery rows starts 20 images into the WECHAT_PATHS folders, while
                    // offset 30 gives max(0, -70) = 0.
                    WritableArray wechatImages = getWeChatImages(limit - media.size(), Math.max(0, offset - galleryRows), systemPaths);

                    Log.d(TAG, "微信图片补充数量: " + wechatImages.size());
                    // 处理微信图片结果
                    for (int i = 0; i < wechatImages.size(); i++) {
                        ReadableMap item = wechatImages.getMap(i);
                        WritableMap writableItem = Arguments.createMap();
                        copyMap(item, writableItem);
                        media.pushMap(writableItem);
                    }
                }
                Log.d(TAG, "最终返回结果数量: " + media.size());
                // Gallery items come first, followed by the extra images in the order
                // getWeChatImages collected them.
                promise.resolve(media);
            } catch (Exception e) {
                Log.e(TAG, "获取媒体列表失败: " + e.getMessage(), e);
                // Only exceptions escaping this block reach here; queryMediaStore and
                // getWeChatImages absorb their own per-item failures and return partial arrays.
                promise.reject("MEDIA_ERROR", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void getContentUri(String content, Promise promise) {
        Log.d(TAG, "getContentUri started, input URI: " + content);
        try {
            Uri uri = Uri.parse(content);
            ContentResolver resolver = getReactApplicationContext().getContentResolver();
            // getType answers with the provider's declared type and gives null when the provider
            // reports none; the else branch below covers that case by guessing from the path.
            String originalMimeType = resolver.getType(uri);
            Log.d(TAG, "Original mimeType: " + originalMimeType);
            // The default for types that are neither image nor video, for example an audio type,
            // which processMediaFile then copies byte for byte.
            String extension = ".tmp";
            String finalMimeType = originalMimeType;
            if (originalMimeType != null) {
                if (originalMimeType.startsWith("image/")) {
                    // 图片类型：强制使用.jpg扩展名
                    Log.d(TAG, "Image detected, forcing .jpg extension");
                    // Every image ends up as a JPEG file: processMediaFile re-encodes non-JPEG
                    // images and copies JPEG ones, so ".jpg" fits both routes.
                    extension = ".jpg";
                } else if (originalMimeType.startsWith("video/")) {
                    // 视频类型：保持原始格式
                    String[] parts = originalMimeType.split("/");
                    if (parts.length > 1) {
                        // The subtype becomes the extension: "video/mp4" gives ".mp4", and
                        // "video/quicktime" gives ".quicktime".
                        extension = "." + parts[1];
                    }
                    Log.d(TAG, "Video detected, using original extension: " + extension);
                }
            } else {
                // 类型获取失败，使用URI扩展作为后备
                finalMimeType = getMimeTypeFromUri(uri);
                // Only an image guess changes the extension; a video type guessed from the path
                // keeps ".tmp".
                if (finalMimeType != null && finalMimeType.startsWith("image/")) {
                    extension = ".jpg";
                }
                Log.d(TAG, "Inferred mimeType: " + finalMimeType + ", using extension: " + extension);
            }
            // 优先尝试直接复制文件
            Log.d(TAG, "Attempting file processing...");
            String fileUri = processMediaFile(uri, resolver, finalMimeType, extension);
            if (fileUri != null) {
                Log.d(TAG, "File processing succeeded: " + fileUri);
                promise.resolve(fileUri);
                return;
            } else {
                // Reached only when processMediaFile gave null; this next attempt needs a DATA
                // column from the provider, which MediaStore URIs carry.
                Log.d(TAG, "Direct processing failed, attempting to get actual file path...");
                // 尝试获取实际文件路径（MediaStore专用）
                String actualPath = getActualFilePathFromMediaStore(uri, resolver);
                // getActualFilePathFromMediaStore has already checked that the file exists; the
                // check is repeated here before the path is used.
                if (actualPath != null && new File(actualPath).exists()) {
                    Log.d(TAG, "Found actual file path: " + actualPath);
                    // 如果是图片，确保转换为JPG
                    if (actualPath.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|webp|heic|heif)$")) {
                        // The JPEG is written to a new file in the app cache; the source file stays.
                        String jpgPath = convertImageToJpg(actualPath);
                        // When decoding fails, the path to the untouched source file is returned
                        // instead of a converted copy.
                        if (jpgPath != null) {
                            // convertImageToJpg(String) returns a bare path, so the scheme is
                            // added here, whereas the Uri overload returns it with the scheme
                            // already attached.
                            promise.resolve("file://" + jpgPath);
                        } else {
                            promise.resolve("file://" + actualPath);
                        }
                    } else {
                        promise.resolve("file://" + actualPath);
                    }
                    return;
                }
            }
            // The fallback below hands back the original string, so callers must handle getting a
            // content URI back as well as a file URI.
            Log.e(TAG, "All methods failed for URI: " + content);
            // 返回原始URI作为后备
            promise.resolve(content);
        } catch (Exception e) {
            Log.e(TAG, "getContentUri completely failed: " + e.getMessage(), e);
            // 最终后备方案
            promise.resolve(content);
        }
    }

    /**
     * 处理媒体文件，统一图片格式为JPEG
     */
    private String processMediaFile(Uri uri, ContentResolver resolver, String mimeType, String extension) {
        // Both streams are declared outside the try so the finally block can close whichever ones
        // were opened, on every return or exception.
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // The temp file is made before the branch; the image route uses it as the JPEG target,
            // and the copy route writes the raw bytes into it.
            File tempFile = File.createTempFile("media_", extension, getReactApplicationContext().getCacheDir());
            Log.d(TAG, "Temp file created: " + tempFile.getAbsolutePath());

            // A null type, any video type, any other type and "image/jpeg" itself all take the
            // plain copy route; only non-JPEG image types get decoded and re-encoded.
            if (mimeType != null && mimeType.startsWith("image/") && !mimeType.equals("image/jpeg")) {
                // 图片类型且不是JPEG：转换为JPEG
                Log.d(TAG, "Converting image to JPEG format...");
                return convertImageToJpg(uri, resolver, tempFile);
            } else {
                // 视频类型或已经是JPEG：直接复制
                in = resolver.openInputStream(uri);
                // A provider may give a null stream; returning null here sends getContentUri on to
                // its MediaStore-path fallback.
                if (in == null) {
                    Log.e(TAG, "Input stream is null");
                    return null;
                }
                out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }
                Log.d(TAG, "File copy completed, bytes: " + totalBytes);
                out.flush();
                // A zero-byte copy counts as a failure and is deleted, so the caller never gets an
                // empty file as a result.
                if (tempFile.length() == 0) {
                    Log.e(TAG, "Copied file is empty");
                    tempFile.delete();
                    return null;
                }
                return "file://" + tempFile.getAbsolutePath();

            }
        } catch (FileNotFoundException e) {
            // Both catch blocks log and fall through to return null, which getContentUri treats as
            // its signal to try the next method.
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Processing error: " + e.getMessage());
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return null;
    }

    /**
     * 将图片转换为JPEG格式
     */
    private String convertImageToJpg(Uri uri, ContentResolver resolver, File targetFile) {
        // The stream stays outside the try so the finally block can close it even when compress or
        // flush throws.
        FileOutputStream out = null;
        try {
            // Decodes the whole image into memory at full resolution, so large photos cost width ×
            // height × 4 bytes for the usual ARGB_8888 config.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
            if (bitmap == null) {
                Log.e(TAG, "Failed to load bitmap from URI");
                return null;
            }
            Log.d(TAG, "Bitmap loaded, dimensions: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            // 写入JPEG文件
            out = new FileOutputStream(targetFile);
            // Quality 90 on a 0–100 scale; compress returns false when the bitmap cannot be
            // encoded.
            boolean compressSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();

            // On failure the target is deleted, so no partly written JPEG stays behind in the
            // cache directory.
            if (compressSuccess) {
                Log.d(TAG, "Image converted to JPG, size: " + targetFile.length() + " bytes");
                bitmap.recycle(); // 释放内存
                return "file://" + targetFile.getAbsolutePath();
            } else {
                Log.e(TAG, "JPEG compression failed");
                targetFile.delete();
                return null;
            }
        } catch (Exception e) {
            // The target is removed on an exception too, so a failed conversion leaves nothing
            // behind under its name.
            Log.e(TAG, "Image conversion error: " + e.getMessage());
            if (targetFile.exists()) {
                targetFile.delete();
            }
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 将图片文件路径转换为JPEG格式
     */
    private String convertImageToJpg(String imagePath) {
        FileOutputStream out = null;
        try {
            // 从文件路径加载图片
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Set to false so the pixels are decoded in full, which compress needs; true would
            // only fill outWidth and outHeight.
            options.inJustDecodeBounds = false;

            // decodeFile returns null for a missing or undecodable file, and that ends the
            // conversion with null.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode bitmap from path: " + imagePath);
                return null;
            }

            // 创建JPEG文件
            // A new file in the app cache, as processMediaFile makes, so the source is never
            // rewritten.
            File targetFile = File.createTempFile("media_", ".jpg", getReactApplicationContext().getCacheDir());
            out = new FileOutputStream(targetFile);

            boolean compressSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();

            if (compressSuccess) {
                Log.d(TAG, "Image converted to JPG: " + targetFile.getAbsolutePath());
                bitmap.recycle();
                // The caller then gets the new cache file, not imagePath, so the source file is
                // left as it was.
                return targetFile.getAbsolutePath();
            } else {
                Log.e(TAG, "JPEG compression failed for path: " + imagePath);
                targetFile.delete();
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Image conversion from path error: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 从MediaStore获取实际文件路径
     */
    private String getActualFilePathFromMediaStore(Uri uri, ContentResolver resolver) {
        // Reads the DATA column that MediaStore rows carry; providers without that column return
        // null here.
        Cursor cursor = null;
        try {
            // 使用MediaStore查询获取实际文件路径
            String[] projection = {MediaStore.MediaColumns.DATA};
            cursor = resolver.query(uri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex gives -1 when the provider did not return the requested column,
                // and that gives a null path.
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = columnIndex != -1 ? cursor.getString(columnIndex) : null;

                // 验证文件存在性
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // Query failures, such as a SecurityException, are logged and end as null, which lets
            // getContentUri fall back to the input string.
            Log.e(TAG, "MediaStore query error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 获取URI的MIME类型（后备方案）
     */
    private String getMimeTypeFromUri(Uri uri) {
        // Uses only the suffix of the URI path, ignoring case; for example "/x/IMG_1.JPEG" gives
        // "image/jpeg", and a path with no known suffix gives null.
        String path = uri.getPath();
        if (path == null) return null;
        path = path.toLowerCase();
        if (path.matches(".*\\.(jpg|jpeg)$")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".gif")) return "image/gif";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".bmp")) return "image/bmp";
        // Both ".heic" and ".heif" map to the same "image/heic" type.
        if (path.endsWith(".heic") || path.endsWith(".heif")) return "image/heic";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".3gp")) return "video/3gpp";
        if (path.endsWith(".avi")) return "video/avi";
        if (path.endsWith(".mov")) return "video/quicktime";
        return null;
    }

    /**
     * 通用安全关闭资源方法
     */
    private void closeQuietly(Closeable closeable) {
        // Accepts null, so callers can pass streams that were never opened; an IOException is only
        // logged, so the second close in a finally block still runs.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Error closing stream: " + e.getMessage());
            }
        }
    }

    /**
     * Calls cleanCache(true), which deletes every file directly inside the "images" and "videos"
     * folders under the external files directory, and resolves the number of bytes freed.
     */
    @ReactMethod
    public void clearCache(Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The forced clean runs even when currentCacheSize is at or under the size
                    // limit.
                    long cleaned = cleanCache(true);
                    promise.resolve(cleaned);
                } catch (Exception e) {
                    Log.e(TAG, "clearCache error", e);
                    promise.reject("CACHE_CLEAN_FAILED", "Failed to clear cache", e);
                }
            }
        });
    }

    @ReactMethod
    public void getCacheSize(Promise promise) {
        // Reads the in-memory counter instead of walking the disk, so the value reflects the last
        // initializeCache or cleanCache and not later writes.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long size = currentCacheSize.get();
                    promise.resolve(size);
                } catch (Exception e) {
                    Log.e(TAG, "getCacheSize error", e);
                    promise.reject("CACHE_SIZE_FAILED", "Failed to get cache size", e);
                }
            }
        });
    }

    /**
     * Calls a static vendor method through reflection; when the class or method is absent, as on
     * most devices, the exception leads to false, so this never rejects.
     */
    @ReactMethod
    public void isHarmonyOS(Promise promise) {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrandMethod = buildExClass.getMethod("getOsBrand");
            // A null receiver works because getOsBrand is called as a static method.
            String osBrand = (String) getOsBrandMethod.invoke(null);
            // The match ignores case, so "HARMONY" and "harmony" both give true.
            boolean isHarmony = "Harmony".equalsIgnoreCase(osBrand);
            promise.resolve(isHarmony);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * Removes empty files first, then sums every file under the external files directory,
     * including files outside the images and videos folders, into currentCacheSize.
     */
    private void initializeCache() {
        // getExternalFilesDir returns null when shared storage is unavailable, and then the
        // counter stays 0.
        File cacheRoot = reactContext.getExternalFilesDir(null);
        if (cacheRoot != null && cacheRoot.exists()) {
            cleanInvalidCacheFiles();
            long size = calculateFolderSize(cacheRoot);
            currentCacheSize.set(size);
        }
    }

    /**
     * Looks only at files directly inside the images and videos folders; subfolders are left
     * alone.
     */
    private void cleanInvalidCacheFiles() {
        File cacheRoot = reactContext.getExternalFilesDir(null);
        if (cacheRoot == null || !cacheRoot.exists()) return;
        File[] cacheDirs = {
                new File(cacheRoot, "images"),
                new File(cacheRoot, "videos")
        };
        for (File cacheDir : cacheDirs) {
            if (cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // The exists test covers a file removed between listFiles and this check;
                        // the length test removes zero-byte leftovers.
                        if (!file.exists() || file.length() == 0) {
                            if (file.delete()) {
                                Log.d(TAG, "Deleted invalid cache file: " + file.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * force deletes every listed file. Without force, nothing happens unless the counter is above
     * MAX_CACHE_SIZE_BYTES; then files are deleted in listFiles order while the running size stays
     * above the limit, and old files are deleted at any size. Example: counter 600 MiB with 50 MiB
     * files: first file 600 → 550, second 550 → 500, after which only files older than the age
     * limit go.
     */
    private synchronized long cleanCache(boolean force) {
        File cacheRoot = reactContext.getExternalFilesDir(null);
        long cleaned = 0;
        if (cacheRoot == null || !cacheRoot.exists()) return cleaned;
        long currentSize = currentCacheSize.get();
        if (force || currentSize > MAX_CACHE_SIZE_BYTES) {
            File[] cacheDirs = {
                    new File(cacheRoot, "images"),
                    new File(cacheRoot, "videos")
            };
            for (File cacheDir : cacheDirs) {
                if (cacheDir.exists()) {
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // The size is read before delete because a deleted file reports length
                            // 0.
                            long fileSize = file.length();
                            boolean shouldDelete = force ||
                                    isFileOld(file) ||
                                    (currentSize > MAX_CACHE_SIZE_BYTES);

                            // A failed delete, such as on a non-empty subfolder, neither counts
                            // toward cleaned nor lowers currentSize.
                            if (shouldDelete && file.delete()) {
                                cleaned += fileSize;
                                currentSize -= fileSize;
                                // Drops any lruCache entry pointing at the deleted file so the map
                                // does not hand out a missing file.
                                removeFromLruCache(file);
                                Log.d(TAG, "Deleted cache file: " + file.getName());
                            }
                        }
                    }
                }
            }
            // The counter is rewritten only when a cleaning pass ran; otherwise the previous value
            // stays.
            currentCacheSize.set(currentSize);
        }
        // Integer division truncates the log figures, so 1.9 MiB shows as 1MB.
        Log.d(TAG, String.format("Cache cleaned: freed %dMB, current cache: %dMB",
                cleaned / (1024 * 1024),
                currentSize / (1024 * 1024)));
        return cleaned;
    }

    private boolean isFileOld(File file) {
        // File.lastModified gives 0 for a missing or unreadable file, which makes its age huge, so
        // such a file counts as old.
        long ageDays = TimeUnit.MILLISECONDS.toDays(
                System.currentTimeMillis() - file.lastModified());
        return ageDays > MAX_FILE_AGE_DAYS;
    }

    /**
     * Recurses into subfolders; entries that are not plain files are treated as folders, and a
     * folder whose listFiles returns null adds 0.
     */
    private long calculateFolderSize(File folder) {
        long size = 0;
        if (folder == null || !folder.exists()) return size;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else {
                    size += calculateFolderSize(file);
                }
            }
        }
        return size;
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated; a file that
     * cannot be decoded leaves outWidth and outHeight at -1.
     */
    public static int[] getImageDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Returns {0, 0} for an empty path, a missing file, or a source the retriever rejects with
     * IllegalArgumentException.
     */
    public static int[] getVideoDimensions(String videoPath) throws IOException {
        if (TextUtils.isEmpty(videoPath)) {
            return new int[]{0, 0};
        }
        File file = new File(videoPath);
        if (!file.exists()) {
            return new int[]{0, 0};
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int width = 0;
            int height = 0;
            // extractMetadata can return null, and parseInt(null) throws NumberFormatException; if
            // width parses but height does not, width is kept and height stays 0.
            try {
                width = Integer.parseInt(widthStr);
                height = Integer.parseInt(heightStr);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed to parse video dimensions", e);
            }
            return new int[]{width, height};
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid video file: " + videoPath, e);
            return new int[]{0, 0};
        } finally {
            try {
                // A release error is only logged, so it cannot replace the dimensions already
                // being returned.
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "Failed to release MediaMetadataRetriever", e);
            }
        }
    }

    /**
     * Tries opening a read descriptor first, and then reads one byte from a stream; either success
     * counts as accessible.
     */
    private boolean isMediaUriAccessible(Uri uri, ContentResolver resolver) {
        if (uri == null) return false;

        // 尝试使用 openFileDescriptor 检查可访问性
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
            return pfd != null; // 能打开PFD即可访问
        } catch (Exception e) {
            Log.w(TAG, "Media URI not accessible (PFD): " + uri, e);
            // 如果PFD失败，再尝试 openInputStream
            try (InputStream stream = resolver.openInputStream(uri)) {
                // A stream that hits EOF at once counts as inaccessible, and a null stream throws
                // and is caught, which also gives false.
                return stream.read(new byte[1]) != -1; // 尝试读取一个字节确认可读
            } catch (Exception e2) {
                Log.w(TAG, "Media URI not accessible (Stream): " + uri, e2);
                return false;
            }
        }
    }

    /**
     * Cache files are named "media_<assetId>_<millis><ext>" inside "<mediaType>s", so "image"
     * looks in "images"; with several matches the first one listFiles returns wins.
     */
    private File getCacheFile(String mediaType, String assetId) {
        File cacheRoot = reactContext.getExternalFilesDir(null);
        File cacheDir = new File(cacheRoot, mediaType + "s");
        if (!cacheDir.exists()) return null;
        // 查找以 media_assetId_ 开头的文件
        File[] files = cacheDir.listFiles((dir, name) ->
                name.startsWith("media_" + assetId + "_")
        );
        return files != null && files.length > 0 ? files[0] : null;
    }

    /**
     * A cache hit is returned without checking that the source still exists; a miss copies the
     * source through createMediaCache, and permission or I/O failures give null.
     */
    private File handleMediaCache(Uri uri, String mediaType, String assetId, ContentResolver resolver) {
        try {
            // 1. 检查缓存是否存在
            File cachedFile = getCacheFile(mediaType, assetId);
            if (cachedFile != null) {
                return cachedFile;
            }
            // 2. 创建新缓存
            return createMediaCache(uri, mediaType, assetId, resolver);

        } catch (SecurityException e) {
            Log.e(TAG, "权限不足无法访问媒体: " + uri, e);
        } catch (IOException e) {
            Log.e(TAG, "创建缓存失败: " + uri, e);
        }
        return null;
    }

    /**
     * A linear scan by value, since lruCache is keyed by string; only the first key mapping to
     * this file is removed.
     */
    private synchronized void removeFromLruCache(File file) {
        // 遍历 lruCache 找到对应的 key 并移除
        String keyToRemove = null;
        for (Map.Entry<String, File> entry : lruCache.entrySet()) {
            if (entry.getValue().equals(file)) {
                keyToRemove = entry.getKey();
                break;
            }
        }
        if (keyToRemove != null) {
            lruCache.remove(keyToRemove);
        }
    }

    /**
     * The bytes go to a uniquely named temp file first and are renamed only after a non-empty
     * copy, so getCacheFile never sees a half-written "media_" file.
     */
    private File createMediaCache(Uri uri, String mediaType, String assetId, ContentResolver resolver)
            throws IOException, SecurityException {

        // 1. 检查资源可访问性
        if (!isMediaUriAccessible(uri, resolver)) {
            // FileNotFoundException is an IOException, so handleMediaCache logs this and returns
            // null.
            throw new FileNotFoundException("Media source not accessible: " + uri);
        }

        // 2. 准备缓存目录
        File cacheDir = new File(reactContext.getExternalFilesDir(null), mediaType + "s");
        // mkdirs makes any missing parent folders; an exists check comes first because mkdirs
        // returns false when the folder is already there.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Failed to create cache directory");
        }

        // 3. 创建临时文件
        File tempFile = File.createTempFile(
                "temp_" + System.currentTimeMillis() + "_",
                null,
                cacheDir
        );

        // Both streams close at the end of this block, including when the copy throws.
        try (InputStream input = resolver.openInputStream(uri);
             OutputStream output = new FileOutputStream(tempFile)) {

            // 4. 流式写入（使用缓冲提高性能）
            byte[] buffer = new byte[8 * 1024]; // 8KB 缓冲
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            // 5. 验证文件完整性
            if (tempFile.length() == 0) {
                // A zero-byte result counts as a failure, and the catch below deletes the temp
                // file.
                throw new IOException("Created empty cache file");
            }

            // 6. 获取安全扩展名
            String mimeType = resolver.getType(uri);
            // The extension comes from the provider's declared type, not from the source name;
            // unknown types get ".dat".
            String ext = getSafeFileExtension(mimeType);

            // 7. 生成最终文件名（带时间戳防冲突）
            String fileName = "media_" + assetId + "_" + System.currentTimeMillis() + ext;
            File cachedFile = new File(cacheDir, fileName);

            // 8. 重命名为最终缓存文件
            if (!tempFile.renameTo(cachedFile)) {
                throw new IOException("Failed to rename temp file to cache file");
            }

            return cachedFile;
        } catch (Exception e) {
            // 删除失败的临时文件
            if (tempFile.exists()) {
                // Removes the temp file before rethrowing, so failures leave no "temp_" files in
                // the cache folder.
                tempFile.delete();
            }
            throw e;
        }
    }

    /**
     * Case is ignored when matching, so "IMAGE/PNG" gives ".png"; a null or unlisted type such as
     * "video/quicktime" gives ".dat".
     */
    private String getSafeFileExtension(String mimeType) {
        if (mimeType == null) return ".dat"; // 默认扩展名
        switch (mimeType.toLowerCase()) {
            case "image/jpeg":
            case "image/jpg":
                return ".jpg";
            case "image/png":
                return ".png";
            case "image/gif":
                return ".gif";
            case "image/webp":
                return ".webp";
            case "video/mp4":
                return ".mp4";
            case "video/3gpp":
                return ".3gp";
            case "audio/mpeg":
                return ".mp3";
            case "audio/ogg":
                return ".ogg";
            default:
                return ".dat";
        }
    }

    /**
     * Stops taking new jobs, waits up to 5 seconds for running ones, then interrupts them; an
     * interrupt during the wait still forces shutdown and restores the thread's interrupt flag.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // 优雅关闭线程池
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                // shutdownNow also drops queued jobs that never started, so their promises are
                // never settled.
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private WritableArray getWeChatImages(int limit, int offset, Set<String> exclusionSet) {
        WritableArray weChatPhotos = Arguments.createArray();
        // A copy, so adding skipped and returned paths never changes the caller's exclusion set.
        Set<String> uniquePaths = new HashSet<>(exclusionSet); // 初始化去重集合

        // Folders are scanned in WECHAT_PATHS order; the first offset images are skipped, and
        // scanning stops as soon as limit items are collected. A path reachable from more than one
        // folder entry is counted once; limit <= 0 returns an empty array.
        int skipped = 0;
        for (String scanPath : WECHAT_PATHS) {
            // Checked before each folder, so once limit is reached the rest of the folders are not
            // even listed.
            if (weChatPhotos.size() >= limit) break;

            File scanDir = new File(scanPath);
            if (!scanDir.exists() || !scanDir.isDirectory()) continue;

            // 获取并过滤文件列表
            File[] files = scanDir.listFiles((file) -> {
                String path = file.getAbsolutePath();
                return file.isFile() &&
                        isImageFile(file) &&
                        !uniquePaths.contains(path);
            });

            if (files == null || files.length == 0) continue;

            // 排序逻辑（按修改时间→文件名→时间戳）
            Arrays.sort(files, (f1, f2) -> {
                // 主排序：修改时间降序
                int timeCompare = Long.compare(f2.lastModified(), f1.lastModified());
                // Newest modification time first; equal times fall back to name, with "b.jpg"
                // sorted before "a.jpg".
                if (timeCompare != 0) return timeCompare;

                // 次级排序：文件名降序
                int nameCompare = f2.getName().compareTo(f1.getName());
                if (nameCompare != 0) return nameCompare;

                // 三级排序：时间戳降序
                return Long.compare(f2.lastModified(), f1.lastModified());
            });

            // 添加文件到结果集
            for (File file : files) {
                if (weChatPhotos.size() >= limit) break;

                String path = file.getAbsolutePath();
                // Skips a path that an earlier folder already skipped or returned, for example a
                // folder reachable through two WECHAT_PATHS entries.
                if (uniquePaths.contains(path)) continue;
                // Skipped paths are recorded too, so a later folder reaching the same file does
                // not count it toward the offset a second time. Example: offset 3 with 2 images in
                // the first folder and 5 in the second skips both in the first and one in the
                // second, then returns from the second folder's next image.
                if (skipped < offset) {
                    uniquePaths.add(path);
                    skipped++;
                    continue;
                }

                WritableMap photo = createImageItem(file);
                // A null item is left out and does not count toward limit, so the next file can
                // take its place.
                if (photo != null) {
                    weChatPhotos.pushMap(photo);
                    uniquePaths.add(path); // 记录已添加路径
                    Log.d(TAG, "添加微信图片: " + path);
                }
            }
        }
        return weChatPhotos;
    }



    /**
     * 增强图像文件验证
     */
    private boolean isImageFile(File file) {
        // A null, missing or directory entry is rejected before the name is checked.
        if (file == null || !file.exists() || file.isDirectory()) return false;

        // 第一层：扩展名检查
        String name = file.getName().toLowerCase();
        // HEIC and HEIF files are not in this list, so they are never offered from the
        // WECHAT_PATHS folders.
        boolean isSupport = name.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$");

        // 第二层：确认文件非空
        if (isSupport ) {
            try (InputStream is = new FileInputStream(file)) {
                byte[] header = new byte[12];
                // Only emptiness is tested: read returns -1 at once for a zero-byte file, and the
                // header bytes themselves are not checked.
                if (is.read(header) == -1) {
                    Log.w(TAG, "空文件: " + file.getAbsolutePath());
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "文件读取失败: " + file.getAbsolutePath(), e);
                return false;
            }
        }
        Log.v(TAG, "文件校验结果: " + file.getName() + " -> " + isSupport);
        return isSupport;
    }

    /**
     * Builds the same keys as createMediaItemFromCursor, except that it has no duration and its
     * source is "wechat"; any exception gives null, and getWeChatImages then skips the file.
     */
    private WritableMap createImageItem(File file) {
        try {
            WritableMap photo = Arguments.createMap();
            // File.hashCode depends on the path, so the same file gets the same id on each call.
            photo.putString("id", "file_" + file.hashCode());
            photo.putString("name", file.getName());
            photo.putString("path", file.getAbsolutePath());
            photo.putDouble("size", file.length());
            // Milliseconds become seconds with a fraction, matching the seconds that MediaStore
            // DATE_ADDED holds.
            photo.putDouble("dateAdded", file.lastModified() / 1000.0);
            
            // 使用 FileProvider 生成正确的 content:// URI
            Uri uri;
            // On API 24 and above, a content URI is built from the "<package>.provider" authority;
            // getUriForFile throws when the file is outside that provider's configured paths, and
            // the catch below then returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                    reactContext,
                    reactContext.getPackageName() + ".provider",
                    file
                );
            } else {
                uri = Uri.fromFile(file);
            }
            
            // 获取图片宽高
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read; an unreadable image leaves width and height at -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            photo.putInt("width", options.outWidth);
            photo.putInt("height", options.outHeight);
            
            photo.putString("uri", uri.toString());
            photo.putString("source", "wechat");
            
            return photo;
        } catch (Exception e) {
            Log.e(TAG, "创建图片项失败: " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Returns up to limit items, newest modified first. Cursor rows are skipped for offset before
     * any file checks, and rows with missing, unreadable or empty files are dropped without being
     * replaced from the skipped range. Query errors are logged and return what was collected so
     * far.
     */
    private WritableArray queryMediaStore(ContentResolver resolver, String type, int limit, int offset, int duration) {
        WritableArray media = Arguments.createArray();
        Set<String> existingPaths = new HashSet<>();
        Uri collection;
        String[] projection;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder;
        
        if ("video".equals(type)) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
            };
            // duration is compared with the DURATION column in that column's own unit,
            // milliseconds; 0 or less lists videos of any length.
            if (duration > 0) {
                selection = MediaStore.Video.Media.DURATION + " <= ?";
                selectionArgs = new String[]{String.valueOf(duration)};
            }
        } else {
            // Any type other than "video", including null, lists images.
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
        };
        }
        
        // 排序参数（修改时间、名称、添加时间倒序）
        sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC, "
            + MediaStore.MediaColumns.DISPLAY_NAME + " DESC, "
            + MediaStore.MediaColumns.DATE_ADDED + " DESC";

        // 执行查询
        try (Cursor cursor = resolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )) {
            // A null cursor, such as when the provider is unavailable, yields an empty array.
            if (cursor != null) {
                Log.d(TAG, "查询到" + cursor.getCount() + "条记录");

                int count = 0;
                int skip = 0;

                // count < limit is checked after moveToNext, so a limit of 0 still moves the
                // cursor once but adds nothing. Example: offset 20 and limit 10 skip the first 20
                // rows, then take the next 10 rows that pass the checks.
                while (cursor.moveToNext() && count < limit) {
                    if (skip < offset) {
                        skip++;
                        continue;
                    }

                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    // A null DATA value or a path already taken on this page is skipped and does
                    // not count toward limit.
                    if (path == null || existingPaths.contains(path)) {
                        continue;
                    }

                    // 验证文件是否存在
                    File file = new File(path);
                    if (!file.exists()) {
                        Log.w(TAG, "文件不存在，跳过: " + path);
                        continue;
                    }

                    if (!file.canRead()) {
                        Log.w(TAG, "文件不可读，跳过: " + path);
                        continue;
                    }

                    // 验证文件有效性
                    if (file.length() == 0) {
                        Log.w(TAG, "文件大小为0，跳过: " + path);
                        continue;
                    }

                    // 使用辅助方法创建媒体项
                    WritableMap item = createMediaItemFromCursor(cursor, type);
                    if (item != null) {
                        media.pushMap(item);
                        existingPaths.add(path);
                        count++;
                        Log.d(TAG, "添加相册媒体: " + path);
                    }
                    
                }
            }

        } catch (Exception e) {
            // Because the exception is swallowed here, getMediaList still gets whatever was added
            // before the failure.
            Log.e(TAG, "查询媒体库失败", e);
        }

        Log.d(TAG, "系统媒体库查询结果数量: " + media.size());
        return media;
    }

    /**
     * getColumnIndexOrThrow throws for a missing column, and the outer catch turns that into null.
     */
    @SuppressWarnings("deprecation")
    private WritableMap createMediaItemFromCursor(Cursor cursor, String type) {
        try {
            WritableMap item = Arguments.createMap();
            String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));

            item.putString("id", id);
            item.putString("name", name);
            item.putString("path", path);
            item.putDouble("size", size);
            item.putDouble("dateAdded", dateAdded);

            if ("video".equals(type)) {
                // Read only for videos, because only the video projection includes DURATION.
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION));
                item.putDouble("duration", duration);
            }

            int width = 0;
            int height = 0;
            try {
                if ("video".equals(type)) {
                    width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                } else {
                    width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                }
                if ("video".equals(type)) {
                    height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                } else {
                    height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                }
            } catch (Exception e) {
                Log.w(TAG, "无法从游标获取宽高", e);
            }
            // Falls back to reading the file when width is not positive, or when height is not
            // positive and a path exists. Example: a row with width 0 and height 1080 is
            // re-measured from the file.
            if (width <= 0 || (height <= 0 && path != null)) {
                try {
                    int[] dimensions;
                    if ("video".equals(type)) {
                        dimensions = getVideoDimensions(path);
                    } else {
                        dimensions = getImageDimensions(path);
                    }
                    // For images the fallback can give -1 × -1 when decoding fails, and for videos
                    // 0 × 0.
                    width = dimensions[0];
                    height = dimensions[1];
                } catch (Exception e) {
                    Log.w(TAG, "无法从文件获取宽高: " + path, e);
                }
            }

            item.putInt("width", width);
            item.putInt("height", height);

            // 生成正确的 content:// URI
            Uri contentUri;
            if ("video".equals(type)) {
                // The content URI is rebuilt from _ID inside the matching collection, so it points
                // at the same row the item came from.
                contentUri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    Long.parseLong(id)
                );
            } else {
                contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Long.parseLong(id)
                );
            }
            
            item.putString("uri", contentUri.toString());
            // "media_store" marks gallery items, and "wechat" marks items from createImageItem.
            item.putString("source", "media_store");

            return item;
        } catch (Exception e) {
            Log.e(TAG, "创建媒体项失败", e);
            return null;
        }
    }

    /**
     * Makes a deep copy by type, recursing into nested maps and arrays; a Number is written with
     * putInt, and with putDouble only when getInt throws.
     */
    private WritableMap toWritableMap(ReadableMap readableMap) {
        WritableMap writableMap = Arguments.createMap();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);

            switch (type) {
                case Null:
                    writableMap.putNull(key);
                    break;
                case Boolean:
                    writableMap.putBoolean(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    try {
                        writableMap.putInt(key, readableMap.getInt(key));
                    } catch (Exception e) {
                        writableMap.putDouble(key, readableMap.getDouble(key));
                    }
                    break;
                case String:
                    writableMap.putString(key, readableMap.getString(key));
                    break;
                case Map:
                    writableMap.putMap(key, toWritableMap(readableMap.getMap(key)));
                    break;
                case Array:
                    writableMap.putArray(key, toWritableArray(readableMap.getArray(key)));
                    break;
            }
        }

        return writableMap;
    }

    /**
     * Works like toWritableMap but on arrays, keeping element order and recursing into nested
     * containers.
     */
    private WritableArray toWritableArray(ReadableArray readableArray) {
        WritableArray writableArray = Arguments.createArray();

        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);

            switch (type) {
                case Null:
                    writableArray.pushNull();
                    break;
                case Boolean:
                    writableArray.pushBoolean(readableArray.getBoolean(i));
                    break;
                case Number:
                    try {
                        writableArray.pushInt(readableArray.getInt(i));
                    } catch (Exception e) {
                        writableArray.pushDouble(readableArray.getDouble(i));
                    }
                    break;
                case String:
                    writableArray.pushString(readableArray.getString(i));
                    break;
                case Map:
                    writableArray.pushMap(toWritableMap(readableArray.getMap(i)));
                    break;
                case Array:
                    writableArray.pushArray(toWritableArray(readableArray.getArray(i)));
                    break;
            }
        }

        return writableArray;
    }

    /**
     * Accepts null and returns an empty map for it; otherwise it copies by type just as
     * toWritableMap does.
     */
    private WritableMap convertToWritableMap(ReadableMap readableMap) {
        if (readableMap == null) {
            return Arguments.createMap();
        }
        
        WritableMap writableMap = Arguments.createMap();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            
            switch (type) {
                case Null:
                    writableMap.putNull(key);
                    break;
                case Boolean:
                    writableMap.putBoolean(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    try {
                        writableMap.putInt(key, readableMap.getInt(key));
                    } catch (Exception e) {
                        writableMap.putDouble(key, readableMap.getDouble(key));
                    }
                    break;
                case String:
                    writableMap.putString(key, readableMap.getString(key));
                    break;
                case Map:
                    writableMap.putMap(key, convertToWritableMap(readableMap.getMap(key)));
                    break;
                case Array:
                    writableMap.putArray(key, convertToWritableArray(readableMap.getArray(key)));
                    break;
            }
        }
        
        return writableMap;
    }

    /**
     * The array counterpart of convertToWritableMap; unlike that method, it does not check for a
     * null argument.
     */
    private WritableArray convertToWritableArray(ReadableArray readableArray) {
        WritableArray writableArray = Arguments.createArray();
        
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            
            switch (type) {
                case Null:
                    writableArray.pushNull();
                    break;
                case Boolean:
                    writableArray.pushBoolean(readableArray.getBoolean(i));
                    break;
                case Number:
                    try {
                        writableArray.pushInt(readableArray.getInt(i));
                    } catch (Exception e) {
                        writableArray.pushDouble(readableArray.getDouble(i));
                    }
                    break;
                case String:
                    writableArray.pushString(readableArray.getString(i));
                    break;
                case Map:
                    writableArray.pushMap(convertToWritableMap(readableArray.getMap(i)));
                    break;
                case Array:
                    writableArray.pushArray(convertToWritableArray(readableArray.getArray(i)));
                    break;
            }
        }
        
        return writableArray;
    }

    /**
     * Fills an existing target in place instead of returning a new map; a key already in target is
     * overwritten, and nested maps and arrays get fresh copies.
     */
    private void copyMap(ReadableMap source, WritableMap target) {
        ReadableMapKeySetIterator iterator = source.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (source.getType(key)) {
                case Null:
                    target.putNull(key);
                    break;
                case Boolean:
                    target.putBoolean(key, source.getBoolean(key));
                    break;
                case Number:
                    try {
                        target.putInt(key, source.getInt(key));
                    } catch (Exception e) {
                        target.putDouble(key, source.getDouble(key));
                    }
                    break;
                case String:
                    target.putString(key, source.getString(key));
                    break;
                case Map:
                    WritableMap map = Arguments.createMap();
                    copyMap(source.getMap(key), map);
                    target.putMap(key, map);
                    break;
                case Array:
                    WritableArray array = Arguments.createArray();
                    copyArray(source.getArray(key), array);
                    target.putArray(key, array);
                    break;
            }
        }
    }

    /**
     * Appends to target, so elements already in it stay ahead of the copied ones.
     */
    private void copyArray(ReadableArray source, WritableArray target) {
        for (int i = 0; i < source.size(); i++) {
            switch (source.getType(i)) {
                case Null:
                    target.pushNull();
                    break;
                case Boolean:
                    target.pushBoolean(source.getBoolean(i));
                    break;
                case Number:
                    try {
                        target.pushInt(source.getInt(i));
                    } catch (Exception e) {
                        target.pushDouble(source.getDouble(i));
                    }
                    break;
                case String:
                    target.pushString(source.getString(i));
                    break;
                case Map:
                    WritableMap map = Arguments.createMap();
                    copyMap(source.getMap(i), map);
                    target.pushMap(map);
                    break;
                case Array:
                    WritableArray array = Arguments.createArray();
                    copyArray(source.getArray(i), array);
                    target.pushArray(array);
                    break;
            }
        }
    }

    // 重写父类方法
    @Override
    public String getName() {
        // JavaScript reaches this module under the name "Media".
        return "Media";
    }
}
