/*
 * A bound service that answers two requests over Binder: a video's length in seconds and a small
 * PNG thumbnail of its first sync frame. Each request first goes to a helper built on the platform
 * MediaMetadataRetriever. When that yields nothing, it goes to one built on
 * FFmpegMediaMetadataRetriever. Every helper opens its own retriever, catches all errors and
 * releases the retriever in a finally block, where release errors are swallowed so they cannot
 * replace the result.
 */
package com.cyvalia.monitorplusflutter;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import wseemann.media.FFmpegMediaMetadataRetriever;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ThumbnailService extends Service {
    /**
     * Log tag; only the FFmpeg helpers log their failures.
     */
    public final String tag = "ThumbnailService";

    /**
     * Handles calls made in this process directly; callers in another process reach it through
     * ThumbnailServiceProxy.
     */
    public final ThumbnailServiceInterface.ThumbnailServiceStub binder = new ThumbnailServiceInterface.ThumbnailServiceStub() {
        // Both operations try the platform retriever first and fall back to FFmpeg.
        @Override
        public double getVideoDuration(String videoPath) {
            Intrinsics.checkNotNullParameter(videoPath, "videoPath");
            Double d = ThumbnailService.this.getDurationMetadata(videoPath);
            // A null from the platform path means failure. The FFmpeg path also returns 0.0 on
            // failure, so a caller cannot tell a zero length from an error.
            return d != null ? d.doubleValue() : ThumbnailService.this.getDurationFFmpeg(videoPath);
        }

        @Override
        public boolean createThumbnail(String videoPath, String thumbnailPath) {
            Intrinsics.checkNotNullParameter(videoPath, "videoPath");
            Intrinsics.checkNotNullParameter(thumbnailPath, "thumbnailPath");
            // The OR short-circuits, so FFmpeg runs only when the platform attempt returns false.
            return ThumbnailService.this.createThumbnailMetadata(videoPath, thumbnailPath) ||
                    ThumbnailService.this.createThumbnailFFmpeg(videoPath, thumbnailPath);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final double getDurationFFmpeg(String videoPath) {
        FFmpegMediaMetadataRetriever retriever = null;
        try {
            retriever = new FFmpegMediaMetadataRetriever();
            // Opens the file through a file Uri and the application context, while the other
            // helpers pass the path directly.
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(new File(videoPath)));
            String duration = retriever.extractMetadata("duration");
            // A missing value counts as 0 ms, and a non-numeric one makes parseLong throw into the
            // catch; 12345 ms becomes 12.345 s.
            long millis = duration != null ? Long.parseLong(duration) : 0L;
            return (double) millis / 1000.0;
        } catch (Throwable e) {
            Log.e(tag, "Failed to retrieve video duration", e);
            return 0.0;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public final Double getDurationMetadata(String videoPath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or non-numeric value gives null, which sends the caller on to FFmpeg.
            Long millis = duration != null ? StringsKt.toLongOrNull(duration) : null;
            return millis != null ? (double) millis / 1000.0 : null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public final boolean createThumbnailFFmpeg(String videoPath, String outputPath) {
        FFmpegMediaMetadataRetriever retriever = null;
        try {
            retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // Time 0 with closest-sync picks the sync frame nearest the start.
            Bitmap frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                // A null frame is turned into an exception so it is logged like any other failure.
                throw new RuntimeException("null frame returned");
            }
            int maxWidth = 100;
            // Keeps the aspect ratio at a width of 100: a 1920×1080 frame gives a ratio of 0.5625
            // and a height of 56 after truncation.
            double ratio = (double) frame.getHeight() / frame.getWidth();
            int height = (int) (ratio * maxWidth);
            Bitmap scaled = Bitmap.createScaledBitmap(frame, maxWidth, height, true);
            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream stream = new FileOutputStream(outputPath)) {
                scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            return true;
        } catch (Throwable e) {
            Log.e(tag, "Failed to create video thumbnail", e);
            return false;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public final boolean createThumbnailMetadata(String videoPath, String outputPath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Zero-sized frames are rejected here, before the ratio divides by the width.
            if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
                return false;
            }
            int maxWidth = 100;
            double ratio = (double) frame.getHeight() / frame.getWidth();
            int height = (int) (ratio * maxWidth);
            Bitmap scaled = Bitmap.createScaledBitmap(frame, maxWidth, height, true);
            try (FileOutputStream stream = new FileOutputStream(outputPath)) {
                scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            return true;
        } catch (Throwable e) {
            // Errors are not logged here, so the FFmpeg fallback's log is the only trace of a
            // failure.
            return false;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
