/*
 * Supplies the store's worker thread, named after the pay-report store.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/**
 * Makes i's single store worker: a named daemon thread, so a pending store task never keeps the
 * process alive.
 */
final class StoreThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MicroMsg.SDK.PayReport");
        // setDaemon only works before the thread is started, so it is set here, before the
        // executor receives the thread.
        thread.setDaemon(true);
        return thread;
    }
}
