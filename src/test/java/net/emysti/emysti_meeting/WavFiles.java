/*
 * Makes the WAV files that the tests hand to the app's jobs.
 */
package net.emysti.emysti_meeting;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class WavFiles {
    private WavFiles() {
    }

    /**
     * Writes a PCM WAV file with a 44-byte header in front of the given sample bytes.
     */
    static File write(File file, int sampleRate, int channels, int bitsPerSample, byte[] data) throws IOException {
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1);
        wav.putShort((short) channels).putInt(sampleRate).putInt(sampleRate * blockAlign);
        wav.putShort((short) blockAlign).putShort((short) bitsPerSample);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /**
     * 16-bit little-endian frames of a 440 Hz sine, one amplitude for each channel.
     */
    static byte[] sine(int sampleRate, double seconds, int... amplitudes) {
        int frames = (int) (sampleRate * seconds);
        ByteBuffer data = ByteBuffer.allocate(frames * amplitudes.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int frame = 0; frame < frames; frame++) {
            for (int amplitude : amplitudes) {
                data.putShort((short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * frame / sampleRate)));
            }
        }
        return data.array();
    }
}
