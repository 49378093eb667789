package org.velvato.android.tipple.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.mapsforge.map.android.view.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part, which the phone plays for the app under Robolectric: the sample store on
 *  external storage, each clip's length for the media player, the location permission, GPS fixes
 *  and the text-to-speech engine.
 */
public class TippleHost {

    /** Copies the sample store (tipple-store/) to external storage and tells the media player each clip's length. */
    public static void installStore() throws Exception {
	// Resolved against the working directory, where tipple-store/ must sit.
	Path from = Paths.get("tipple-store");
	Path to = new File(Environment.getExternalStorageDirectory(), "tipple-store").toPath();
	try (Stream<Path> files = Files.walk(from)) {
	    for (Path file : (Iterable<Path>) files::iterator) {
		Path copy = to.resolve(from.relativize(file).toString());
		// The copy mirrors the layout under tipple-store/. Files.copy without options throws if
		// the copy already exists.
		if (Files.isDirectory(file))
		    Files.createDirectories(copy);
		else
		    Files.copy(file, copy);
		if (file.toString().endsWith(".wav")) {
		    AudioInputStream clip = AudioSystem.getAudioInputStream(file.toFile());
		    // The length in ms is frames × 1000 / frame rate. For example, 66150 frames at 22050
		    // frames/s gives 3000 ms; the cast truncates.
		    int duration = (int) (clip.getFrameLength() * 1000 / clip.getFormat().getFrameRate());
		    // Keyed by the copy's path, which is the path the app hands the media player.
		    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.toString()), new ShadowMediaPlayer.MediaInfo(duration, 0));
		    clip.close();
		}
	    }
	}
	Application application = RuntimeEnvironment.getApplication();
	// requestLocationUpdates in onResume needs this permission.
	shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Answers the activity's text-to-speech data check with a pass and reports the engine ready. */
    public static void passSpeechCheck(Activity activity) {
	// The activity must already have started the data check, or the intent lookup fails.
	shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
					 TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
	TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
	// SUCCESS makes onInit synthesize the clip.
	shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public static void fix(double latitude, double longitude) {
	Location location = new Location(LocationManager.GPS_PROVIDER);
	location.setLatitude(latitude);
	location.setLongitude(longitude);
	location.setTime(System.currentTimeMillis());
	LocationManager location_manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
	shadowOf(location_manager).simulateLocation(location);
	// Runs the queued listener call, so onLocationChanged has finished before this returns.
	ShadowLooper.idleMainLooper();
    }

    /** The audio controls' labels, left to right. */
    public static String labels(ViewGroup controls) {
	java.util.List<CharSequence> labels = new java.util.ArrayList<CharSequence>();
	for (int i = 0; i < controls.getChildCount(); i++)
	    labels.add(((TextView) controls.getChildAt(i)).getText());
	return labels.toString();
    }

    /** Prints the screen: each view top to bottom, with its text and whether it shows and is enabled. */
    public static void printScreen(View view, String indent) {
	String line = indent + view.getClass().getSimpleName();
	if (view instanceof TextView)
	    line += " \"" + ((TextView) view).getText().toString().replace("\n", "\\n") + "\"";
	System.out.println(line + (view.isShown() ? "" : " (hidden)") + (view.isEnabled() ? "" : " (disabled)"));
	// A MapView's children are not walked.
	if (view instanceof ViewGroup && !(view instanceof MapView))
	    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
		printScreen(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
