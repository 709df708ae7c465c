/*
 * Runs as one task on the pay-report store worker. It reads the pending map, deletes the
 * transaction's record if the record matches, and writes the whole map back under "pending_map" in
 * the file that StoreSaveTask names.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

/**
 * Removes a transaction's pending pay record when it was saved for the given package or for none.
 */
final class StoreRemoveTask implements Runnable {
    private final Context context;
    private final String transaction;
    private final String packageName;

    StoreRemoveTask(Context context, String transaction, String packageName) {
        this.context = context;
        this.transaction = transaction;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(StoreSaveTask.PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject all = i.a(prefs);
            JSONObject entry = all.optJSONObject(transaction);
            if (entry == null) {
                return;
            }
            // A record saved without a package is removed for any caller. A null packageName
            // therefore removes only such records, because equals(null) is false.
            String saved = entry.optString(StoreSaveTask.KEY_PACKAGE_NAME, null);
            if (saved == null || saved.equals(packageName)) {
                all.remove(transaction);
                // commit writes synchronously on this worker thread, so the change is on disk
                // before the task ends.
                prefs.edit().putString("pending_map", all.toString()).commit();
            }
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "store remove ex: " + th.getMessage());
        }
    }
}
