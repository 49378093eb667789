/*
 * Robolectric tests for the two ways the text-to-speech data check can end. A pass creates the
 * engine, whose ready call writes the clip, and a return to a sight then plays that clip before
 * its tracks and marks its text. A fail asks for voice data to be installed, and a return still
 * plays with no clip.
 */
package org.velvato.android.tipple.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.velvato.android.tipple.StandaloneTippleActivity;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    @Test
    public void readyEngineMakesTheClipPlayedBeforeARevisitedSight() throws Exception {
	TippleHost.installStore();
	TippleActivity activity = Robolectric.buildActivity(StandaloneTippleActivity.class).setup().get();
	// Passing the check and reporting the engine ready makes onInit write the clip.
	TippleHost.passSpeechCheck(activity);
	assertTrue(new File(TipLocationManager.prevVisitedFilename).length() > 0);

	AudioPlayerView player = activity.audio_player_view_;
	// Visiting Garden Place, skipping, visiting the museum and skipping again moves arrived_id_
	// away, so the fix back at Garden Place counts as a second arrival.
	TippleHost.fix(-37.7872, 175.2792);
	player.buttonNext_.performClick();
	TippleHost.fix(-37.7906, 175.2849);
	player.buttonNext_.performClick();
	MediaPlayer[] created = new MediaPlayer[1];
	// Captures the next MediaPlayer created, which is the clip's.
	ShadowMediaPlayer.setCreateListener((media_player, shadow) -> created[0] = media_player);
	TippleHost.fix(-37.7872, 175.2792);
	assertFalse(player.isPlaying()); // the clip plays first
	// Two seconds let the clip end, so the first track starts.
	ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	assertTrue(player.isPlaying());
	assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState()); // the clip's player is released
	assertTrue(activity.text_view_.getText().toString().contains("\n(Previously Visited)\n"));
    }

    @Test
    public void failedDataCheckAsksToInstallVoiceDataAndRevisitsPlayWithoutTheClip() throws Exception {
	TippleHost.installStore();
	TippleActivity activity = Robolectric.buildActivity(StandaloneTippleActivity.class).setup().get();
	// Answering the pending check with a fail leaves the activity without an engine, so no clip is
	// written.
	shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
					 TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
	assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());

	AudioPlayerView player = activity.audio_player_view_;
	TippleHost.fix(-37.7872, 175.2792);
	player.buttonNext_.performClick();
	TippleHost.fix(-37.7906, 175.2849);
	// The return to Garden Place is queued behind the museum, and skipping reaches it; it plays
	// with no clip.
	TippleHost.fix(-37.7872, 175.2792);
	player.buttonNext_.performClick();
	assertTrue(player.isPlaying());
    }
}
