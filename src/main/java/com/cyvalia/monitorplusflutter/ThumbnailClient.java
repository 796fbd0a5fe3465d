/*
 * Fetches video thumbnails and durations from a bound ThumbnailService and passes each result to a
 * callback. getThumbnailAsync and getDurationAsync queue work on a single-thread executor, so
 * calls run one at a time. Each task builds a per-file key, and callService connects, runs the
 * binder call and falls back to a default on failure. A RemoteException counts as a crash for that
 * key in SharedPreferences, and once a key reaches maxCrashes, later calls for it return the
 * default without contacting the service. service, bindLatch and bound are shared with the
 * ServiceConnection callbacks under lock.
 */
package com.cyvalia.monitorplusflutter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ThumbnailClient {
    public final Context context;
    public final String tag = "ThumbClient";
    public final long timeoutMs = 5000L;
    /**
     * With a limit of 1, one RemoteException blocks a key from then on, because counts persist in
     * preferences and nothing here lowers them.
     */
    public final int maxCrashes = 1;
    public final ExecutorService executor;
    public final Object lock;
    public boolean bound;
    public final ServiceConnection connection;
    public ThumbnailServiceInterface service;
    /**
     * Non-null while a bind is pending or live; connect waits on it and onServiceConnected counts
     * it down.
     */
    public CountDownLatch bindLatch;
    public final SharedPreferences prefs;

    public ThumbnailClient(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        this.context = appContext;
        this.executor = Executors.newSingleThreadExecutor();
        this.lock = new Object();
        this.prefs = appContext.getSharedPreferences("thumb_poison_v1", Context.MODE_PRIVATE);
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                synchronized (lock) {
                    service = ThumbnailServiceInterface.ThumbnailServiceStub.asInterface(binder);
                    if (bindLatch != null) {
                        bindLatch.countDown();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (lock) {
                    service = null;
                    // A fresh latch keeps connect from calling bindService again, so it waits up
                    // to the timeout for this binding to connect again.
                    bindLatch = new CountDownLatch(1);
                }
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // The latch is dropped and the binding undone, so the next connect binds from
                // scratch.
                synchronized (lock) {
                    service = null;
                    bindLatch = null;
                    if (bound) {
                        try {
                            context.unbindService(this);
                        } catch (Throwable ignored) {
                        }
                        bound = false;
                    }
                }
            }
        };
    }

    public final void getThumbnailAsync(String videoPath, String thumbnailPath, Function1 onResult) {
        Intrinsics.checkNotNullParameter(videoPath, "videoPath");
        Intrinsics.checkNotNullParameter(thumbnailPath, "thumbnailPath");
        Intrinsics.checkNotNullParameter(onResult, "onResult");
        // onResult runs on the executor thread, not on the caller's thread.
        this.executor.execute(() -> loadThumbnail(videoPath, onResult, thumbnailPath));
    }

    public final void getDurationAsync(String videoPath, Function1 onResult) {
        Intrinsics.checkNotNullParameter(videoPath, "videoPath");
        Intrinsics.checkNotNullParameter(onResult, "onResult");
        this.executor.execute(() -> loadDuration(videoPath, onResult));
    }

    /**
     * Returns the connected service, or null if binding fails or no connection arrives within
     * timeoutMs. Only a caller that finds no latch calls bindService, and the wait happens outside
     * lock so the connection callbacks can take it.
     */
    public final ThumbnailServiceInterface connect() {
        CountDownLatch latch;
        synchronized (lock) {
            ThumbnailServiceInterface current = this.service;
            if (current != null) {
                return current;
            }
            if (this.bindLatch == null) {
                this.bindLatch = new CountDownLatch(1);
                try {
                    Intent intent = new Intent(this.context, ThumbnailService.class);
                    this.bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
                    if (!this.bound) {
                        Log.e(this.tag, "bindService returned false");
                        this.bindLatch = null;
                        return null;
                    }
                } catch (Throwable e) {
                    Log.e(this.tag, "bindService failed", e);
                    this.bindLatch = null;
                    return null;
                }
            }
            latch = this.bindLatch;
            Intrinsics.checkNotNull(latch);
        }
        try {
            // The await result is ignored, and the service field decides the outcome below.
            latch.await(this.timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            ThumbnailServiceInterface resolved = this.service;
            if (resolved == null) {
                // Dropping the latch after a timeout lets the next connect call bindService again.
                this.bindLatch = null;
            }
            return resolved;
        }
    }

    public final void disconnect() {
        synchronized (lock) {
            if (this.bound) {
                try {
                    this.context.unbindService(this.connection);
                } catch (Throwable ignored) {
                }
                this.bound = false;
            }
            this.service = null;
            this.bindLatch = null;
        }
        // After shutdown the executor rejects new tasks, so the async methods must not be called
        // once disconnected.
        this.executor.shutdown();
    }

    /**
     * Returns the callback result, or defaultValue when the key is blocked, when no connection is
     * made or when the call throws. Only a RemoteException raises the crash count.
     */
    public final Object callService(final String key, final Object defaultValue, final Function1 callback) {
        if (getCrashCount(key) >= this.maxCrashes) {
            return defaultValue;
        }
        Object result;
        ThumbnailServiceInterface svc = connect();
        if (svc != null) {
            try {
                // Function1 does not declare it, but the binder call may still throw RemoteException
                if (false) {
                    throw (RemoteException) null;
                }
                result = callback.invoke(svc);
            } catch (RemoteException remoteException) {
                int incrementCrashCount = incrementCrashCount(key);
                Log.e(this.tag, "Thumbnail service died on '" + key + "' (crash #" + incrementCrashCount + "/" + this.maxCrashes + ")", remoteException);
                result = defaultValue;
            } catch (Throwable e) {
                Log.e(this.tag, "Thumbnail call failed on '" + key + "'", e);
                result = defaultValue;
            }
        } else {
            result = defaultValue;
        }
        return result;
    }

    public final String buildCacheKey(String type, String path) {
        // File size and modification time are part of the key, so a replaced file starts with a
        // fresh crash count; for example, a 2048-byte file with lastModified 5000 gives
        // thumb|/a.mp4|2048:5000.
        String signature = "0:0";
        try {
            File file = new File(path);
            signature = file.length() + ":" + file.lastModified();
        } catch (Throwable ignored) {
        }
        return type + "|" + path + "|" + signature;
    }

    public final int getCrashCount(String key) {
        return this.prefs.getInt(key, 0);
    }

    public final int incrementCrashCount(String key) {
        // The new count is returned even if saving it throws.
        int next = getCrashCount(key) + 1;
        try {
            this.prefs.edit().putInt(key, next).apply();
            return next;
        } catch (Throwable th) {
            return next;
        }
    }

    private final void loadThumbnail(String videoPath, Function1 onResult, String thumbnailPath) {
        String cacheKey = buildCacheKey("thumb", videoPath);
        Object value = callService(cacheKey, false, service ->
                ((ThumbnailServiceInterface) service).createThumbnail(videoPath, thumbnailPath));
        onResult.invoke(value);
    }

    private final void loadDuration(String videoPath, Function1 onResult) {
        String cacheKey = buildCacheKey("dur", videoPath);
        Object value = callService(cacheKey, 0.0, service ->
                ((ThumbnailServiceInterface) service).getVideoDuration(videoPath));
        // The default 0.0 and the service result are both read as a Number and converted to
        // double.
        onResult.invoke(((Number) value).doubleValue());
    }
}
