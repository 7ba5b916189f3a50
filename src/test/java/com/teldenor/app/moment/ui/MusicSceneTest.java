/*
 * Checks the music page, where list rows and the play, previous and next buttons drive the
 * activity's music player. It also checks the scene page, whose scene activity sends its colour
 * rows to the strip in turn while looping music. musicPage moves the horizontal pager to the music
 * page and lets it settle; tapRow clicks a list row and waits 300 ms of frames for the player and
 * texts to follow. Other tests rebuild fragment views to check that rows and pages are not
 * duplicated. Leaving the page or closing the scene must stop the music.
 */
package com.teldenor.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldenor.app.moment.AppTest;
import com.teldenor.app.moment.R;
import com.teldenor.app.moment.music.IMusicPlayer;
import com.teldenor.app.moment.music.MusicState;
import com.teldenor.app.moment.ui.adapter.VerticalPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class MusicSceneTest extends AppTest {

    private MainActivity musicPage() {
        MainActivity main = startMain(true).get();
        main.setCurrentHPager(0);
        // 300 ms of frames lets the pager settle on the music page before rows are clicked.
        show(main, 300);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void tapRow(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.music_list);
        // The row index serves as both the position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
        show(main, 300);
    }

    @Test
    public void rowsAndButtonsPlayPauseAndStepThroughTheTracks() {
        MainActivity main = musicPage();
        IMusicPlayer player = main.getMusicPlayer();
        tapRow(main, 0);
        assertEquals(MusicState.STATE_PLAYING, player.getMusicState());
        assertEquals("Happy Together", text(main, R.id.music_name));
        // The total time comes from the WAV length Phone reads, shown as minutes:seconds.
        assertEquals("00:04", text(main, R.id.music_total_time));

        // Tapping the row that is playing pauses it rather than restarting it.
        tapRow(main, 0);
        assertEquals(MusicState.STATE_PAUSE, player.getMusicState());
        main.findViewById(R.id.music_play_pause).performClick();
        assertEquals(MusicState.STATE_PLAYING, player.getMusicState());

        // Previous from the first row wraps around to the last row, row 2.
        main.findViewById(R.id.music_previous).performClick();
        show(main, 300);
        assertEquals("FANTASTIC BABY", text(main, R.id.music_name));
        assertEquals("00:05", text(main, R.id.music_total_time));
        main.findViewById(R.id.music_next).performClick();
        show(main, 300);
        assertEquals("Happy Together", text(main, R.id.music_name));

        player.seekMusic(2500);
        show(main, 300);
        // 2500 ms shows as 00:02, so the seconds are not rounded up.
        assertEquals("00:02", text(main, R.id.music_play_time));
    }

    @Test
    public void pagesWhoseViewsAreBuiltAgainKeepOneOfEachRowAndPage() {
        MainActivity main = musicPage();
        // Rebuilding the music page's view must not add rows: the list still has 3, and row 1's
        // horn shows for the track just tapped.
        rebuildView(main, VerticalPagerAdapter.makeFragmentName(R.id.horizontal_pager, 0));
        tapRow(main, 1);
        ListView list = main.findViewById(R.id.music_list);
        assertEquals(3, list.getCount());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.music_list_item_horn).getVisibility());

        rebuildView(main, VerticalPagerAdapter.makeFragmentName(R.id.vertical_pager, 1));
        // Rebuilding vertical page 1 must leave the horizontal pager at three pages.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.horizontal_pager)).getAdapter().getCount());
    }

    @Test
    public void finishedTrackGoesToTheNext() {
        MainActivity main = musicPage();
        tapRow(main, 1);
        assertEquals("Animals", text(main, R.id.music_name));
        // Animals lasts 3 s, so 3200 ms passes its end and the next row, FANTASTIC BABY, is
        // playing.
        show(main, 3200);
        assertEquals("FANTASTIC BABY", text(main, R.id.music_name));
        assertEquals(MusicState.STATE_PLAYING, main.getMusicPlayer().getMusicState());
    }

    @Test
    public void waveformCapturesDriveTheBarsAndTheStripColour() {
        MainActivity main = musicPage();
        // Copied so that later changes to the view's array cannot alter this baseline.
        float[] before = ((float[]) ReflectionHelpers.getField(main.findViewById(R.id.music_audio_display), "wave")).clone();
        strip.frames.clear();
        tapRow(main, 2);
        show(main, 500);
        float[] bars = ReflectionHelpers.getField(main.findViewById(R.id.music_audio_display), "wave");
        // Phone's visualizer fills captures from the playing track's samples, so the bars move
        // away from their values before play.
        assertNotEquals(before[0], bars[0], 0.001);
        assertFalse(strip.frames.isEmpty());
        // Frames starting with 78 are colour frames, the same kind the colour tab sends.
        assertTrue(lastFrame().startsWith("78 "));

        // leaving the page stops the music
        main.setCurrentHPager(1);
        show(main, 300);
        assertEquals(MusicState.STATE_STOP, main.getMusicPlayer().getMusicState());
    }

    @Test
    public void sceneSendsItsRowsInTurnAndLoopsItsMusic() {
        MainActivity main = startMain(true).get();
        // Vertical page 2 holds the scene list.
        main.setCurrentVPager(2);
        show(main, 300);
        ListView scenes = main.findViewById(R.id.scene_list);
        scenes.performItemClick(scenes.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the scene from the very intent the list started.
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, intent).setup();
        SceneActivity scene = controller.get();
        assertEquals("Halloween", ((TextView) scene.findViewById(R.id.the_scene_title_txt)).getText().toString());
        List<String> colours = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            idle(i == 0 ? 1010 : 3000); // the first row waits for the bound service
            colours.add(lastFrame());
        }
        // Five rows are sent 3 s apart, then the first comes again, so the scene loops its rows.
        assertEquals(List.of("78 ff 00 00 00 f0 ee", "78 00 ff 00 00 f0 ee", "78 00 00 ff 00 f0 ee",
                "78 00 00 00 00 f0 ee", "78 ff ff ff 00 f0 ee", "78 ff 00 00 00 f0 ee"), colours);

        IMusicPlayer player = main.getMusicPlayer();
        assertEquals(MusicState.STATE_PLAYING, player.getMusicState()); // 15 s of a 3 s track: it loops
        scene.findViewById(R.id.the_scene_music_icon).performClick();
        // The music icon toggles pause and play on the same player the main activity holds.
        assertEquals(MusicState.STATE_PAUSE, player.getMusicState());
        scene.findViewById(R.id.the_scene_music_icon).performClick();
        assertEquals(MusicState.STATE_PLAYING, player.getMusicState());

        scene.findViewById(R.id.the_scene_return_btn).performClick();
        assertTrue(scene.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the scene stops its music.
        assertEquals(MusicState.STATE_STOP, player.getMusicState());
    }
}
