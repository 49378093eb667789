/*
 * Receives GPS fixes, shows each one as text, adds it to the map's trail and, if the centreOnLoc
 * preference allows, recentres the map on it. It then measures the fix against every location in
 * the activity's locations array. Reaching a location other than the last one arrived at records
 * the visit and hands that location's tracks to the audio player, which is started only if its
 * queue was empty. The activity's views, preferences and locations are read directly, so they must
 * be set up before fixes arrive.
 */
package org.velvato.android.tipple.base;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

import org.velvato.android.tipple.R;

/** Follows the GPS fixes: shows each one, and on arrival at one of the tipple-store's locations
 *  queues its three tracks in the AudioPlayerView.
 */

public class TipLocationManager implements LocationListener {

    /** How near, in metres, a fix must come to a location to arrive there. */
    public static final float ARRIVAL_RADIUS = 30;

    /** The clip played before a previously visited location; the text-to-speech engine makes it. */
    public static String prevVisitedFilename;

    protected TippleActivity activity_;
    /**
     * Id of the last location arrived at; staying inside its radius triggers nothing more, but
     * going to another location and coming back counts as a new arrival.
     */
    protected String arrived_id_;
    /**
     * Ids of every location ever arrived at, used to mark a return visit.
     */
    protected Set<String> visited_ids_ = new HashSet<String>();

    TipLocationManager(TippleActivity activity) {
	activity_ = activity;
	// Set by each construction; the activity's onInit writes the synthesised clip to this path in
	// the app's files directory.
	prevVisitedFilename = new File(activity.getFilesDir(), "prev_visited.wav").getPath();
    }

    public void onLocationChanged(Location loc) {
	activity_.longlat_view_.setText(activity_.getString(R.string.latitude) + ": " + loc.getLatitude() + "   "
					+ activity_.getString(R.string.longitude) + ": " + loc.getLongitude());
	LatLong latlong = new LatLong(loc.getLatitude(), loc.getLongitude());
	activity_.user_trail_.addPoint(latlong);
	if (activity_.sharedPreferences.getBoolean("centreOnLoc", true))
	    activity_.map_view_.setCenter(latlong);

	JSONArray locations = activity_.locations;
	// Every location is checked, so two locations within 30 m of one fix are both arrived at in
	// turn, and arrived_id_ ends on the later one.
	for (int i = 0; locations != null && i < locations.length(); i++) {
	    JSONObject location = locations.optJSONObject(i);
	    String id = location.optString("id");
	    float[] distance = new float[1];
	    // distanceBetween writes the metres between the two points into distance[0].
	    Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), location.optDouble("lat"), location.optDouble("lng"), distance);
	    // The radius test is inclusive: a fix exactly 30 m away counts as an arrival.
	    if (distance[0] <= ARRIVAL_RADIUS && !id.equals(arrived_id_)) {
		arrived_id_ = id;
		arriveAt(location, id);
	    }
	}
    }

    protected void arriveAt(JSONObject location, String id) {
	AudioPlayerView audio_player_view = activity_.audio_player_view_;
	// Read before anything is queued, so only an idle player is started below; a player already
	// playing just gets a longer queue.
	boolean was_empty = audio_player_view.audioQueueEmpty();
	// Set.add returns false for an id already present, so this is false on the first arrival and
	// true on every later one.
	boolean previously_visited = !visited_ids_.add(id);
	TippleActivity.log.optMessage("Arrive Location", location.optString("title"));

	// Tracks are queued only when the player accepts this location's id.
	if (audio_player_view.addAudio(id)) {
	    JSONArray tracks = location.optJSONArray("tracks");
	    for (int t = 0; t < tracks.length(); t++) {
		JSONObject track = tracks.optJSONObject(t);
		// Each track's audio path is relative to the tipple-store folder; it goes with its text
		// and the revisit flag.
		audio_player_view.queueAudio(new File(activity_.tippleStore, track.optString("audio")).getPath(), id,
					     track.optString("text"), previously_visited);
	    }
	}
	if (was_empty)
	    audio_player_view.playResumeAudio();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
}
