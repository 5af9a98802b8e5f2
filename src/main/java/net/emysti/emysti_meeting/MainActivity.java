/*
 * The app's activity. It opens the channel net.emysti.emysti_meeting/audio, whose calls from the
 * Dart screen run the decode, compress and export jobs on one background thread and are answered
 * through a MainThreadResult.
 */
package net.emysti.emysti_meeting;

import android.net.Uri;

import app.audio.BackgroundTask;
import app.audio2.WavToM4aConverter;
import app.callback.DecodeCallback;
import app.channel.MainThreadResult;
import app.export.ExportCallback;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every call gets its own MainThreadResult, and every job goes to the one executor below, so a job
 * replies only after every job queued before it has finished.
 */
public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "net.emysti.emysti_meeting/audio";

    /**
     * With a single thread, jobs run one at a time in the order the calls arrived, and a long
     * decode delays a later export or compress.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, channelResult) -> {
                    // The jobs end on the executor thread, so their callbacks reply through this
                    // wrapper, which posts each reply to the main looper. An argument error given
                    // on this thread is posted the same way and arrives only when the main looper
                    // next runs.
                    MainThreadResult result = new MainThreadResult(channelResult);
                    switch (call.method) {
                        case "decodeToWav":
                            // When an argument is missing, hasArguments has already sent the
                            // error, so the case returns without starting a job and without a
                            // second reply.
                            if (hasArguments(call, result, "inputPath", "outputPath")) {
                                // Turns the job's boolean into the channel reply: true becomes
                                // success(true), false becomes this error code and message.
                                DecodeCallback decoded = success -> reply(result, success, "DECODE_FAILED",
                                        "The audio file could not be decoded.");
                                // The constructor takes the output path first, then the activity,
                                // the input path and the callback; the trailing 1 is the kind this
                                // case passes for decoding.
                                executor.execute(new BackgroundTask(call.argument("outputPath"), this,
                                        call.argument("inputPath"), decoded, 1));
                            }
                            return;
                        case "compressToM4a":
                            if (hasArguments(call, result, "inputPath", "outputPath", "bitrate")) {
                                DecodeCallback compressed = success -> reply(result, success, "COMPRESS_FAILED",
                                        "The WAV file could not be compressed.");
                                executor.execute(new WavToM4aConverter(call.argument("outputPath"), this,
                                        call.argument("inputPath"), call.<Integer>argument("bitrate"), compressed));
                            }
                            return;
                        case "exportFile":
                            // The uri string is parsed into a Uri for the destination, and the
                            // path is wrapped as a File for the source.
                            if (hasArguments(call, result, "path", "uri")) {
                                ExportCallback exported = success -> reply(result, success, "EXPORT_FAILED",
                                        "The file could not be exported.");
                                // This overload takes the activity, the destination Uri, the
                                // source File and the callback; 2 is the kind this case passes for
                                // exporting.
                                executor.execute(new BackgroundTask(this, Uri.parse(call.argument("uri")),
                                        new File(call.<String>argument("path")), exported, 2));
                            }
                            return;
                        default:
                            // Any other method name is answered notImplemented, also through the
                            // wrapper.
                            result.notImplemented();
                    }
                });
    }

    /**
     * Replies INVALID_ARGUMENT naming the first key that the call lacks, and tells whether all
     * were there.
     */
    private static boolean hasArguments(MethodCall call, MainThreadResult result, String... keys) {
        // Keys are checked in the order given, and a key mapped to null counts as missing. For
        // example, decodeToWav with only outputPath reports "The argument inputPath is missing."
        for (String key : keys) {
            if (call.argument(key) == null) {
                // Only the first missing key is reported, because the method returns right after
                // this error.
                result.error("INVALID_ARGUMENT", "The argument " + key + " is missing.", null);
                return false;
            }
        }
        return true;
    }

    /**
     * On success Dart always receives true; a failure carries the case's own code and message and
     * no details.
     */
    private static void reply(MainThreadResult result, boolean success, String code, String message) {
        if (success) {
            result.success(true);
        } else {
            result.error(code, message, null);
        }
    }
}
