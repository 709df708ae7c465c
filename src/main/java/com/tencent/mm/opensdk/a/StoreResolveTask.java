/*
 * Answers a lookup of one transaction in the pay-report store on the store worker. Before the
 * lookup it prunes the pending map with the same call StoreSaveTask makes before saving.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

/**
 * Resolves a transaction's live pending pay record. The callback is answered exactly once: with
 * the record, or with an empty b when there is none, the context is null or anything throws.
 */
final class StoreResolveTask implements Runnable {
    private final Context context;
    private final String transaction;
    private final i.a callback;

    StoreResolveTask(Context context, String transaction, i.a callback) {
        this.context = context;
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void run() {
        i.b record = new i.b();
        try {
            // A null transaction is treated like a null context: the callback gets the empty
            // record.
            if (context != null && transaction != null) {
                SharedPreferences prefs = context.getSharedPreferences(StoreSaveTask.PREFS_NAME, Context.MODE_PRIVATE);
                JSONObject all = i.a(prefs);
                // The map is written back only when this call returns true; otherwise the lookup
                // leaves the file as it was.
                if (i.a(all, System.currentTimeMillis())) {
                    prefs.edit().putString("pending_map", all.toString()).commit();
                }
                JSONObject entry = all.optJSONObject(transaction);
                if (entry != null) {
                    record.partnerId = entry.optString(StoreSaveTask.KEY_PARTNER_ID, null);
                    // The timestamp saved as "w" comes back in aq, and is 0 when it is missing;
                    // absent strings stay null.
                    record.aq = entry.optLong("w", 0);
                    record.J = entry.optString(StoreSaveTask.KEY_PACKAGE_NAME, null);
                }
            }
        } catch (Throwable th) {
            Log.w("MicroMsg.SDK.PayReport", "store resolve ex: " + th.getMessage());
            // A fresh record replaces any fields already copied, so a failure never hands back a
            // partly filled one.
            record = new i.b();
        }
        try {
            // Exceptions from the callback are swallowed, so they cannot escape onto the worker
            // thread.
            callback.a(record);
        } catch (Throwable th) {
        }
    }
}
