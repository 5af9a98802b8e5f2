/*
 * Stand-in for the device's MPEG-4 muxer, for Robolectric: a MediaMuxer shadow that, beside the
 * raw sample bytes that ShadowMediaMuxer writes, keeps each track's format and written samples and,
 * on stop, registers them with ShadowMediaExtractor under the muxer's path, with durationUs from
 * the samples' timestamps, so that the file can be opened again as a device would.
 */
package device;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class ShadowDeviceMuxer extends ShadowMediaMuxer {
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final Map<Long, List<Track>> tracks = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long nativeObject = ReflectionHelpers.getField(muxer, "mNativeObject");
        paths.put(nativeObject, path);
        tracks.put(nativeObject, new ArrayList<>());
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        int trackIndex = ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        Map<String, Object> format = new HashMap<>();
        for (int key = 0; key < keys.length; key++) {
            format.put(keys[key], values[key]);
        }
        tracks.get(nativeObject).add(new Track(ReflectionHelpers.callConstructor(MediaFormat.class,
                ReflectionHelpers.ClassParameter.from(Map.class, format))));
        return trackIndex;
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer buffer, int offset,
            int size, long presentationTimeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, buffer, offset, size, presentationTimeUs, flags);
        Track track = tracks.get(nativeObject).get(trackIndex);
        byte[] sample = new byte[size];
        buffer.duplicate().position(offset).get(sample);
        track.samples.write(sample, 0, size);
        track.timesUs.add(presentationTimeUs);
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        String path = paths.remove(nativeObject);
        for (Track track : tracks.remove(nativeObject)) {
            // The last sample is taken to last as long as the one before it, as a muxer does.
            List<Long> times = track.timesUs;
            long lastUs = times.isEmpty() ? 0L : times.get(times.size() - 1);
            long previousUs = times.size() < 2 ? lastUs : times.get(times.size() - 2);
            long firstUs = times.isEmpty() ? 0L : times.get(0);
            track.format.setLong(MediaFormat.KEY_DURATION, lastUs - firstUs + lastUs - previousUs);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track.format, track.samples.toByteArray());
        }
    }

    private static final class Track {
        final MediaFormat format;
        final ByteArrayOutputStream samples = new ByteArrayOutputStream();
        final List<Long> timesUs = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
        }
    }
}
