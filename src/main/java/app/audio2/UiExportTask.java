/*
 * Posted to the UI thread when an export job ends: kind 0 reports success to the callback, kind 1
 * failure.
 */
package app.audio2;

import app.export.ExportCallback;

public final class UiExportTask implements Runnable {
    public final ExportCallback callback;
    public final int kind;

    public UiExportTask(ExportCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.onComplete(kind == 0);
    }
}
