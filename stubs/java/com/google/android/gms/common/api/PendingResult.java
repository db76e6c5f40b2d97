/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult,
 * written for the Taxion project (no Google code).
 * await() does the work on the calling thread; setResultCallback() does it on a background
 * thread and hands the result to the callback on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    /** Does the work on the calling thread; a time of 0 means no limit. */
    public abstract R await(long time, TimeUnit units);

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final R result = await(0, TimeUnit.MILLISECONDS);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
