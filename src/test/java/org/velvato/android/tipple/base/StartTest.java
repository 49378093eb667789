/*
 * Robolectric tests of start-up. With the sample store, the screen is built as coordinates, then
 * text over map, then audio controls, with three locations loaded. Without a store the activity
 * finishes during create, and no speech data check is started.
 */
package org.velvato.android.tipple.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.velvato.android.tipple.StandaloneTippleActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsCoordinatesThenTextOverMapThenAudioControls() throws Exception {
	TippleHost.installStore();
	TippleActivity activity = Robolectric.buildActivity(StandaloneTippleActivity.class).setup().get();
	// The coordinate view's parent is the screen's top-level layout, which the test checks child
	// by child.
	ViewGroup screen = (ViewGroup) activity.longlat_view_.getParent();
	assertEquals(3, screen.getChildCount());
	ViewGroup composite = (ViewGroup) screen.getChildAt(1);
	assertSame(activity.map_view_, composite.getChildAt(0));
	assertSame(activity.text_view_, composite.getChildAt(1));
	assertSame(activity.audio_player_view_, screen.getChildAt(2));
	assertEquals("[Play, Show Text, Stop, AR View]", TippleHost.labels(activity.audio_player_view_));
	// The sample store's geodata holds three locations.
	assertEquals(3, activity.locations.length());
    }

    @Test
    public void withoutStoreActivityFinishes() {
	// No store is installed, and only create runs.
	TippleActivity activity = Robolectric.buildActivity(StandaloneTippleActivity.class).create().get();
	assertTrue(activity.isFinishing());
	assertNull(shadowOf(activity).getNextStartedActivityForResult()); // and sets nothing up
    }
}
