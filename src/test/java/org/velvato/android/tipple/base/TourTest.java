/*
 * Robolectric tests of a tour over the sample store. Fixes are simulated and the audio controls
 * are clicked, then the test checks the queue, playback, button labels, the text panel, the log
 * file and the AR view intent. A fresh store and activity are set up before each test.
 */
package org.velvato.android.tipple.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import org.velvato.android.tipple.StandaloneTippleActivity;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

    TippleActivity activity;
    AudioPlayerView player;

    @Before
    public void start() throws Exception {
	TippleHost.installStore();
	activity = Robolectric.buildActivity(StandaloneTippleActivity.class).setup().get();
	player = activity.audio_player_view_;
    }

    @Test
    public void arrivingAtSightQueuesItsThreeTracksAndPlaysThemInTurn() {
	// 300 m is outside the 30 m arrival radius, so only the coordinate text changes.
	TippleHost.fix(-37.7850, 175.2770); // 300 m from Garden Place
	assertEquals("Latitude: -37.785   Longitude: 175.277", activity.longlat_view_.getText().toString());
	assertTrue(player.audioQueueEmpty());

	TippleHost.fix(-37.7872, 175.2792);
	// Arrival queues all three of the sight's tracks and starts playing, because the queue was
	// empty.
	assertEquals(3, player.audioQueueLength());
	assertTrue(player.isPlaying());
	assertTrue(activity.text_view_.getText().toString().startsWith("Garden Place, the square"));
	assertEquals("[Pause, Show Text, Stop, AR View]", TippleHost.labels(player));

	// Play/pause toggles playback and its label.
	player.buttonPlayPause_.performClick();
	assertFalse(player.isPlaying());
	assertEquals("Play/Resume", player.buttonPlayPause_.getText());
	player.buttonPlayPause_.performClick();
	assertTrue(player.isPlaying());

	// Three seconds let the first clip end, so the queue drops from 3 to 2 and the next track
	// plays.
	ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the first clip ends
	assertEquals(2, player.audioQueueLength());
	assertTrue(player.isPlaying());
    }

    @Test
    public void secondSightOffersSkipToItAndStopOnTheLastEmptiesTheQueue() {
	TippleHost.fix(-37.7872, 175.2792);
	// Arriving at the second sight while the first plays queues it behind, and the Next button
	// then offers a skip.
	TippleHost.fix(-37.7906, 175.2849);
	assertEquals("[Pause, Show Text, Skip to Next (1), AR View]", TippleHost.labels(player));

	player.buttonNext_.performClick();
	// Skipping drops the rest of the first sight, leaving the museum's three tracks and its text.
	assertEquals(3, player.audioQueueLength());
	assertTrue(activity.text_view_.getText().toString().startsWith("Waikato Museum"));
	assertEquals("Stop", player.buttonNext_.getText());

	player.buttonShowHideText_.performClick();
	// On the last sight the Next button reads Stop; pressing it empties the queue, disables the
	// controls and hides the text even though it was shown.
	player.buttonNext_.performClick();
	assertTrue(player.audioQueueEmpty());
	assertFalse(player.buttonPlayPause_.isEnabled() || player.buttonNext_.isEnabled() || player.buttonShowHideText_.isEnabled());
	assertEquals(View.INVISIBLE, activity.text_view_.getVisibility());
    }

    @Test
    public void trackThatFailsToLoadIsPassedOverAndKeepsItsPlaceInItsSight() {
	// The second Garden Place track is made to throw when loaded.
	ShadowMediaPlayer.addException(DataSource.toDataSource(new File(activity.tippleStore, "audio/garden2.wav").getPath()), new IOException("unreadable"));
	TippleHost.fix(-37.7872, 175.2792);
	// After the first clip ends the failing track is passed over, so one track is left and
	// playing.
	ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the first clip ends; the third plays
	assertEquals(1, player.audioQueueLength());
	assertTrue(player.isPlaying());
	TippleHost.fix(-37.7906, 175.2849);
	// The museum, queued after the sight with the failed track, is still reached by skipping.
	player.buttonNext_.performClick();
	assertTrue(activity.text_view_.getText().toString().startsWith("Waikato Museum"));
    }

    @Test
    public void showHideTextTogglesTheTextAndActionsAreLogged() throws Exception {
	TippleHost.fix(-37.7872, 175.2792);
	player.buttonShowHideText_.performClick();
	assertEquals(View.VISIBLE, activity.text_view_.getVisibility());
	assertEquals("Hide Text", player.buttonShowHideText_.getText());
	player.buttonShowHideText_.performClick();
	assertEquals(View.INVISIBLE, activity.text_view_.getVisibility());
	assertEquals("Show Text", player.buttonShowHideText_.getText());

	// The log is the only file in the logs folder; TippleLog writes each event and its detail
	// separated by tabs.
	String log = new String(Files.readAllBytes(activity.logDirectory.listFiles()[0].toPath()));
	assertTrue(log.contains("\tArrive Location\tGarden Place"));
	assertTrue(log.contains("\tManual Show Text"));
	assertTrue(log.contains("\tManual Hide Text"));
    }

    @Test
    public void withoutWritableLogFolderTheAppRunsOnWithoutLog() throws Exception {
	// A plain file given as the log folder makes opening the log fail, so logging stays off.
	File not_a_folder = File.createTempFile("tipple", ".log");
	TippleActivity.log = new TippleLog(activity, not_a_folder);
	TippleActivity.log.optStartLog();
	TippleHost.fix(-37.7872, 175.2792);
	player.buttonShowHideText_.performClick();
	assertEquals(View.VISIBLE, activity.text_view_.getVisibility());
	// The app carries on, and nothing is written into the file.
	assertEquals(0, not_a_folder.length());
    }

    @Test
    public void arViewHandsTheGeodataToAnArViewer() {
	player.buttonARView_.performClick();
	Intent intent = shadowOf(activity).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, intent.getAction());
	assertEquals("application/mixare-json", intent.getType());
	// The intent carries the geodata file under external storage with the mixare-json type.
	assertEquals("file:///sdcard/tipple-store/geodata/hamilton.json", intent.getDataString());
    }
}
