/*
 * Reads a JSON map of pending records stored in SharedPreferences under "pending_map", and trims
 * such a map by age and by count. Resolve, remove and save requests are each queued as a task on
 * one shared executor, using the application context where one is available. A failed submission
 * is logged and, for resolve, answered with an empty record.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class i {
    /**
     * One worker thread, so saves, removals and resolves run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new StoreThreadFactory());

    static final class b {
        String J;
        long aq;
        String partnerId;
    }

    interface a {
        void a(b record);
    }

    /**
     * Missing, empty or unparseable stored JSON all yield a fresh empty object.
     */
    static JSONObject a(SharedPreferences prefs) {
        try {
            String raw = prefs.getString("pending_map", null);
            if (raw != null && raw.length() > 0) {
                return new JSONObject(raw);
            }
        } catch (Throwable th) {
        }
        return new JSONObject();
    }

    static void a(Context context, String transaction, a callback) {
        // A null context is passed on as null, unlike the save and remove paths.
        Context storeContext = context != null ? applicationContext(context) : null;
        try {
            executor.execute(new StoreResolveTask(storeContext, transaction, callback));
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "store resolve submit ex: " + th.getMessage());
            try {
                // When submission fails the callback still runs, with an empty record whose fields
                // are unset.
                callback.a(new b());
            } catch (Throwable th2) {
            }
        }
    }

    static void a(Context context, String transaction, String packageName) {
        // A null context, a null or empty transaction, or a null package name skips the request
        // silently.
        if (context != null && transaction != null && transaction.length() != 0 && packageName != null) {
            Context storeContext = applicationContext(context);
            try {
                executor.execute(new StoreRemoveTask(storeContext, transaction, packageName));
            } catch (Throwable th) {
                Log.w("MicroMsg.SDK.PayReport", "store remove submit ex: " + th.getMessage());
            }
        }
    }

    static void a(Context context, String transaction, String partnerId, long timestamp, String packageName) {
        // Same guard, but here a null partnerId skips while packageName may be null.
        if (context != null && transaction != null && transaction.length() != 0 && partnerId != null) {
            Context storeContext = applicationContext(context);
            try {
                executor.execute(new StoreSaveTask(storeContext, partnerId, timestamp, packageName, transaction));
            } catch (Throwable th) {
                Log.w("MicroMsg.SDK.PayReport", "store save submit ex: " + th.getMessage());
            }
        }
    }

    // Drops the entries with the smallest "w" value until no more than 8 remain.
    static void dropOldest(JSONObject all) {
        try {
            // Each pass removes the one entry with the smallest "w"; ten entries take two passes.
            // Non-object entries and a missing "w" count as 0, so they go first; ties keep the
            // first key seen.
            while (all.length() > 8) {
                Iterator<String> iterator = all.keys();
                String oldestKey = null;
                long oldest = Long.MAX_VALUE;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject entry = all.optJSONObject(key);
                    long timestamp = entry != null ? entry.optLong("w", 0) : 0;
                    if (timestamp < oldest) {
                        oldestKey = key;
                        oldest = timestamp;
                    }
                }
                // Only when every entry has "w" equal to Long.MAX_VALUE, since the test is strict.
                if (oldestKey == null) {
                    return;
                }
                all.remove(oldestKey);
            }
        } catch (Throwable th) {
        }
    }

    // Removes entries whose "w" value is missing or more than ten minutes old; returns whether any were removed.
    static boolean a(JSONObject all, long now) {
        boolean changed = false;
        try {
            // Keys are collected first and removed afterwards, so removal does not disturb the
            // live key iterator.
            List<String> expiredKeys = new ArrayList<>();
            Iterator<String> iterator = all.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject entry = all.optJSONObject(key);
                long timestamp = entry != null ? entry.optLong("w", 0) : 0;
                // With now at 1,000,000 and "w" at 300,000, the age is 700,000 ms, above 600,000,
                // so the entry expires.
                if (timestamp <= 0 || now - timestamp > 600000) {
                    expiredKeys.add(key);
                }
            }
            for (int i = 0; i < expiredKeys.size(); i++) {
                all.remove(expiredKeys.get(i));
                changed = true;
            }
            return changed;
        } catch (Throwable th) {
            return changed;
        }
    }

    private static Context applicationContext(Context context) {
        try {
            Context app = context.getApplicationContext();
            if (app != null) {
                return app;
            }
        } catch (Throwable th) {
        }
        // Falls back to the given context when it has no application context or the call throws.
        return context;
    }
}
