/*
 * Converts a 16-bit PCM WAV file into a one-channel AAC track in an MPEG-4 file and reports the
 * outcome through the callback on the UI thread. run() first walks the RIFF chunks to find the
 * format fields and the sample data. It then feeds the samples through a MediaCodec encoder whose
 * output a MediaMuxer writes to a temporary file beside the output. That file is checked with
 * MediaExtractor for an audio track of about the expected length before it replaces the output
 * path. Any failure deletes the temporary file, and the finally block always stops and releases
 * the muxer and the encoder.
 */
package app.audio2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.text.Charsets;

import net.emysti.emysti_meeting.MainActivity;

import app.callback.DecodeCallback;

public final class WavToM4aConverter implements Runnable {
   public final String outputPath;
   public final MainActivity activity;
   public final String inputPath;
   /**
    * Raised to at least 16000 before it reaches the encoder, so 8000 becomes 16000.
    */
   public final int bitrate;
   public final DecodeCallback callback;

   public WavToM4aConverter(String outputPath, MainActivity activity, String inputPath, int bitrate, DecodeCallback callback) {
      this.outputPath = outputPath;
      this.activity = activity;
      this.inputPath = inputPath;
      this.bitrate = bitrate;
      this.callback = callback;
   }

   @Override
   public final void run() {
      File outputFile = new File(this.outputPath);
      File parent = outputFile.getParentFile();
      // The temporary file goes in the output's own directory so the final renameTo stays within
      // one directory; the activity's cache directory is used only when the output path has no
      // parent.
      File outputDir = parent == null ? this.activity.getCacheDir() : parent;
      File tmp = new File(outputDir, "compress-" + System.nanoTime() + ".m4a");
      MediaCodec aacEnc = null;
      MediaMuxer mux = null;
      // Records whether mux.start() ran, so the normal path and the finally block know whether
      // stop() is due; it is cleared after the normal stop so stop() is not called twice.
      boolean muxerStarted = false;

      try {
         // Defaults used when the WAV has no usable "fmt " chunk
         int audioFormat = 1;
         int sampleRate = 16000;
         int channelCount = 1;
         int bitsPerSample = 16;
         // Used when no "data" chunk is found
         long dataOffset = 44L;
         long dataSize = -1L;

         try (RandomAccessFile wav = new RandomAccessFile(this.inputPath, "r")) {
            long wavLength = wav.length();
            // A file of 44 bytes or less holds no room for samples after a minimal header, so it
            // is rejected.
            if (!(wavLength > 44L)) {
               throw new IllegalStateException("Check failed.");
            }

            byte[] header = new byte[12];
            wav.readFully(header);
            if (!new String(header, 0, 4, Charsets.UTF_8).equals("RIFF")) {
               throw new IllegalStateException("Check failed.");
            }
            if (!new String(header, 8, 4, Charsets.UTF_8).equals("WAVE")) {
               throw new IllegalStateException("Check failed.");
            }

            long offset = 12L;
            byte[] chunkHeader = new byte[8];
            // Each chunk starts with an 8-byte header, a 4-character id and then a little-endian
            // size; the loop ends when another header would not fit.
            while (offset + 8L <= wavLength) {
               long chunkDataOffset = offset + 8L;
               wav.seek(offset);
               wav.readFully(chunkHeader);
               String chunkId = new String(chunkHeader, 0, 4, Charsets.UTF_8);
               // The mask reads the size as unsigned, so sizes above 2^31 do not turn negative.
               long chunkSize = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
               if (chunkId.equals("fmt ") && chunkSize >= 16L) {
                  byte[] fmt = new byte[16];
                  // readFully continues right after the chunk header; only the first 16 bytes are
                  // used: format tag at 0, channels at 2, sample rate at 4, bits per sample at 14.
                  wav.readFully(fmt);
                  ByteBuffer bb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                  audioFormat = bb.getShort(0) & 0xffff;
                  channelCount = bb.getShort(2) & 0xffff;
                  sampleRate = bb.getInt(4);
                  bitsPerSample = bb.getShort(14) & 0xffff;
               } else if (chunkId.equals("data")) {
                  dataOffset = chunkDataOffset;
                  // Clamped to what the file really holds, e.g. a data chunk starting at 36 that
                  // claims 1000 bytes in a 500-byte file yields 464.
                  dataSize = Math.min(chunkSize, wavLength - chunkDataOffset);
                  // Chunks after "data" are never read, so a "fmt " chunk only counts if it comes
                  // first.
                  break;
               }

               // Chunks are padded to an even size
               offset = chunkDataOffset + chunkSize + (chunkSize & 1L);
            }

            // Only 16-bit PCM with a non-empty data chunk is supported
            if (!(audioFormat == 1 && bitsPerSample == 16 && channelCount >= 1 && sampleRate > 0 && dataSize > 0L)) {
               throw new IllegalStateException("Check failed.");
            }
         }

         // The output is always one channel at the WAV's own rate, matching the first-channel copy
         // below.
         MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 1);
         format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
         format.setInteger("bitrate", Math.max(16000, this.bitrate));
         format.setInteger("max-input-size", 16384);
         aacEnc = MediaCodec.createEncoderByType("audio/mp4a-latm");
         aacEnc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
         aacEnc.start();
         // The muxer is created now but started only once the encoder reports its output format.
         mux = new MediaMuxer(tmp.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         // Bytes of one interleaved 16-bit frame
         int bytesPerFrame = channelCount * 2;
         // 2048 frames per read, e.g. 8192 bytes for stereo.
         int frameBytesPerBuf = channelCount * 4096;
         byte[] frameBuf = new byte[frameBytesPerBuf];
         // Counts frames, not bytes; all timestamps are derived from it.
         long samplesWritten = 0L;

         try (RandomAccessFile pcm = new RandomAccessFile(this.inputPath, "r")) {
            pcm.seek(dataOffset);
            long remainingPcmBytes = dataSize;
            boolean inputEos = false;
            boolean outputEos = false;
            int trackIndex = -1;

            // Feeding and draining alternate until the encoder emits its end-of-stream buffer;
            // input stops once end-of-stream is queued.
            while (!outputEos) {
               if (!inputEos) {
                  // Waits up to 10 ms; a negative index means no free buffer yet, so this pass
                  // only drains.
                  int inIdx = aacEnc.dequeueInputBuffer(10000L);
                  if (inIdx >= 0) {
                     ByteBuffer ib = aacEnc.getInputBuffer(inIdx);
                     ib.clear();
                     if (remainingPcmBytes <= 0L) {
                        // An empty buffer with flag 4 (end of stream), stamped just after the last
                        // frame.
                        long eosPtsUs = samplesWritten * 1000000L / sampleRate;
                        aacEnc.queueInputBuffer(inIdx, 0, 0, eosPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEos = true;
                     } else {
                        // Read no more than fits into the input buffer after downmixing
                        int bytesNeeded = (int) Math.min(frameBytesPerBuf, Math.min(remainingPcmBytes, (long) channelCount * ib.capacity()));
                        // Whole frames only, e.g. stereo with 5003 bytes left reads 5000.
                        bytesNeeded -= bytesNeeded % bytesPerFrame;
                        int bytesRead;
                        if (bytesNeeded <= 0) {
                           // A size below one frame ends the input.
                           bytesRead = -1;
                        } else {
                           bytesRead = pcm.read(frameBuf, 0, bytesNeeded);
                        }

                        if (bytesRead <= 0) {
                           long eosPtsUs = samplesWritten * 1000000L / sampleRate;
                           aacEnc.queueInputBuffer(inIdx, 0, 0, eosPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                           inputEos = true;
                        } else {
                           remainingPcmBytes -= bytesRead;
                           // E.g. 16000 frames written at 16000 Hz gives 1,000,000 µs.
                           long ptsUs = samplesWritten * 1000000L / sampleRate;
                           byte[] pcmBuf;
                           int sampleSize;
                           if (channelCount == 1) {
                              sampleSize = bytesRead;
                              pcmBuf = frameBuf;
                           } else {
                              // Keep only the first channel of each frame
                              int inputSamples = bytesRead / bytesPerFrame;
                              sampleSize = inputSamples * 2;
                              pcmBuf = new byte[sampleSize];

                              for (int i = 0; i < inputSamples; ++i) {
                                 int srcOffset = i * bytesPerFrame;
                                 // Rebuilds the little-endian 16-bit value; the high byte
                                 // sign-extends, but the masks below restore the same two bytes.
                                 int srcSample = frameBuf[srcOffset] & 255 | frameBuf[srcOffset + 1] << 8;
                                 int dstOffset = i * 2;
                                 pcmBuf[dstOffset] = (byte) (srcSample & 255);
                                 pcmBuf[dstOffset + 1] = (byte) (srcSample >> 8 & 255);
                              }
                           }

                           ib.put(pcmBuf, 0, sampleSize);
                           // Adds frames, e.g. 8192 stereo bytes adds 2048.
                           samplesWritten += bytesRead / bytesPerFrame;
                           aacEnc.queueInputBuffer(inIdx, 0, sampleSize, ptsUs, 0);
                        }
                     }
                  }
               }

               // Drain all available output; -2 is INFO_OUTPUT_FORMAT_CHANGED
               for (int outIdx = aacEnc.dequeueOutputBuffer(info, 10000L); outIdx >= 0 || outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED; outIdx = aacEnc.dequeueOutputBuffer(info, 0L)) {
                  if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                     if (muxerStarted) {
                        // The format may arrive only once; a second change after start fails the
                        // conversion.
                        throw new IllegalStateException("Check failed.");
                     }

                     // Buffers drained before this point are dropped by the muxerStarted check.
                     trackIndex = mux.addTrack(aacEnc.getOutputFormat());
                     mux.start();
                     muxerStarted = true;
                  } else {
                     ByteBuffer ob = aacEnc.getOutputBuffer(outIdx);
                     // Skip codec config buffers
                     if (ob != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && muxerStarted) {
                        ob.position(info.offset);
                        ob.limit(info.offset + info.size);
                        // Position and limit above restrict the write to the encoded bytes.
                        mux.writeSampleData(trackIndex, ob, info);
                     }

                     // Every dequeued buffer is returned, even skipped ones, or the encoder would
                     // run out of output buffers.
                     aacEnc.releaseOutputBuffer(outIdx, false);
                     // Flag 4 marks end of stream and ends both loops.
                     if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputEos = true;
                        break;
                     }
                  }
               }
            }
         }

         if (muxerStarted) {
            // stop() finishes the MP4 file and must come before the extractor reads it.
            mux.stop();
            muxerStarted = false;
         }

         // Rejects a missing, empty or header-only file.
         if (!(tmp.exists() && tmp.length() > 32L)) {
            throw new IllegalStateException("Check failed.");
         }

         // Verify the written file has an audio track of the expected length
         long expectedDurationUs = samplesWritten * 1000000L / sampleRate;
         MediaExtractor decodedAudio = new MediaExtractor();
         try {
            decodedAudio.setDataSource(tmp.getAbsolutePath());
            Integer decodedTrack = null;
            int trackCount = decodedAudio.getTrackCount();
            for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
               String mime = decodedAudio.getTrackFormat(trackIndex).getString("mime");
               if (mime == null) {
                  continue;
               }
               if (mime.startsWith("audio/")) {
                  decodedTrack = trackIndex;
                  break;
               }
            }

            if (decodedTrack == null) {
               throw new IllegalStateException("Missing decoded M4A audio track");
            }

            MediaFormat decodedFormat = decodedAudio.getTrackFormat(decodedTrack);
            long durationUs = decodedFormat.containsKey("durationUs") ? decodedFormat.getLong("durationUs") : 0L;
            if (!(durationUs > 0L)) {
               throw new IllegalStateException("Check failed.");
            }

            // Up to one second short is accepted: 5,000,000 µs expected needs at least 4,000,000.
            if (!(durationUs >= expectedDurationUs - 1000000L)) {
               throw new IllegalStateException("Check failed.");
            }
         } finally {
            try {
               // Release errors are swallowed so they cannot replace an exception thrown by the
               // checks.
               decodedAudio.release();
            } catch (Exception ignored) {
            }
         }

         if (outputFile.exists()) {
            // The result is not checked; a failed replacement shows up as a renameTo failure
            // below.
            outputFile.delete();
         }

         if (!tmp.renameTo(outputFile)) {
            throw new IllegalStateException("Check failed.");
         }

         // Code 5 is posted only after the file is in place.
         this.activity.runOnUiThread(new UiCallbackTask(this.callback, 5));
      } catch (Exception e) {
         tmp.delete();
         // Every exception ends the same way: the temporary file is removed and code 6 is posted.
         this.activity.runOnUiThread(new UiCallbackTask(this.callback, 6));
      } finally {
         // Reached with muxerStarted still true only when a failure came after mux.start().
         if (muxerStarted && mux != null) {
            try {
               mux.stop();
            } catch (Exception ignored) {
            }
         }

         if (mux != null) {
            try {
               mux.release();
            } catch (Exception ignored) {
            }
         }

         if (aacEnc != null) {
            try {
               // Each of stop() and release() sits in its own try, so release() still runs when
               // stop() throws.
               aacEnc.stop();
            } catch (Exception ignored) {
            }

            try {
               aacEnc.release();
            } catch (Exception ignored) {
            }
         }
      }
   }
}
