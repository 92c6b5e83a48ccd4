package com.solneren.app.mretrofit;

/**
 * Download progress: bytes read so far, the body's length (-1 when unknown), and whether the body
 * has been read to its end.
 */
public interface ProgressListener {

    void onProgress(long progress, long total, boolean done);
}
