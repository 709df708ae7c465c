/*
 * Writes one transaction's pending pay record into the pay-report store on the store worker,
 * rewriting the whole JSON map in one commit. StoreResolveTask and StoreRemoveTask read the same
 * file and the same "pending_map" key, so these names must stay in step across the three tasks.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

/**
 * Saves one pending pay record under its transaction: the partnerId, "w" = its timestamp and,
 * when given, the package name. Expired entries are dropped first and the map is trimmed after.
 */
final class StoreSaveTask implements Runnable {
    /** The one SharedPreferences file of the pay-report store. */
    static final String PREFS_NAME = "MicroMsg.SDK.PayReport";
    /**
     * These are the field names inside each entry, shared with the resolve and remove tasks.
     */
    static final String KEY_PARTNER_ID = "partnerId";
    static final String KEY_PACKAGE_NAME = "packageName";

    private final Context context;
    private final String partnerId;
    /**
     * Saved as "w"; StoreResolveTask hands it back as aq.
     */
    private final long timestamp;
    private final String packageName;
    private final String transaction;

    StoreSaveTask(Context context, String partnerId, long timestamp, String packageName, String transaction) {
        this.context = context;
        this.partnerId = partnerId;
        this.timestamp = timestamp;
        this.packageName = packageName;
        this.transaction = transaction;
    }

    @Override
    public void run() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject all = i.a(prefs);
            i.a(all, System.currentTimeMillis());
            JSONObject entry = new JSONObject();
            entry.put(KEY_PARTNER_ID, partnerId);
            entry.put("w", timestamp);
            // Leaving this key out lets StoreRemoveTask remove the record for any package name.
            if (packageName != null) {
                entry.put(KEY_PACKAGE_NAME, packageName);
            }
            // A second save for the same transaction replaces the earlier record whole.
            all.put(transaction, entry);
            i.dropOldest(all);
            prefs.edit().putString("pending_map", all.toString()).commit();
        } catch (Throwable th) {
            // Any failure, a null context included, is only logged, and nothing is saved.
            Log.w("MicroMsg.SDK.PayReport", "store save ex: " + th.getMessage());
        }
    }
}
