/*
 * Tests the app's start and its channel: a started MainActivity answers calls on the main looper.
 */
package net.emysti.emysti_meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void callMissingAnArgumentIsAnsweredWithInvalidArgumentOnTheMainLooper() {
        // setup() runs onCreate, which calls configureFlutterEngine and registers the channel
        // handler before the call is sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RunApp.Reply reply = new RunApp.Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.CHANNEL,
                new MethodCall("decodeToWav", Map.of("outputPath", "out.wav")), reply);
        // No reply yet: even an argument error is posted to the main looper rather than answered
        // inline.
        assertNull(reply.line);
        // Idling runs the posted reply, which sets the line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error: INVALID_ARGUMENT The argument inputPath is missing.", reply.line);
    }

    @Test
    public void otherMethodIsNotImplemented() throws Exception {
        // An unknown method name falls to the default case.
        assertEquals("notImplemented", RunApp.call("transcribe", Map.of()));
    }
}
