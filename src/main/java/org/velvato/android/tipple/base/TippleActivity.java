/*
 * Runs a map-based audio and text tour of the store's locations, with the phone's position as the
 * driver. The create… helpers build the coordinate line, the map with its sight markers and trail,
 * the text panel laid over the map, and the audio controls. onResume applies the current
 * preferences to these and starts GPS updates to a TipLocationManager; onPause stops them. The
 * store must be read by initTippleStore before the map is built, because the markers come from its
 * locations. The text view must exist before the audio player is created. A text-to-speech data
 * check ends in onActivityResult and then onInit, which writes the clip used for revisits.
 */
package org.velvato.android.tipple.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

import org.velvato.android.tipple.R;

/** The Tipple Activity: an audio and text tour of a tipple-store's locations on a map, driven by
 *  the phone's location.
 */

public class TippleActivity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Values are looked up by name from the stored textAudioMode preference string.
     */
    public enum TextAudioModeEnum { AUDIO_ONLY, AUDIO_PLUS_TEXT, TEXT_PLUS_AUDIO, TEXT_ONLY }

    /**
     * Static, so other classes such as TipLocationManager log through it without a reference to
     * the activity.
     */
    public static TippleLog log;
    public static TextAudioModeEnum textAudioMode;

    protected SharedPreferences sharedPreferences;
    protected File tippleStore;
    protected File logDirectory;
    /** The store's locations: the "results" of its geodata JSON (mixare-json). */
    protected JSONArray locations;

    protected TextView longlat_view_;
    protected MapView map_view_;
    protected TextView text_view_;
    protected View text_map_composite_;
    protected AudioPlayerView audio_player_view_;

    /**
     * One marker per location, in the same order as locations.
     */
    protected List<Layer> sight_markers_ = new LinkedList<Layer>();
    protected Polyline user_trail_;
    protected TipLocationManager tip_location_manager_;
    protected TextToSpeech tts_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Created here so it exists before onResume registers it; its constructor also sets the clip
	// path that onInit writes to.
	tip_location_manager_ = new TipLocationManager(this);
    }

    /** Reads <external storage>/tipple-store/geodata/<name>.json; its logs go to the store's logs/. */
    protected boolean initTippleStore(String name) {
	// Set even when the read below fails.
	tippleStore = new File(Environment.getExternalStorageDirectory(), "tipple-store");
	try {
	    File geodata = new File(tippleStore, "geodata/" + name + ".json");
	    // Any failure (missing file, bad JSON, no "results" array) returns false and leaves
	    // locations unset; code that loops over locations checks for null.
	    locations = new JSONObject(new String(Files.readAllBytes(geodata.toPath()), "UTF-8")).getJSONArray("results");
	}
	catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
	logDirectory = new File(tippleStore, "logs");
	return true;
    }

    protected void refreshPreferences() {
	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	// valueOf throws if the stored string is not exactly the name of one of the four modes; the
	// fallback comes from a string resource.
	textAudioMode = TextAudioModeEnum.valueOf(sharedPreferences.getString("textAudioMode", getString(R.string.preferences_text_audio_mode_default)));
    }

    /** Called when the activity comes to the front, from the start or back from EditPreferences. */
    @Override
    protected void onResume() {
	System.err.println("*** "+"TippleActivity::onResume()");
	super.onResume();
	// Preferences are re-read first because everything below, and the audio view's refresh,
	// depends on them.
	refreshPreferences();
	audio_player_view_.refreshView();

	map_view_.getMapScaleBar().setVisible(sharedPreferences.getBoolean("showScaleBar", true));
	Layers layers = map_view_.getLayerManager().getLayers();
	// Removing before the optional add keeps repeated resumes from adding the trail twice, and
	// turning the preference off simply leaves it removed.
	layers.remove(user_trail_);
	if (sharedPreferences.getBoolean("showUserTrail", true))
	    layers.add(user_trail_);
	boolean show_sights = sharedPreferences.getBoolean("showSights", true);
	// Each marker is removed and then added back only when sights are shown, for the same reason
	// as the trail.
	for (Layer marker : sight_markers_) {
	    layers.remove(marker);
	    if (show_sights)
		layers.add(marker);
	}

	((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, tip_location_manager_);
    }

    @Override
    protected void onPause() {
	// Updates stop here and restart in onResume, where minimum time and distance of 0 ask for
	// every fix, so fixes reach the location manager only while the activity is in front.
	System.err.println("*** "+"TippleActivity::onPause()");
	((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(tip_location_manager_);
	super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.options_menu, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	if (item.getItemId() == R.id.menu_preferences) {
	    log.optMessage("Manual Preferences");
	    startActivity(new Intent(this, EditPreferences.class));
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }

    /** The text-to-speech data check (request code 0): create the engine, or have its data installed. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only request code 0, the speech data check, is handled; any other result is ignored.
	if (requestCode == 0) {
	    // This activity is the init listener, so onInit follows once the engine starts; on any
	    // other result no engine is created and no clip is made.
	    if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
		tts_ = new TextToSpeech(this, this);
	    else
		startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
	}
    }

    /** The engine is ready: it speaks the clip played before a previously visited location. */
    public void onInit(int status) {
	// On failure no clip file is written.
	if (status == TextToSpeech.SUCCESS)
	    tts_.synthesizeToFile("Previously visited", null, new File(TipLocationManager.prevVisitedFilename), "prevVisited");
    }

    protected TextView createLongLatView() {
	return new TextView(this);
    }

    protected MapView createMapViewFromAsset(String asset_name) {
	// The graphic factory has to exist before the MapView and the bitmaps and paints below are
	// created.
	AndroidGraphicFactory.createInstance(getApplication());
	MapView map_view = new MapView(this);
	// mapsforge reads its maps from files, so the asset is copied out first
	File map_file = new File(getCacheDir(), asset_name);
	// A failed copy is only printed; the map file is still opened from the cache path.
	try {
	    InputStream in = getAssets().open(asset_name);
	    Files.copy(in, map_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	    in.close();
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	MapFile map_data = new MapFile(map_file);
	// The tile cache is named "mapcache" and uses a screen ratio of 1.
	TileCache tile_cache = AndroidUtil.createTileCache(this, "mapcache", map_view.getModel().displayModel.getTileSize(),
							   1f, map_view.getModel().frameBufferModel.getOverdrawFactor());
	TileRendererLayer tile_layer = new TileRendererLayer(tile_cache, map_data, map_view.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
	tile_layer.setXmlRenderTheme(MapsforgeThemes.DEFAULT);
	map_view.getLayerManager().getLayers().add(tile_layer);
	// Starts on the middle of the map file's bounds at zoom 14 until a fix moves it.
	map_view.setCenter(map_data.boundingBox().getCenterPoint());
	map_view.setZoomLevel((byte) 14);

	// the store's sights and the user's trail, shown or not by the preferences
	Bitmap marker_bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker));
	// No markers are made if the store has not been read; markers are only created here, and
	// onResume decides whether they are on the map.
	for (int i = 0; locations != null && i < locations.length(); i++) {
	    JSONObject location = locations.optJSONObject(i);
	    sight_markers_.add(new Marker(new LatLong(location.optDouble("lat"), location.optDouble("lng")), marker_bitmap, 0, 0));
	}
	Paint trail_paint = AndroidGraphicFactory.INSTANCE.createPaint();
	trail_paint.setColor(Color.BLUE);
	trail_paint.setStrokeWidth(4);
	trail_paint.setStyle(Style.STROKE);
	// The trail starts empty and is not added to the layers here; TipLocationManager adds points,
	// and onResume decides whether it shows.
	user_trail_ = new Polyline(trail_paint, AndroidGraphicFactory.INSTANCE);
	return map_view;
    }

    protected TextView createTextView() {
	TextView text_view = new TextView(this);
	text_view.setTextColor(Color.BLACK);
	text_view.setBackgroundColor(Color.WHITE);
	// hidden until Show Text
	text_view.setVisibility(View.INVISIBLE);
	return text_view;
    }

    protected View compositTextViewOnMapView(MapView map_view, TextView text_view) {
	FrameLayout composite = new FrameLayout(this);
	// Height 0 with weight 1 lets a LinearLayout parent give the composite all the space its other
	// children leave.
	composite.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
	composite.addView(map_view);
	// Added after the map, so the text is drawn over it.
	composite.addView(text_view);
	return composite;
    }

    protected AudioPlayerView createAudioPlayerView() {
	// The player gets text_view_, so createTextView must have run before this.
	return new AudioPlayerView(this, text_view_);
    }
}
