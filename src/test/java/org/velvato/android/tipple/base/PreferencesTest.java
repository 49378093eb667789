/*
 * Robolectric tests for the preferences. They check that the options menu opens EditPreferences
 * with its five keys in order. They also check that changed settings reach the map and the audio
 * controls. changeAndReturn commits a value and then pauses and resumes the activity, acting like
 * a return from EditPreferences, because onResume is where the preferences are re-read. The sample
 * store is installed before each test.
 */
package org.velvato.android.tipple.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import org.velvato.android.tipple.R;
import org.velvato.android.tipple.StandaloneTippleActivity;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    ActivityController<StandaloneTippleActivity> controller;
    TippleActivity activity;

    @Before
    public void start() throws Exception {
	// The store must be in place before setup, because the activity reads it while it is created.
	TippleHost.installStore();
	controller = Robolectric.buildActivity(StandaloneTippleActivity.class).setup();
	activity = controller.get();
    }

    void changeAndReturn(String key, Object value) {
	if (value instanceof Boolean)
	    activity.sharedPreferences.edit().putBoolean(key, (Boolean) value).commit();
	else
	    activity.sharedPreferences.edit().putString(key, (String) value).commit();
	// Without this pause and resume the committed value would not be applied until the activity
	// resumed again.
	controller.pause().resume();
    }

    @Test
    public void menuOpensEditPreferencesWithItsFiveSettings() {
	RoboMenu menu = new RoboMenu(activity);
	activity.onCreateOptionsMenu(menu);
	activity.onOptionsItemSelected(menu.findItem(R.id.menu_preferences));
	Intent intent = shadowOf(activity).getNextStartedActivity();
	assertEquals(EditPreferences.class.getName(), intent.getComponent().getClassName());
	// The preference screen holds groups of preferences, so keys are gathered two levels deep and
	// joined in screen order.
	PreferenceGroup screen = Robolectric.buildActivity(EditPreferences.class, intent).setup().get().getPreferenceScreen();
	String keys = "";
	for (int c = 0; c < screen.getPreferenceCount(); c++)
	    for (int p = 0; p < ((PreferenceGroup) screen.getPreference(c)).getPreferenceCount(); p++)
		keys += ((PreferenceGroup) screen.getPreference(c)).getPreference(p).getKey() + " ";
	assertEquals("showScaleBar centreOnLoc showSights showUserTrail textAudioMode ", keys);
    }

    @Test
    public void textOnlyModeDropsPlayAndEndsTheLocation() {
	changeAndReturn("textAudioMode", "TEXT_ONLY");
	assertEquals(TippleActivity.TextAudioModeEnum.TEXT_ONLY, TippleActivity.textAudioMode);
	// This fix is at the first sight, so arriving there queues its tracks.
	TippleHost.fix(-37.7872, 175.2792);
	// In text-only mode the controls show no Play button and End in place of Stop, and nothing
	// plays.
	assertEquals("[Show Text, End, AR View]", TippleHost.labels(activity.audio_player_view_));
	assertFalse(activity.audio_player_view_.isPlaying());
    }

    @Test
    public void mapSettingsTakeEffectOnReturn() {
	// The stored value is already false before any change, so the code's fallback of true is not
	// what applies; the trail starts off the map.
	assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showUserTrail", true));
	assertFalse(activity.map_view_.getLayerManager().getLayers().contains(activity.user_trail_));
	// Index 2 is the third sight's marker.
	assertTrue(activity.map_view_.getLayerManager().getLayers().contains(activity.sight_markers_.get(2)));
	assertTrue(activity.map_view_.getMapScaleBar().isVisible());
	TippleHost.fix(-37.7850, 175.2770);
	// With centreOnLoc at its start value, the fix recentres the map.
	assertEquals(new LatLong(-37.7850, 175.2770), activity.map_view_.getModel().mapViewPosition.getCenter());

	changeAndReturn("showSights", false);
	changeAndReturn("showUserTrail", true);
	changeAndReturn("showScaleBar", false);
	changeAndReturn("centreOnLoc", false);
	assertFalse(activity.map_view_.getLayerManager().getLayers().contains(activity.sight_markers_.get(2)));
	assertTrue(activity.map_view_.getLayerManager().getLayers().contains(activity.user_trail_));
	assertFalse(activity.map_view_.getMapScaleBar().isVisible());
	TippleHost.fix(-37.7872, 175.2792);
	// With centreOnLoc off, the second fix leaves the centre at the first.
	assertEquals(new LatLong(-37.7850, 175.2770), activity.map_view_.getModel().mapViewPosition.getCenter());
	// Both fixes were added to the trail, whether it was shown or not.
	assertEquals(2, activity.user_trail_.getLatLongs().size());
    }
}
