/*
 * Stand-in for the engine of the Android video transcoder whose format/ and utils/ files the app vendors in
 * src/main/java/com/norrilia/Transcoder/androidtranscoder: only the members that the app calls. Video coding
 * is a device's work and is not rebuilt here: transcodeVideo writes the input to the output unchanged on a
 * background thread (the MediaFormatStrategy is not applied) and reports progress, completion or failure to
 * the listener on the main thread.
 */
package com.norrilia.Transcoder.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import com.norrilia.Transcoder.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaTranscoder {
    private static final MediaTranscoder INSTANCE = new MediaTranscoder();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        /** @param progress from 0.0 to 1.0 */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike the library's transcodeVideo, which returns a Future that can cancel the work, this
     * one returns nothing and cannot be cancelled.
     */
    public void transcodeVideo(final String inPath, final String outPath, MediaFormatStrategy outFormatStrategy,
                               final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long total = new File(inPath).length();
                    long done = 0;
                    byte[] buffer = new byte[64 * 1024];
                    try (InputStream in = new FileInputStream(inPath);
                         OutputStream out = new FileOutputStream(outPath)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            final double progress = total > 0 ? (double) done / total : 1.0;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTranscodeProgress(progress);
                                }
                            });
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCompleted();
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                }
            }
        }).start();
    }
}
