/*
 * Runs one of several background jobs chosen by an integer kind, with up to four untyped arguments
 * cast to the types that job needs. Kind 0 cancels a work id on every scheduler in a list and then
 * reschedules through Schedulers. Kind 1 decodes the first audio track of a file and writes it
 * as a 16 kHz mono 16-bit PCM WAV. Kind 2 copies a local file to a content Uri. Other kinds report
 * an error to a MainThreadResult. The decode and export jobs report success or failure by posting
 * a task to the activity's UI thread.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import app.audio2.UiCallbackTask;
import app.audio2.UiExportTask;
import app.callback.DecodeCallback;
import app.channel.MainThreadResult;
import app.export.ExportCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import net.emysti.emysti_meeting.MainActivity;

/**
 * Holds the job selector and its arguments, all fixed at construction; run reads them once and
 * casts each to the type its branch needs, so a wrong argument order fails with ClassCastException
 * when run is called.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * The arguments are stored as given with no checks; the last parameter becomes kind, which
     * selects the branch in run.
     */
    public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        try {
            // Every branch returns on its own; cases 3 and default do the same thing.
            switch (kind) {
                case 0: {
                    List<Scheduler> schedulers = (List<Scheduler>) first;
                    WorkGenerationalId workId = (WorkGenerationalId) second;
                    Configuration config = (Configuration) third;
                    WorkDatabase database = (WorkDatabase) fourth;
                    // Each scheduler cancels the spec id before the rescheduling call receives the
                    // same list.
                    for (Scheduler scheduler : schedulers) {
                        scheduler.cancel(workId.getWorkSpecId());
                    }
                    Schedulers.schedule(config, database, schedulers);
                    return;
                }
                case 1: {
                    String outPath = (String) first;
                    MainActivity activity = (MainActivity) second;
                    String inputPath = (String) third;
                    DecodeCallback callback = (DecodeCallback) fourth;
                    File outFile = new File(outPath);
                    File parent = outFile.getParentFile();
                    // The temporary file goes next to the output, or into the activity's cache
                    // directory when the output path has no parent, so the finished WAV can be
                    // moved into place by a rename; nanoTime in the name keeps concurrent decodes
                    // apart.
                    File tempFile = new File(parent == null ? activity.getCacheDir() : parent,
                            "decode-" + System.nanoTime() + ".wav");
                    MediaExtractor extractor = new MediaExtractor();
                    MediaCodec decoder = null;
                    try {
                        extractor.setDataSource(inputPath);
                        // Scans track indices from 0 up to the track count and stops at the first
                        // whose mime starts with audio/; if none matches, the
                        // NoSuchElementException reaches the catch below and the failure callback
                        // runs.
                        IntIterator iterator = RangesKt.until(0, extractor.getTrackCount()).iterator();
                        MediaFormat format;
                        String mime;
                        int trackIndex;
                        // Pick the first audio track
                        while (true) {
                            if (!iterator.hasNext()) {
                                throw new NoSuchElementException("Collection contains no element matching the predicate.");
                            }
                            trackIndex = iterator.nextInt();
                            String trackMime = extractor.getTrackFormat(trackIndex).getString("mime");
                            if (trackMime != null && trackMime.startsWith("audio/")) {
                                format = extractor.getTrackFormat(trackIndex);
                                mime = format.getString("mime");
                                if (mime == null) {
                                    throw new IllegalStateException("No audio mime");
                                }
                                break;
                            }
                        }
                        extractor.selectTrack(trackIndex);
                        // These defaults apply only when the container format lacks the keys; an
                        // output-format-changed event from the decoder later replaces them.
                        int sampleRate = format.containsKey("sample-rate") ? format.getInteger("sample-rate") : 16000;
                        int channels = format.containsKey("channel-count") ? format.getInteger("channel-count") : 1;
                        decoder = MediaCodec.createDecoderByType(mime);
                        decoder.configure(format, null, null, 0);
                        decoder.start();
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        // Reserves 44 zero bytes first so PCM data starts at offset 44, and the
                        // real header is written over them once the total length is known.
                        RandomAccessFile randomAccessFile = new RandomAccessFile(tempFile, "rw");
                        try {
                            randomAccessFile.setLength(0L);
                            // Placeholder for the WAV header, written once the data length is known
                            randomAccessFile.write(new byte[44]);
                            // position is a fractional index into the current chunk's mono frames,
                            // in source-rate units, and it persists across chunks so resampling
                            // stays continuous at chunk boundaries.
                            double position = 0.0;
                            long dataLength = 0L;
                            boolean outputEnded = false;
                            boolean inputEnded = false;
                            int carrySample = 0;
                            boolean hasCarry = false;
                            while (!outputEnded) {
                                if (!inputEnded) {
                                    // Waits up to 10 ms (the timeout is in microseconds) for a
                                    // free input buffer; a negative index means none was free and
                                    // input is tried again on the next pass.
                                    int inputIndex = decoder.dequeueInputBuffer(10000L);
                                    if (inputIndex >= 0) {
                                        ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                                        Intrinsics.checkNotNull(inputBuffer);
                                        inputBuffer.clear();
                                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                                        if (sampleSize >= 0) {
                                            long sampleTime = extractor.getSampleTime();
                                            decoder.queueInputBuffer(inputIndex, 0, sampleSize,
                                                    sampleTime < 0L ? 0L : sampleTime, 0);
                                            extractor.advance();
                                        } else {
                                            // Flag 4 is end of stream: an empty buffer carrying it
                                            // tells the decoder no more input follows, and
                                            // inputEnded stops further input polling.
                                            decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                            inputEnded = true;
                                        }
                                    }
                                }
                                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000L);
                                // Drains every ready output: -2 is a format change and
                                // non-negative values are buffers, while any other negative code,
                                // such as try-again, leaves the inner loop to feed more input.
                                while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        MediaFormat outputFormat = decoder.getOutputFormat();
                                        if (outputFormat.containsKey("sample-rate")) {
                                            sampleRate = outputFormat.getInteger("sample-rate");
                                        }
                                        if (outputFormat.containsKey("channel-count")) {
                                            channels = outputFormat.getInteger("channel-count");
                                        }
                                    } else {
                                        ByteBuffer output = decoder.getOutputBuffer(outputIndex);
                                        // Copies only the valid region [offset, offset+size) out
                                        // of the codec buffer into a private array so the buffer
                                        // can be released right after.
                                        if (output != null && bufferInfo.size > 0) {
                                            output.position(bufferInfo.offset);
                                            output.limit(bufferInfo.offset + bufferInfo.size);
                                            int size = bufferInfo.size;
                                            byte[] chunk = new byte[size];
                                            output.get(chunk);
                                            if (channels == 1 && sampleRate == 16000) {
                                                // Input already at 16 kHz mono is written raw;
                                                // clearing the low bit drops a trailing odd byte, so
                                                // only whole 16-bit samples are written, e.g. 1023
                                                // bytes give 1022.
                                                int evenSize = size & ~1;
                                                if (evenSize > 0) {
                                                    randomAccessFile.write(chunk, 0, evenSize);
                                                    dataLength += evenSize;
                                                }
                                            } else {
                                                // Down-mix 16-bit PCM frames to mono
                                                int frameCount = size / (Math.max(1, channels) * 2);
                                                int[] mono = new int[frameCount];
                                                int channelCount = Math.max(1, channels);
                                                for (int frame = 0; frame < frameCount; frame++) {
                                                    int sum = 0;
                                                    for (int channel = 0; channel < channelCount; channel++) {
                                                        int index = (frame * channelCount + channel) * 2;
                                                        // The low byte is masked to unsigned while the high
                                                        // byte keeps its sign, so the pair forms a signed
                                                        // little-endian 16-bit sample.
                                                        sum += chunk[index] & 0xff | chunk[index + 1] << 8;
                                                    }
                                                    mono[frame] = sum / channelCount;
                                                }
                                                if (sampleRate == 16000) {
                                                    int byteCount = frameCount * 2;
                                                    byte[] pcm = new byte[byteCount];
                                                    for (int frame = 0; frame < frameCount; frame++) {
                                                        int sample = mono[frame];
                                                        int index = frame * 2;
                                                        // Stores each mono sample back as little-endian: low
                                                        // byte first, then the next 8 bits.
                                                        pcm[index] = (byte) (sample & 0xff);
                                                        pcm[index + 1] = (byte) (sample >> 8 & 0xff);
                                                    }
                                                    if (byteCount != 0) {
                                                        randomAccessFile.write(pcm);
                                                        dataLength += byteCount;
                                                    }
                                                } else if (frameCount > 0) {
                                                    // Linear resampling to 16 kHz, carrying the position and last sample across chunks
                                                    double step = (double) sampleRate / 16000;
                                                    ArrayList<Byte> resampled = new ArrayList<>(frameCount * 2);
                                                    double frames;
                                                    while (true) {
                                                        frames = frameCount;
                                                        if (!(position < frames)) {
                                                            break;
                                                        }
                                                        // Linear interpolation between the frame at
                                                        // floor(position) and the next one, e.g. start=100,
                                                        // end=200 and fraction 0.25 give 125.
                                                        int index = (int) Math.floor(position);
                                                        double fraction = position - index;
                                                        int start;
                                                        if (index < 0 && hasCarry) {
                                                            start = carrySample;
                                                        } else {
                                                            // The index passes through coerceIn with
                                                            // bounds 0 and frameCount-1 before indexing mono.
                                                            start = mono[RangesKt.coerceIn(index, 0, frameCount - 1)];
                                                        }
                                                        int end;
                                                        // When the following frame lies beyond this chunk,
                                                        // the start sample is held instead of reading past
                                                        // the array.
                                                        if (++index < frameCount) {
                                                            end = mono[RangesKt.coerceIn(index, 0, frameCount - 1)];
                                                        } else {
                                                            end = start;
                                                        }
                                                        // The interpolated value passes through
                                                        // coerceIn with bounds -32768 and 32767,
                                                        // the signed 16-bit range, before being split into
                                                        // two little-endian bytes.
                                                        int sample = RangesKt.coerceIn(
                                                                (int) ((end - start) * fraction + start), -32768, 32767);
                                                        resampled.add(Byte.valueOf((byte) (sample & 0xff)));
                                                        resampled.add(Byte.valueOf((byte) (sample >> 8 & 0xff)));
                                                        position += step;
                                                    }
                                                    // Subtracting the chunk length rebases position onto
                                                    // the next chunk, e.g. a final position of 1025.3
                                                    // with 1024 frames continues at 1.3.
                                                    carrySample = mono[frameCount - 1];
                                                    position -= frames;
                                                    if (!resampled.isEmpty()) {
                                                        int byteCount = resampled.size();
                                                        byte[] pcm = new byte[byteCount];
                                                        for (int index = 0; index < byteCount; index++) {
                                                            pcm[index] = resampled.get(index).byteValue();
                                                        }
                                                        randomAccessFile.write(pcm);
                                                        dataLength += byteCount;
                                                    }
                                                    hasCarry = true;
                                                }
                                            }
                                        }
                                        // The buffer goes back to the codec before the
                                        // end-of-stream flag is checked; breaking with outputEnded
                                        // set ends both loops.
                                        decoder.releaseOutputBuffer(outputIndex, false);
                                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                            outputEnded = true;
                                            break;
                                        }
                                    }
                                    // Later polls use a zero timeout, so only output that is
                                    // already ready is drained without waiting.
                                    outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0L);
                                }
                            }
                            // The data size is rounded down to an even byte count and narrowed to
                            // int for the 32-bit header fields.
                            int dataSize = (int) (dataLength & ~1L);
                            if (dataSize > 0) {
                                // 16 kHz mono 16-bit PCM WAV header
                                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                                Charset charset = Charsets.UTF_8;
                                header.put("RIFF".getBytes(charset));
                                header.putInt(dataSize + 36);
                                header.put("WAVEfmt ".getBytes(charset));
                                header.putInt(16);
                                header.putShort((short) 1);
                                header.putShort((short) 1);
                                header.putInt(16000);
                                header.putInt(32000);
                                header.putShort((short) 2);
                                header.putShort((short) 16);
                                header.put("data".getBytes(charset));
                                header.putInt(dataSize);
                                // Seeks back to the start to overwrite the zero bytes reserved
                                // earlier.
                                randomAccessFile.seek(0L);
                                randomAccessFile.write(header.array());
                            } else {
                                // Producing no audio data counts as failure, so the catch below
                                // deletes the temporary file.
                                throw new IllegalStateException("Check failed.");
                            }
                        } catch (Throwable th) {
                            // On any failure the file and the error go to
                            // CloseableKt.closeFinally before the error is rethrown; on success
                            // the file is closed just below.
                            CloseableKt.closeFinally(randomAccessFile, th);
                            throw th;
                        }
                        randomAccessFile.close();
                        // Any existing output is removed first so it cannot block the rename that
                        // replaces it.
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        if (!tempFile.renameTo(outFile)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        activity.runOnUiThread(new UiCallbackTask(callback, 3));
                    } catch (Exception e) {
                        tempFile.delete();
                        activity.runOnUiThread(new UiCallbackTask(callback, 4));
                    } finally {
                        // stop and release each sit in their own try so a failing stop still lets
                        // release run, and cleanup errors never hide the outcome already reported.
                        if (decoder != null) {
                            try {
                                decoder.stop();
                            } catch (Exception e) {
                            }
                        }
                        if (decoder != null) {
                            try {
                                decoder.release();
                            } catch (Exception e) {
                            }
                        }
                        try {
                            extractor.release();
                        } catch (Exception e) {
                        }
                    }
                    return;
                }
                case 2: {
                    MainActivity activity = (MainActivity) first;
                    Uri uri = (Uri) second;
                    File file = (File) third;
                    ExportCallback callback = (ExportCallback) fourth;
                    try {
                        // Mode "wt" opens the destination for writing with truncation, so no bytes
                        // from earlier, longer content remain after the copy.
                        OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt");
                        if (output == null) {
                            // A null stream from the resolver is turned into an exception so it
                            // takes the same failure path as I/O errors.
                            throw new IllegalStateException("Destination unavailable");
                        }
                        try {
                            FileInputStream input = new FileInputStream(file);
                            try {
                                ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(input, th);
                                throw th;
                            }
                            input.close();
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(output, th);
                            throw th;
                        }
                        output.close();
                        // Code 0 is posted only after both streams have closed without error.
                        activity.runOnUiThread(new UiExportTask(callback, 0));
                        return;
                    } catch (Exception e) {
                    }
                    activity.runOnUiThread(new UiExportTask(callback, 1));
                    return;
                }
                case 3: {
                    MainThreadResult result = (MainThreadResult) first;
                    String code = (String) second;
                    String message = (String) third;
                    // Forwards the code, the message and the fourth argument as details to the
                    // wrapped result's error method.
                    result.result.error(code, message, fourth);
                    return;
                }
                default: {
                    MainThreadResult result = (MainThreadResult) first;
                    String code = (String) second;
                    String message = (String) third;
                    result.result.error(code, message, fourth);
                    return;
                }
            }
        } catch (Throwable th) {
            // Rethrows anything from the branches, including checked I/O exceptions, without run
            // having to declare them.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
