/*
 * Robolectric tests that drive ShlokActivity through its own views, clicking them and checking the
 * verse text, button labels, icons and media player state. Each test gets a fresh activity in
 * setUp. Before pressing play, a test registers a MediaInfo with ShadowMediaPlayer for the raw
 * track. Time is moved forward by idling the main looper for a number of seconds. The timer text
 * comes from the activity's thread t, so timer checks poll with real sleeps, and tearDown stops
 * playback and joins t so no thread outlives its test.
 */
package com.pp.shrishanichalisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShlokActivityTest
{
    /**
     * addTrack registers media info under the data source built from this URI, so it has to match
     * what the activity gives its player or the shadow player has no track to play.
     */
    private static final Uri TRACK = Uri.parse("android.resource://com.pp.shrishanichalisa/" + R.raw.shani_chalisa);

    private ActivityController<ShlokActivity> controller;
    private ShlokActivity activity;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume, so its views and player
        // exist before any test touches them.
        controller = Robolectric.buildActivity(ShlokActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws InterruptedException
    {
        // Playback is stopped before joining t. A test that never started the timer leaves t null,
        // and the join is skipped.
        if(activity.mediaPlayer.isPlaying())
        {
            activity.mediaPlayer.stop();
        }
        if(activity.t != null)
        {
            activity.t.join();
        }
    }

    @Test
    public void opensOnDevanagariWithHiddenActionBarAndNoStopButton()
    {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(activity.getString(R.string.devnagari), activity.tvShlok.getText().toString());
        assertEquals(activity.getString(R.string.btn_devnagari), activity.tvChangeLanguage.getText().toString());
        assertEquals(View.GONE, activity.ivStop.getVisibility());
        assertEquals(View.VISIBLE, activity.ivShare.getVisibility());
        assertEquals(R.drawable.ic_play, icon(activity.ivPlayPause));
    }

    @Test
    public void eachLanguageSetsVerseAndLabelTogether()
    {
        // Each row holds the menu item id, the expected verse string and the expected button
        // label. Devanagari comes last, so switching back to the opening language is checked too.
        int[][] choices = {
                {R.id.english, R.string.english, R.string.btn_english},
                {R.id.telugu, R.string.telugu, R.string.btn_telugu},
                {R.id.tamil, R.string.tamil, R.string.btn_tamil},
                {R.id.kannada, R.string.kannada, R.string.btn_kannada},
                {R.id.malayalam, R.string.malayalam, R.string.btn_malayalam},
                {R.id.gujrati, R.string.gujrati, R.string.btn_gujrati},
                {R.id.oriya, R.string.oriya, R.string.btn_oriya},
                {R.id.bengali, R.string.bengali, R.string.btn_bengali},
                {R.id.devnagari, R.string.devnagari, R.string.btn_devnagari}};
        for(int[] choice : choices)
        {
            pickLanguage(choice[0]);
            assertEquals(activity.getString(choice[1]), activity.tvShlok.getText().toString());
            assertEquals(activity.getString(choice[2]), activity.tvChangeLanguage.getText().toString());
        }
    }

    @Test
    public void playPausesAndResumesWithTimer() throws InterruptedException
    {
        // 754000 ms is 12 min 34 s, the "12:34" shown after the slash.
        addTrack(754000);
        activity.ivPlayPause.performClick();
        idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(activity.ivPlayPause));
        assertEquals(View.VISIBLE, activity.ivStop.getVisibility());
        // Idling 65 s moves playback to 65000 ms, which the timer shows as "01:05".
        advance(65);
        awaitTimer("01:05 / 12:34");

        activity.ivPlayPause.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(activity.ivPlayPause));
        // Blocks until t returns after the pause, so the resumed run below is timed from a
        // finished state.
        activity.t.join();

        activity.ivPlayPause.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(activity.ivPlayPause));
        // Whole seconds are compared: 65 proves that play after pause resumes at the paused
        // position rather than from zero.
        assertEquals(65, activity.mediaPlayer.getCurrentPosition() / 1000);
        advance(10);
        awaitTimer("01:15 / 12:34");
    }

    @Test
    public void timerShowsHoursOnceTheTrackReachesAnHour() throws InterruptedException
    {
        // 3723000 ms is 1 h 2 min 3 s, shown as "01:02:03". After 3605 s the position is
        // "01:00:05", so both sides use the hour form.
        addTrack(3723000);
        activity.ivPlayPause.performClick();
        idle();
        advance(3605);
        awaitTimer("01:00:05 / 01:02:03");
    }

    @Test
    public void stopHidesControlsAndNextPressStartsOver()
    {
        addTrack(754000);
        activity.ivPlayPause.performClick();
        idle();
        advance(30);

        activity.ivStop.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(View.GONE, activity.ivStop.getVisibility());
        assertEquals(R.drawable.ic_play, icon(activity.ivPlayPause));

        activity.ivPlayPause.performClick();
        idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        // Unlike resuming after pause, play after stop starts again at position 0.
        assertEquals(0, activity.mediaPlayer.getCurrentPosition() / 1000);

        controller.pause().stop().destroy();
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void endOfTrackAndErrorResetControlsAndNextPressPlays()
    {
        // The 3000 ms track ends inside the 4 s advanced below, so the completion path resets the
        // controls.
        addTrack(3000);
        activity.ivPlayPause.performClick();
        idle();
        advance(4);
        assertControlsReset();
        activity.ivPlayPause.performClick();
        idle();
        assertTrue(activity.mediaPlayer.isPlaying());

        activity.ivStop.performClick();
        // Schedules an error with what 1 and extra 0 at 2000 ms into the new track.
        addTrack(754000).scheduleErrorAtOffset(2000, 1, 0);
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        // With EMULATE, calls made in a wrong state move the player into its error state like a
        // real player instead of throwing.
        player.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        activity.ivPlayPause.performClick();
        idle();
        // Three seconds passes the 2 s error offset, so the error has fired before the checks.
        advance(3);
        assertEquals(ShadowMediaPlayer.State.ERROR, player.getState());
        assertControlsReset();
        activity.ivPlayPause.performClick();
        idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(activity.ivPlayPause));
    }

    @Test
    public void shareSendsInvitationWithStoreLink()
    {
        activity.ivShare.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/*", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.pp.shrishanichalisa"));
    }

    private void assertControlsReset()
    {
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(activity.ivPlayPause));
        assertEquals(View.GONE, activity.ivStop.getVisibility());
    }

    private void pickLanguage(int itemId)
    {
        activity.tvChangeLanguage.performClick();
        idle();
        // The language menu opens as a popup whose content view is a ListView. Its adapter items
        // are the menu's MenuItems, matched here by id.
        ListView list = (ListView)shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for(int position = 0; position < list.getAdapter().getCount(); position++)
        {
            if(((MenuItem)list.getAdapter().getItem(position)).getItemId() == itemId)
            {
                list.performItemClick(null, position, 0);
                idle();
                return;
            }
        }
        // Reached only when no adapter item carries the requested id.
        throw new AssertionError("no menu item " + itemId);
    }

    private MediaInfo addTrack(int durationMs)
    {
        // The second argument is the preparation delay. Zero lets preparation finish without
        // needing extra looper time.
        MediaInfo info = new MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, TRACK), info);
        return info;
    }

    private void awaitTimer(String expected) throws InterruptedException
    {
        // Up to 50 tries of 100 ms gives about 5 s of real time for t to post the text. Each idle
        // runs the updates posted to the main looper.
        for(int tries = 0; tries < 50 && !expected.equals(activity.tvTimer.getText().toString()); tries++)
        {
            Thread.sleep(100);
            idle();
        }
        assertEquals(expected, activity.tvTimer.getText().toString());
    }

    private static void advance(int seconds)
    {
        // Advances the main looper's clock by the given seconds and runs every task that falls
        // due, including shadow player events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ImageView view)
    {
        // Icons are compared by the resource id their drawable was created from, e.g.
        // R.drawable.ic_play versus R.drawable.ic_pause.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
