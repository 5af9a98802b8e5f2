/*
 * Posted to the UI thread when a decode or compress job ends: kinds 3 (decoded) and 5 (compressed)
 * report success to the callback, kinds 4 and 6 report failure.
 */
package app.audio2;

import app.callback.DecodeCallback;

public final class UiCallbackTask implements Runnable {
    public final DecodeCallback callback;
    public final int kind;

    public UiCallbackTask(DecodeCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.onComplete(kind == 3 || kind == 5);
    }
}
