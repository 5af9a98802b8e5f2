/*
 * Tests compressing a WAV file to M4A through MainActivity's channel, with the device muxer's
 * stand-in and Robolectric's pass-through codec, whose output is the samples that it was fed.
 */
package net.emysti.emysti_meeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavToM4aConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stereoWavIsCompressedFromItsFirstChannel() throws Exception {
        // The two channels have different amplitudes, 12000 and 3000, so a mix of both would not
        // equal the left channel alone.
        byte[] stereo = WavFiles.sine(44100, 1, 12000, 3000);
        String input = WavFiles.write(folder.newFile("in.wav"), 44100, 2, 16, stereo).getPath();
        File output = new File(folder.getRoot(), "out.m4a");

        assertEquals("success: true", RunApp.call("compressToM4a",
                Map.of("inputPath", input, "outputPath", output.getPath(), "bitrate", 8000)));
        // The codec passes through the samples it is fed, and the muxer writes raw sample bytes,
        // so the file must match a mono sine at 12000: only the first channel is fed to the
        // encoder.
        assertArrayEquals(WavFiles.sine(44100, 1, 12000), Files.readAllBytes(output.toPath()));
    }

    @Test
    public void eightBitWavIsRejectedAndLeavesNoFile() throws Exception {
        // An 8-bit mono file holding 16000 bytes of zero samples, which the converter rejects.
        String input = WavFiles.write(folder.newFile("in.wav"), 16000, 1, 8, new byte[16000]).getPath();

        assertEquals("error: COMPRESS_FAILED The WAV file could not be compressed.", RunApp.call("compressToM4a",
                Map.of("inputPath", input, "outputPath", new File(folder.getRoot(), "out.m4a").getPath(),
                        "bitrate", 64000)));
        // Only in.wav remains: the rejected job leaves no out.m4a behind.
        assertArrayEquals(new String[] {"in.wav"}, folder.getRoot().list());
    }
}
