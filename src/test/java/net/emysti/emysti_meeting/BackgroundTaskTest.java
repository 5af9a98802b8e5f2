/*
 * Tests the jobs that BackgroundTask runs: decoding to WAV and exporting a file, each started
 * through MainActivity's channel, and rescheduling work as WorkManager hands it in.
 */
package net.emysti.emysti_meeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import app.audio.RescheduleExample;

import device.DeviceDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs its call through RunApp.call, which starts a new MainActivity and waits up to 60
 * s for the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    /**
     * Each test gets an empty folder, so listing its root shows exactly the files that the test
     * and the job left behind.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Left channel at 12000 and right at 0: averaging the two gives 6000, and 44100 Hz must come
     * down to 16000 Hz.
     */
    @Test
    public void stereoRecordingIsDecodedToA16KilohertzMonoMix() throws Exception {
        // The left channel swings at 12000 and the right is silent, so the mix swings at 6000.
        String input = WavFiles.write(folder.newFile("in.wav"), 44100, 2, 16,
                WavFiles.sine(44100, 1, 12000, 0)).getPath();
        File output = new File(folder.getRoot(), "out.wav");
        // Registering the input gives the media extractor an audio track for this path; without it
        // the decode finds no track.
        DeviceDecoder.register(input);

        assertEquals("success: true", RunApp.call("decodeToWav",
                Map.of("inputPath", input, "outputPath", output.getPath())));
        // The header fields are read at their fixed little-endian offsets: 22 holds the channel
        // count, 24 the sample rate, 34 the bits per sample and 40 the data size.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(output.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        // One second at 16000 Hz, mono, 16-bit, gives 16000 × 2 = 32000 bytes; the 64-byte slack
        // allows 32 samples lost or gained in resampling.
        assertEquals(32000, wav.getInt(40), 64);
        for (int sample = 0; sample < wav.getInt(40) / 2; sample++) {
            // The same 440 Hz sine taken at the output rate of 16000; the tolerance of 600 is 10%
            // of the 6000 amplitude.
            double expected = 6000 * Math.sin(2 * Math.PI * 440 * sample / 16000);
            assertEquals("sample " + sample, expected, wav.getShort(44 + sample * 2), 600);
        }
    }

    @Test
    public void sixteenKilohertzMonoRecordingKeepsItsSamples() throws Exception {
        // 16000 Hz × 0.5 s gives 8000 frames, which is 16000 bytes of mono 16-bit data.
        byte[] samples = WavFiles.sine(16000, 0.5, 10000);
        String input = WavFiles.write(folder.newFile("in.wav"), 16000, 1, 16, samples).getPath();
        File output = new File(folder.getRoot(), "out.wav");
        DeviceDecoder.register(input);

        assertEquals("success: true", RunApp.call("decodeToWav",
                Map.of("inputPath", input, "outputPath", output.getPath())));
        // The whole file, its 44-byte header included, must come out byte for byte the same when
        // the input is already 16 kHz mono 16-bit.
        assertArrayEquals(Files.readAllBytes(Path.of(input)), Files.readAllBytes(output.toPath()));
    }

    @Test
    public void fileWithNoAudioTrackFailsAndLeavesNoFile() throws Exception {
        String input = folder.newFile("notes.txt").getPath();
        Files.write(new File(input).toPath(), "no audio here".getBytes());
        // The file has no RIFF header, so register adds no track and the decode fails.
        DeviceDecoder.register(input);

        assertEquals("error: DECODE_FAILED The audio file could not be decoded.", RunApp.call("decodeToWav",
                Map.of("inputPath", input, "outputPath", new File(folder.getRoot(), "out.wav").getPath())));
        // Only the input is left: the failed decode leaves no partial out.wav.
        assertArrayEquals(new String[] {"notes.txt"}, folder.getRoot().list());
    }

    @Test
    public void exportOverALongerFileLeavesOnlyTheNewBytes() throws Exception {
        File source = folder.newFile("source.bin");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        File destination = folder.newFile("destination.bin");
        // The destination starts with 1000 zero bytes, so ending with exactly 3 bytes shows the
        // old file was truncated, not overwritten in place.
        Files.write(destination.toPath(), new byte[1000]);

        assertEquals("success: true", RunApp.call("exportFile",
                Map.of("path", source.getPath(), "uri", Uri.fromFile(destination).toString())));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void exportOfAMissingFileFails() throws Exception {
        // The source does not exist, so the copy fails and the export reports EXPORT_FAILED.
        assertEquals("error: EXPORT_FAILED The file could not be exported.", RunApp.call("exportFile",
                Map.of("path", new File(folder.getRoot(), "missing.bin").getPath(),
                        "uri", Uri.fromFile(new File(folder.getRoot(), "copy.bin")).toString())));
    }

    @Test
    public void finishedWorkIsCancelledAndWaitingWorkIsScheduled() {
        // The finished "upload" job leaves the pending list and the two waiting requests get
        // scheduled; the tags are sorted, so their order is fixed.
        assertEquals("pending before: [upload]\npending after: [cleanup, sync]",
                RescheduleExample.reschedule("upload", List.of("cleanup", "sync")));
    }
}
