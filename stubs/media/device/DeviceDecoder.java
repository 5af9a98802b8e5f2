/*
 * Stand-in for the device's audio decoder, for Robolectric: it registers the samples of a 16-bit
 * PCM WAV file with ShadowMediaExtractor as an audio/raw track, with the file's own sample rate
 * and channel count, under the file's path; Robolectric's codec then hands them on as they are.
 * Any other file stays unregistered, as a device finds no audio track in it.
 */
package device;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public final class DeviceDecoder {
    private DeviceDecoder() {
    }

    public static void register(String path) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return;
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !id(bytes, 0).equals("RIFF") || !id(bytes, 8).equals("WAVE")) {
            return;
        }
        int format = 0;
        int channels = 0;
        int sampleRate = 0;
        int bitsPerSample = 0;
        for (int offset = 12; offset + 8 <= bytes.length; ) {
            int size = wav.getInt(offset + 4);
            if (id(bytes, offset).equals("fmt ") && size >= 16) {
                format = wav.getShort(offset + 8);
                channels = wav.getShort(offset + 10);
                sampleRate = wav.getInt(offset + 12);
                bitsPerSample = wav.getShort(offset + 22);
            } else if (id(bytes, offset).equals("data")) {
                if (format == 1 && bitsPerSample == 16 && channels > 0 && sampleRate > 0) {
                    int end = (int) Math.min(bytes.length, (long) offset + 8 + size);
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                            MediaFormat.createAudioFormat("audio/raw", sampleRate, channels),
                            Arrays.copyOfRange(bytes, offset + 8, end));
                }
                return;
            }
            offset += 8 + size + (size & 1);
        }
    }

    private static String id(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
