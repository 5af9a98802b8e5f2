/*
 * Wraps a channel call's Result so that a reply given on any thread reaches it on the main
 * looper; an error goes there as a BackgroundTask of kind 3.
 */
package app.channel;

import android.os.Handler;
import android.os.Looper;

import app.audio.BackgroundTask;

import io.flutter.plugin.common.MethodChannel;

public final class MainThreadResult implements MethodChannel.Result {
    public final MethodChannel.Result result;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadResult(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        handler.post(() -> result.success(value));
    }

    @Override
    public void error(String code, String message, Object details) {
        handler.post(new BackgroundTask(this, code, message, details, 3));
    }

    @Override
    public void notImplemented() {
        handler.post(result::notImplemented);
    }
}
