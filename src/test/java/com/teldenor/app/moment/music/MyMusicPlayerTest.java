/*
 * Drives MyMusicPlayer over WAV resources whose durations and samples come from Phone's media and
 * visualizer shadows. Each waveform capture the player hands to the test's listener is recorded.
 * One test walks through play, pause, seek, resume and the end of the track, checking that
 * captures pass on only while playing. The other makes one track's data source throw, then checks
 * that the player stays stopped and can still start another track.
 */
package com.teldenor.app.moment.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Visualizer;

import com.teldenor.app.moment.AppTest;
import com.teldenor.app.moment.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyMusicPlayerTest extends AppTest {
    private final List<byte[]> captures = new ArrayList<>();

    private final Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            // Copied so each recorded entry keeps its own bytes.
            captures.add(waveform.clone());
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        }
    };

    private static void capture(MyMusicPlayer player) {
        // Fires a capture at once, outside the schedule Phone's visualizer keeps, so the player's
        // own filtering of captures is what gets tested.
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(player, "visualizer"));
        visualizer.triggerDataCapture();
    }

    @Test
    public void playsPausesSeeksStopsAndHandsOnCapturesWhilePlaying() {
        MyMusicPlayer player = new MyMusicPlayer(RuntimeEnvironment.getApplication());
        player.initVisualizer();
        player.startMusic(R.raw.music_animals, false, listener);
        assertEquals(MusicState.STATE_PLAYING, player.getMusicState());
        // Phone reads the duration from the WAV itself, as samples × 1000 / sampling rate.
        assertEquals(3000, player.getMusicDuration());
        idle(500);
        // Phone's visualizer posts one capture per period while a player really plays; its default
        // 100 ms period would give about five captures in 500 ms.
        assertTrue(captures.size() >= 4);
        // 1024 is the top of the capture size range Phone reports.
        assertEquals(1024, captures.get(0).length);

        player.pauseMusic();
        assertEquals(MusicState.STATE_PAUSE, player.getMusicState());
        int heard = captures.size();
        capture(player); // a capture that comes while paused is not handed on
        assertEquals(heard, captures.size());
        player.seekMusic(1500);
        idle(10);
        assertEquals(1500, player.getMusicCurPosition());
        player.resumeMusic();
        assertEquals(MusicState.STATE_PLAYING, player.getMusicState());

        // Resumed at 1500 ms of a 3000 ms track, 1600 ms runs past the end.
        idle(1600); // the track ends
        assertEquals(MusicState.STATE_STOP, player.getMusicState());
        player.resumeMusic();
        assertEquals(MusicState.STATE_STOP, player.getMusicState());
        heard = captures.size();
        capture(player);
        assertEquals(heard, captures.size());
        player.destroy();
    }

    @Test
    public void aTrackThatCannotBeReadIsNotPlayedAndTheNextOneIs() {
        // Phone names each track it reads "track@" plus its offset in the file, so this key makes
        // only this track's data source throw.
        long at = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(R.raw.music_animals).getStartOffset();
        ShadowMediaPlayer.addException(DataSource.toDataSource("track@" + at), new IOException("unreadable"));
        MyMusicPlayer player = new MyMusicPlayer(RuntimeEnvironment.getApplication());
        player.startMusic(R.raw.music_animals, false, listener);
        assertEquals(MusicState.STATE_STOP, player.getMusicState());
        player.startMusic(R.raw.music_happy_together, false, listener);
        assertEquals(MusicState.STATE_PLAYING, player.getMusicState());
        player.destroy();
    }
}
