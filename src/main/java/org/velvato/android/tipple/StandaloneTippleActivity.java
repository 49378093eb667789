package org.velvato.android.tipple;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;

import org.velvato.android.tipple.base.TippleActivity;
import org.velvato.android.tipple.base.TippleLog;

/** The standalone version of the TippleActivity.
 */

public class StandaloneTippleActivity extends TippleActivity {
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	System.err.println("*** "+"TippleActivity::onCreate()");
	super.onCreate(savedInstanceState);
	
	// The tipple-store to load is hard-coded to hamilton
	if (!initTippleStore("hamilton")) {
	    System.err.println("Failed to initialize TippleStore on sdcard.  Quiting");
	    finish();
	    return;
	}
	
	// Setup logging
	log = new TippleLog(this, logDirectory);
	log.optStartLog();
	
	// read user's default preferences
	refreshPreferences();
	// in standalone version of tipple, set the user trail preference to false
	sharedPreferences.edit().putBoolean("showUserTrail", false).commit();
	
	// Set up Text-To-Speech
	Intent checkIntent = new Intent();
	checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	// Request code 0 tags the text-to-speech data check, whose result returns through
	// onActivityResult.
	startActivityForResult(checkIntent, 0);
	
	LinearLayout linearLayout = new LinearLayout(this);

	// stack the elements vertically
	linearLayout.setOrientation(LinearLayout.VERTICAL);
	//our first element is the long-lat text-view
	longlat_view_ = createLongLatView();
	//our second element is the map
	map_view_ = createMapViewFromAsset("hamilton_allofnz.map");
	//our third element is the text, composited on top of the map
	text_view_ = createTextView();
	// Only the composite goes into the layout, which is what keeps the text drawn over the map
	// rather than beside it.
	text_map_composite_ = compositTextViewOnMapView(map_view_, text_view_);
	// our fourth element is the Audio View (for controlling the audio)
	audio_player_view_ = createAudioPlayerView();
	
	// and finally pack the views into the UI
	linearLayout.addView(longlat_view_);
	linearLayout.addView(text_map_composite_);
	linearLayout.addView(audio_player_view_);
	
	// Children stack top to bottom in the order added: coordinates, text over map, then the audio
	// controls.
	setContentView(linearLayout);  
    }

}
