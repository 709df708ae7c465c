/*
 * Drives the pay-report store tasks through i.a and reads every result back through the record
 * that a resolve delivers. All times are relative to now, which is taken once per test instance.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PayReportStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    private i.b resolve(Context context, String transaction) throws InterruptedException {
        LinkedBlockingQueue<i.b> answers = new LinkedBlockingQueue<>();
        // The callback adds to a queue, so the test can wait for the answer that arrives on the
        // store worker.
        i.a(context, transaction, (i.a) answers::add);
        // Waits up to ten seconds for the first answer; null means no answer came.
        i.b record = answers.poll(10, TimeUnit.SECONDS);
        // A second answer would arrive right behind the first.
        assertNull(answers.poll(200, TimeUnit.MILLISECONDS));
        return record;
    }

    @Test
    public void savedRecordsResolveEachToItsOwn() throws Exception {
        // tx1 is saved one second before now with a package, and tx2 at now without one.
        i.a(context, "tx1", "partner1", now - 1000, "com.example.one");
        i.a(context, "tx2", "partner2", now, null);

        i.b first = resolve(context, "tx1");
        assertEquals("partner1", first.partnerId);
        assertEquals(now - 1000, first.aq);
        assertEquals("com.example.one", first.J);
        i.b second = resolve(context, "tx2");
        assertEquals("partner2", second.partnerId);
        assertEquals(now, second.aq);
        assertNull(second.J);
    }

    @Test
    public void removeKeepsOtherPackagesEntries() throws Exception {
        i.a(context, "tx1", "partner1", now, "com.example.one");
        // A remove for another package leaves tx1 in place, because the record names
        // com.example.one.
        i.a(context, "tx1", "com.example.other");
        assertEquals("partner1", resolve(context, "tx1").partnerId);

        i.a(context, "tx1", "com.example.one");
        assertNull(resolve(context, "tx1").partnerId);
    }

    @Test
    public void entryOlderThanTenMinutesDoesNotResolve() throws Exception {
        // 600000 ms is ten minutes, and this entry is five seconds past that, so the resolve's
        // pruning drops it.
        i.a(context, "old", "partner", now - 600_000 - 5_000, "com.example.one");
        assertNull(resolve(context, "old").partnerId);
    }

    @Test
    public void ninthLiveSaveDropsTheOldest() throws Exception {
        for (int n = 0; n < 9; n++) {
            // The times run from now − 9000 for tx0 to now − 1000 for tx8, all live. After the
            // ninth save only eight remain, and tx0, the oldest, is the one gone.
            i.a(context, "tx" + n, "partner" + n, now - 9_000 + n * 1000, "com.example.one");
        }
        assertNull(resolve(context, "tx0").partnerId);
        assertEquals("partner1", resolve(context, "tx1").partnerId);
        assertEquals("partner8", resolve(context, "tx8").partnerId);
    }

    @Test
    public void nullContextAnswersOnceEmpty() throws Exception {
        // With a null context the resolve still answers exactly once, with an empty record: null
        // strings and aq 0.
        i.b record = resolve(null, "tx1");
        assertNull(record.partnerId);
        assertEquals(0, record.aq);
        assertNull(record.J);
    }
}
