/*
 * Starts the app under Robolectric and plays its Dart side: one call, built from -Dmethod and the
 * argument properties present (inputPath, outputPath, path, uri, bitrate), goes to the channel,
 * and the reply is printed as one line. For decodeToWav the device decoder's stand-in first
 * registers the input file. Run it with mvn -q test -Dtest=RunApp -Dmethod=...
 */
package net.emysti.emysti_meeting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import device.DeviceDecoder;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (String key : new String[] {"inputPath", "outputPath", "path", "uri"}) {
            if (System.getProperty(key) != null) {
                arguments.put(key, System.getProperty(key));
            }
        }
        if (System.getProperty("bitrate") != null) {
            arguments.put("bitrate", Integer.parseInt(System.getProperty("bitrate")));
        }
        if ("decodeToWav".equals(System.getProperty("method")) && System.getProperty("inputPath") != null) {
            DeviceDecoder.register(System.getProperty("inputPath"));
        }
        System.out.println(call(System.getProperty("method"), arguments));
    }

    /**
     * Starts MainActivity, sends it one call through the Flutter stand-in, and idles the main
     * looper until the reply has come, for 60 s at the most; the reply comes back as one line.
     */
    public static String call(String method, Map<String, Object> arguments) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.CHANNEL,
                new MethodCall(method, arguments), reply);
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (reply.line == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply.line == null ? "no reply within 60 s" : reply.line;
    }

    /**
     * The Dart side's end of a call: keeps the reply as one line.
     */
    public static final class Reply implements MethodChannel.Result {
        public String line;

        @Override
        public void success(Object result) {
            line = "success: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            line = "error: " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            line = "notImplemented";
        }
    }
}
