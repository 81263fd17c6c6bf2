/*
 * Robolectric tests of what the playlist screen draws: its title, rows, indicators and menu on a
 * plain open, the indicators when shuffle and repeat modes are already in the activity's
 * preferences, and Go to current track with and without a playing row.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensWithTitleRowsAndControls() {
        final AppHost host = new AppHost();
        host.open(null);
        final String screen = host.shows("row 0   Low Tone | A 330 Hz tone, 2.5 seconds long.\n", "row 2   High Tone |",
                "track_title:  No track\ntime:  0:00 / 0:00", "indicator_shuffle(ic_shuffle_black_24dp #b3ffffff)",
                "menu: [Share] [Refresh] [Shuffle: [Off (checked)] [On]] "
                + "[Repeat: [Off (checked)] [Current track] [All tracks]] [Go to current track] [Stop]");
        // The title line must come first on the screen; the whole text is passed as the failure
        // message.
        assertTrue(screen, screen.startsWith("title: Audio\n"));
    }

    @Test
    public void savedModesDrawTheIndicators() {
        final AppHost host = new AppHost();
        // These keys in the activity's preferences file set the shuffle and repeat indicators and
        // the menu checks on open.
        host.app.getSharedPreferences("com.torvalin.Terdiamsepinaziamarwiana.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        host.open(null);
        host.shows("indicator_shuffle(ic_shuffle_black_24dp #ffffffff)",
                "indicator_repeat(ic_repeat_one_black_24dp #ffffffff)", "[Shuffle: [Off] [On (checked)]]");
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOrItsToast() throws java.io.IOException {
        final AppHost host = new AppHost();
        // Thirty rows of the same bundled file put row 25 off screen, so Go to current track has
        // somewhere to scroll.
        final String[] files = new String[30];
        final String[] titles = new String[30];
        for (int i = 0; i < 30; i++) {
            files[i] = "tone_low.wav";
            titles[i] = "Track " + i;
        }
        final Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio583242/playlist_0";
        builder.source = Playlist.Builder.Source.RESOURCES;
        new Playlist.Serializer(builder.addTracks(files, titles, null, null).build()).save(host.app, "Audio583242_playlist.json");
        host.open(null);
        host.menu("goto_current_track");
        // With no track playing, the menu item only shows a toast.
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.close();
        // AutoPlayTrack 25 starts that row, so the menu item now scrolls to it instead of showing
        // the toast, and the toast count stays at 1.
        host.open(new android.content.Intent(android.content.Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 25));
        host.shows("row 25: (off screen)");
        host.menu("goto_current_track");
        host.shows("row 25 * Track 25");
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
