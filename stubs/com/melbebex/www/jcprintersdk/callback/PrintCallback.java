package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * Stand-in for the JC printer SDK's print job callback (the SDK is not served by a registry):
 * onBufferFree asks for up to `count` more labels, onProgress reports the labels printed so far.
 */
public interface PrintCallback {
    void onProgress(int printed, int total, HashMap info);

    void onCancelJob(boolean cancelled);

    void onError(int errorType, int level);

    void onPause(boolean paused);

    void onPausing();

    void onError(int errorType);

    void onResume(boolean resumed);

    void onBufferFree(int committed, int count);
}
