/*
 * Tests the bridge's audio player under Robolectric by registering an extractor track of repeated
 * 16-bit samples and a decoder that copies its input to its output, then checking what reaches the
 * audio track and which handler scripts the page receives. The listener records each write and the
 * track's channel count, and it signals the first write. It can also block on gate, so a test can
 * act while a write is still in progress. The tests cover volume clamping, playback to completion,
 * pause, resume and stop, and the error codes for unusable tracks.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest extends MediaTestBase {
    /**
     * The listener appends on the playback thread while the test thread iterates, so a
     * copy-on-write list keeps that iteration consistent.
     */
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final CountDownLatch firstWrite = new CountDownLatch(1);
    /**
     * A zero count makes the listener's await return at once. The pause test swaps in a one-count
     * latch to hold the player inside its first write, and removeListener counts it down so no
     * write stays blocked after a test.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    /**
     * Written on the playback thread and read by the test thread, so it is volatile.
     */
    private volatile int channels;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // Copies the buffer so later assertions see the bytes exactly as they were at this write.
        written.add(data.clone());
        channels = track.getChannelCount();
        firstWrite.countDown();
        try {
            // The wait is bounded, so a gate that is never released holds a write for at most 5 s.
            gate.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    };

    /** A 16-bit PCM track of samples 0x1234 behind path, decoded by a pass-through decoder. */
    private void addSong(String path, String mime, int bytes) {
        // Defaults to a 44100 Hz stereo format.
        addSong(path, MediaFormat.createAudioFormat(mime, 44100, 2), bytes);
    }

    private void addSong(String path, MediaFormat format, int bytes) {
        byte[] pcm = new byte[bytes];
        // Each step of 2 writes the low byte 0x34 and then the high byte 0x12, giving
        // little-endian 0x1234 samples; bytes must be even so that i + 1 stays inside the array.
        for (int i = 0; i < bytes; i += 2) {
            pcm[i] = 0x34;
            pcm[i + 1] = 0x12;
        }
        // The track is keyed by the data source built from the path, which is the same path later
        // passed to playAudioPlayer.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, Uri.parse(path), null), format, pcm);
    }

    private void addDecoder(String mime) {
        // The decoder uses 1024-byte input and output buffers and copies input to output
        // unchanged, so any change in the written samples comes from the player's volume.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    @After
    public void removeListener() {
        // Listener registration is static, so it is removed here to keep it from seeing writes
        // made by later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
        gate.countDown();
    }

    @Test
    public void playsAtTheSetVolumeToCompletion() {
        ShadowAudioTrack.addAudioDataListener(listener);
        addSong("/music/song.m4a", "audio/mp4a-latm", 4096);
        addDecoder("audio/mp4a-latm");
        // Before anything plays, the position reads -1.
        assertEquals(-1, bridge.getAudioPlayerPosition(0));
        bridge.setAudioPlayerVolume(0, 150);
        // 150 clamps to 100, and -3 below clamps to 0.
        assertEquals(100, bridge.getAudioPlayerVolume(0));
        bridge.setAudioPlayerVolume(0, -3);
        assertEquals(0, bridge.getAudioPlayerVolume(0));
        bridge.setAudioPlayerVolume(0, 50);

        bridge.playAudioPlayer(0, "/music/song.m4a");
        assertNotNull(awaitScript("AndroidHandler.OnAudioPlayerStarted(0)"));
        assertNotNull(awaitScript("AndroidHandler.OnAudioPlayerCompletion(0)"));
        // Completion leaves the position at 0, while stopping, as in the next test, gives -1.
        assertEquals(0, bridge.getAudioPlayerPosition(0));
        int total = 0;
        for (byte[] data : written) {
            total += data.length;
        }
        // All 4096 decoded bytes reach the track, however many writes they are split into.
        assertEquals(4096, total);
        // 0x1234 (4660) at 50% is 2330 (0x091A), little-endian
        assertEquals(0x1A, written.get(0)[0] & 0xff);
        // This is the high byte of the scaled sample.
        assertEquals(0x09, written.get(0)[1] & 0xff);
        assertEquals(2, channels);

        // Clearing earlier scripts lets the wait below match this song's completion and not the
        // first song's.
        scripts.clear();
        // The same samples in a one-channel format.
        addSong("/music/mono.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), 2048);
        bridge.playAudioPlayer(0, "/music/mono.m4a");
        assertNotNull(awaitScript("AndroidHandler.OnAudioPlayerCompletion(0)"));
        assertEquals(1, channels);   // mono data on a mono track, not at double speed
    }

    @Test
    public void pauseHoldsPlaybackUntilResumeAndStopEndsIt() throws Exception {
        ShadowAudioTrack.addAudioDataListener(listener);
        addSong("/music/long.m4a", "audio/mp4a-latm", 8192);
        addDecoder("audio/mp4a-latm");
        // A one-count gate holds playback inside its first write until the test releases it.
        gate = new CountDownLatch(1);
        bridge.playAudioPlayer(0, "/music/long.m4a");
        // Waiting for the first write guarantees the pause below lands in the middle of playback.
        assertTrue(firstWrite.await(5, TimeUnit.SECONDS));
        bridge.pauseAudioPlayer(0);
        // The held write is released only after the pause has been requested.
        gate.countDown();
        assertNotNull(awaitScript("AndroidHandler.OnAudioPlayerStarted(0)"));
        // While paused, this time and the looper run must produce no completion script.
        pause(300);
        idle();
        assertNull(find("AndroidHandler.OnAudioPlayerCompletion"));
        bridge.resumeAudioPlayer(0);
        assertNotNull(awaitScript("AndroidHandler.OnAudioPlayerCompletion(0)"));

        scripts.clear();
        bridge.playAudioPlayer(0, "/music/long.m4a");
        assertNotNull(awaitScript("AndroidHandler.OnAudioPlayerStarted(0)"));
        bridge.pauseAudioPlayer(0);
        // Stopping a paused player still ends it, so the position returns to -1.
        bridge.stopAudioPlayer(0);
        assertEquals(-1, bridge.getAudioPlayerPosition(0));
    }

    @Test
    public void reportsMissingAudioTrackAndBadTrackFormat() {
        // The only track has a video MIME type, so no audio track is found and the error code is
        // -2.
        addSong("/music/clip.mp4", "video/avc", 1024);
        bridge.playAudioPlayer(0, "/music/clip.mp4");
        assertEquals("AndroidHandler.OnAudioPlayerError(0, -2)", awaitScript("AndroidHandler.OnAudioPlayerError"));

        scripts.clear();
        // The format carries only a MIME type, which gives error code -3.
        MediaFormat noRate = new MediaFormat();
        noRate.setString(MediaFormat.KEY_MIME, "audio/mpeg");   // no sample rate: the player can't be set up
        addSong("/music/odd.mp3", noRate, 1024);
        bridge.playAudioPlayer(0, "/music/odd.mp3");
        assertEquals("AndroidHandler.OnAudioPlayerError(0, -3)", awaitScript("AndroidHandler.OnAudioPlayerError"));
    }
}
