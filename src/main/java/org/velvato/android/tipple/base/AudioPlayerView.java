/*
 * Holds a queue of audio tracks, three per location, and a row of buttons that play, pause, skip,
 * show text and open an AR view. Tracks enter through queueAudio, which prepares a MediaPlayer and
 * appends it, with its id, text and visited flag, to four parallel lists. Removals always take
 * index 0 from all four, so the lists stay in step. absolute_head_pos_ counts removed tracks, and
 * its value modulo 3 gives the head's slot inside its location, which drives the skip counts and
 * the label of the next button. Playback chains by itself, since each head gets a completion
 * listener that removes it and starts the next one.
 */
package org.velvato.android.tipple.base;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import org.velvato.android.tipple.base.TippleActivity.TextAudioModeEnum;

public class AudioPlayerView extends LinearLayout
{
    /**
     * Mode whose button layout refreshView last applied; it starts null, so the first refreshView
     * call applies the activity's mode if that is set.
     */
    protected TextAudioModeEnum current_text_audio_mode_;
    /**
     * Parallel queues: index i of each of these four lists describes the same track, so every add
     * and remove must touch all four.
     */
    protected List<MediaPlayer> audioPlayerQueue_;
    protected List<String>      idPlayerQueue_;
    protected List<String>      textPlayerQueue_;
    protected List<Boolean>     visitedPlayerQueue_;

    /**
     * Count of tracks removed from the head so far; absolute_head_pos_ % 3 is the head's slot (0,
     * 1 or 2) within its location.
     */
    protected int absolute_head_pos_;
    /**
     * Absolute index of the last queued track; it starts at -1 so the first queueAudio makes it 0.
     */
    protected int absolute_tail_pos_;

    protected Button buttonPlayPause_;
    protected Button buttonNext_;
    TextView text_view_;
    protected Button buttonShowHideText_;
    protected Button buttonARView_;
    /**
     * Label the next button shows when no later location is queued; refreshView sets End for
     * text-only and Stop otherwise, and the button only picks it up at its next label update.
     */
    protected String stopLabel_;
    /**
     * True once the current head has its completion listener; every removal clears it, so
     * playResumeAudioInternal installs one on the new head, and a resume after pause neither
     * installs a second one nor redraws the text.
     */
    protected boolean hasCompletionHandler_;
    /** Queued players whose track failed to load; each is passed over when its turn to play comes. */
    protected List<MediaPlayer> unloadedPlayers_ = new LinkedList<MediaPlayer>();

    
    /**
     * The buttons get equal weight so they share the row; play, show/hide and next start disabled
     * until queueAudio sees a second track.
     */
    AudioPlayerView(Context context, TextView text_view) {
	super(context);
	text_view_ = text_view;
	audioPlayerQueue_ = new LinkedList<MediaPlayer>();
	idPlayerQueue_ = new LinkedList<String>();
	textPlayerQueue_ = new LinkedList<String>();
	visitedPlayerQueue_ = new LinkedList<Boolean>();
	
	absolute_head_pos_ = 0;
	absolute_tail_pos_ = -1;
	stopLabel_ = "Stop";

	LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);

	buttonPlayPause_ = new Button(context);
	buttonPlayPause_.setLayoutParams(layout_params);
	buttonPlayPause_.setText("Play");
	buttonPlayPause_.setEnabled(false);

	buttonNext_ = new Button(context);
	buttonNext_.setLayoutParams(layout_params);
	buttonNext_.setText(stopLabel_);
	buttonNext_.setEnabled(false);

	hasCompletionHandler_ = false;

	// Toggles on the head player's state; textPlayerQueue_.get(0) in the log needs a non-empty
	// queue.
	buttonPlayPause_.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    if (isPlaying()) {
			TippleActivity.log.optMessage("Manual Pause Audio", textPlayerQueue_.get(0));
			pauseAudio();
		    }
		    else {
			TippleActivity.log.optMessage("Manual Play/Resume Audio", textPlayerQueue_.get(0));			
			playResumeAudio();
		    }
		}
	    });

	// Drops the rest of the current location and plays the next one, or ends playback when none is
	// queued.
	buttonNext_.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    TippleActivity.log.optMessage("Manual Next Audio Location");
		    nextAudioLocation();
		}
	    });

	buttonShowHideText_ = new Button(context);
	buttonShowHideText_.setLayoutParams(layout_params);
	buttonShowHideText_.setText("Show Text");
	buttonShowHideText_.setEnabled(false);

	// Flips the shared text view between visible and invisible and keeps the label naming the
	// opposite action.
	buttonShowHideText_.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    TippleActivity.log.optMessage("Manual Show/Hide Text");
		    if (text_view_.getVisibility() == View.INVISIBLE) {
			TippleActivity.log.optMessage("Manual Show Text");
			text_view_.setVisibility(View.VISIBLE);
			buttonShowHideText_.setText("Hide Text");
		    }
		    else {                    
			TippleActivity.log.optMessage("Manual Hide Text");
			text_view_.setVisibility(View.INVISIBLE);
			buttonShowHideText_.setText("Show Text");
		    }
		}
	    });

	// To Do - careful to make sure this is indeed an ARView for an open POI!
	LinearLayout.LayoutParams layout_params_arview = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
	buttonARView_ = new Button(context);
	buttonARView_.setLayoutParams(layout_params_arview);
	buttonARView_.setText("AR View");
	buttonARView_.setEnabled(true);

	// Opens a fixed geodata JSON file through a view intent with a custom MIME type; with no
	// installed handler for that type, startActivity throws ActivityNotFoundException.
	buttonARView_.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    Intent i = new Intent();
		    i.setAction(Intent.ACTION_VIEW);
		    i.setDataAndType(Uri.parse("file:///sdcard/tipple-store/geodata/hamilton.json"), "application/mixare-json");
		    getContext().startActivity(i);
		}
	    });

	// Initial order is play/pause, show/hide, next, AR; refreshView later moves only the first
	// two.
	addView(buttonPlayPause_);
	addView(buttonShowHideText_);
	addView(buttonNext_);
	addView(buttonARView_);
    }

    /**
     * In these modes playResumeAudioInternal starts the head whatever its slot, and
     * playResumeAudio may play the previously-visited clip first.
     */
    protected boolean audioViewIsActive() {
	return (current_text_audio_mode_ == TextAudioModeEnum.AUDIO_ONLY 
		|| current_text_audio_mode_ == TextAudioModeEnum.AUDIO_PLUS_TEXT
		|| current_text_audio_mode_ == TextAudioModeEnum.TEXT_PLUS_AUDIO);
    }

    protected boolean textViewIsActive() {
	return (current_text_audio_mode_ == TextAudioModeEnum.TEXT_ONLY 
		|| current_text_audio_mode_ == TextAudioModeEnum.TEXT_PLUS_AUDIO
		|| current_text_audio_mode_ == TextAudioModeEnum.AUDIO_PLUS_TEXT);
    }
    
    /**
     * Rearranges buttons only when the activity's mode differs from the one last applied.
     * Play/pause and show/hide are removed and re-added at fixed indices, so TEXT_PLUS_AUDIO gives
     * show/hide, play/pause, next, AR. TEXT_ONLY drops play/pause, and AUDIO_ONLY drops show/hide,
     * appending play/pause after AR if it was missing.
     */
    public void refreshView() {
	if (current_text_audio_mode_ != TippleActivity.textAudioMode) {
	    if (TippleActivity.textAudioMode == TextAudioModeEnum.AUDIO_PLUS_TEXT) {
		if (indexOfChild(buttonPlayPause_) >= 0)
		    removeView(buttonPlayPause_);
		if (indexOfChild(buttonShowHideText_) >= 0)
		    removeView(buttonShowHideText_);

		addView(buttonPlayPause_, 0);
		addView(buttonShowHideText_, 1);
		stopLabel_ = "Stop";
	    }
	    else if (TippleActivity.textAudioMode == TextAudioModeEnum.AUDIO_ONLY) {
		if (indexOfChild(buttonShowHideText_) >= 0)
		    removeView(buttonShowHideText_);
		if (indexOfChild(buttonPlayPause_) < 0) {
		    addView(buttonPlayPause_);
		}
		stopLabel_ = "Stop";
	    }
	    else if (TippleActivity.textAudioMode == TextAudioModeEnum.TEXT_PLUS_AUDIO) {
		if (indexOfChild(buttonPlayPause_) >= 0)
		    removeView(buttonPlayPause_);
		if (indexOfChild(buttonShowHideText_) >= 0)
		    removeView(buttonShowHideText_);

		addView(buttonShowHideText_, 0);
		addView(buttonPlayPause_, 1);
		stopLabel_ = "Stop";
	    }
	    else if (TippleActivity.textAudioMode == TextAudioModeEnum.TEXT_ONLY) {
		if (indexOfChild(buttonPlayPause_) >= 0)
		    removeView(buttonPlayPause_);
		if (indexOfChild(buttonShowHideText_) < 0)
		    addView(buttonShowHideText_, 0);
		stopLabel_ = "End";
	    }
	    current_text_audio_mode_	= TippleActivity.textAudioMode;
	}
    }

    public synchronized boolean audioQueueEmpty() {
	return (audioPlayerQueue_.size() == 0);
    }

    /**
     * True when at least one track waits behind the head.
     */
    public synchronized boolean outstandingAudioPending() {
	return (audioPlayerQueue_.size() > 1);
    }

    public synchronized int audioQueueLength() {
	return audioPlayerQueue_.size();
    }

    // Only the last 3 queued tracks are checked for the same id
    public synchronized boolean addAudio(String new_id) {
	// Returns false when new_id matches any of the last three queued ids. Example: ids a,a,a,b,b,b
	// with new id b scans b,b,b and returns false, while new id a returns true because the a
	// tracks lie outside the window. new_id must not be null.
	boolean add_audio = true;
	int rev_pos = audioPlayerQueue_.size() - 1;
	for (int i = 0; i<3 && rev_pos>=0; i++, rev_pos--) {
	    
	    String id = idPlayerQueue_.get(rev_pos);
	    
	    if (new_id.equals(id))
		add_audio = false;
	}
    
	return add_audio;
    }

    public synchronized void queueAudio(String audio_filename, String id, String text) {
	queueAudio(audio_filename, id, text, false);
    }    

    public synchronized void queueAudio(String audio_filename, String id, String text, boolean previously_visited) {
	// Prepares the track synchronously, then appends it to all four lists and sets the next button
	// from the queue length and the head slot.
	MediaPlayer mp = new MediaPlayer();
	try 
	{
	    try {
		mp.setDataSource(audio_filename);
		mp.prepare();
	    }
	    catch (Exception e) {
		// A track that fails to load still takes its place, so that its location keeps 3 tracks
		e.printStackTrace();
		unloadedPlayers_.add(mp);
	    }

	    audioPlayerQueue_.add(mp);
	    idPlayerQueue_.add(id);
	    textPlayerQueue_.add(text);
	    visitedPlayerQueue_.add(previously_visited);

	    absolute_tail_pos_++;

	    // update the Queue status
	    int audio_queue_len = audioPlayerQueue_.size();

	    // each location takes 3 tracks in the queue
	    int mod_head_pos = absolute_head_pos_ % 3;

	    // Two tracks: at slot 0 or 1 both belong to the head's location, so next means stop; at
	    // slot 2 the second one starts a new location.
	    if(audio_queue_len == 1) {
		// Buttons are only activated once a second track has been queued
	    }        
	    else if(audio_queue_len == 2) {
		// Within queueAudio, only this branch enables play and show/hide.
		if(mod_head_pos == 0) {
		    if (!buttonPlayPause_.isEnabled())
			buttonPlayPause_.setEnabled(true);
		    if (!buttonShowHideText_.isEnabled())
			buttonShowHideText_.setEnabled(true);
		    
		    buttonNext_.setText(stopLabel_); // only one location so far here. Set it to Stop
		    buttonNext_.setEnabled(true);
		}
		else if(mod_head_pos == 1) {
		    buttonNext_.setText(stopLabel_); // stop instead
		    buttonNext_.setEnabled(true);
		}
		else  {
		    buttonNext_.setText("Skip to Next (1)");
		    buttonNext_.setEnabled(true);            	    
		}
	    }
	    else {
		if(mod_head_pos == 0 && audio_queue_len == 3) {
		    buttonNext_.setText(stopLabel_); // only one location so far here. Set it to Stop
		    buttonNext_.setEnabled(true);        
		}
		else {
		    // Counts locations after the current one as (len + slot - 1) / 3. Example: 5 tracks at
		    // slot 0 give 4/3 = 1, 7 tracks at slot 0 give 2, and 4 tracks at slot 2 give 5/3 = 1
		    // (the head's last track plus one later location).
		    int relative_adjustment_pos = mod_head_pos-1;
		    int num_remaining_locations = (audio_queue_len + relative_adjustment_pos) / 3;
		    
		    buttonNext_.setText("Skip to Next (" + num_remaining_locations + ")");
		    buttonNext_.setEnabled(true);            	    
		}
	    }

	}
	catch (Exception e) 
	{
	    e.printStackTrace();
	}
    }

    /**
     * Drops the head from all four lists, advances the absolute head, and stops and releases its
     * player; the cleared flag makes the next play install a listener on the new head.
     */
    public synchronized void removeAudioTrack() {
	if (audioPlayerQueue_.size() > 0) {
	    TippleActivity.log.optMessage("Remove Audio Track", "Queue size was: " + audioPlayerQueue_.size());
	    
	    MediaPlayer mp = audioPlayerQueue_.remove(0);
	    idPlayerQueue_.remove(0);
	    textPlayerQueue_.remove(0);
	    visitedPlayerQueue_.remove(0);
	    absolute_head_pos_++;

	    mp.stop();
	    mp.release();
	    unloadedPlayers_.remove(mp);
	    hasCompletionHandler_ = false;

	}
	else {
	    System.err.println("Error: No audio in queue to remove");
	}
    }

    public synchronized void removeAudioLocation() {
	int audio_queue_len = audioPlayerQueue_.size();
	if (audio_queue_len > 0) {
	    TippleActivity.log.optMessage("Remove Audio Location", "Queue size was: " + audioPlayerQueue_.size());
	    
	    // skip the remaining tracks of the current location
	    int mod_head_pos = absolute_head_pos_ % 3;
	    // Drops the 3 - slot tracks left in the head's location, e.g. 2 at slot 1, so the new head
	    // lands on slot 0; the loop stops early if the queue runs out.
	    int need_to_skip = 3-mod_head_pos;
	    
	    for(int i=0; i<need_to_skip; i++) {
		MediaPlayer mp = audioPlayerQueue_.remove(0);
		idPlayerQueue_.remove(0);
		textPlayerQueue_.remove(0);
		visitedPlayerQueue_.remove(0);

		absolute_head_pos_++;

		mp.stop();
		mp.release();
		unloadedPlayers_.remove(mp);

		if(audioPlayerQueue_.size() == 0) break;
	    }

	    hasCompletionHandler_ = false;

	}
	else {
	    System.err.println("Error: No audio in queue to remove");
	}
    }

    public synchronized void onAudioCompletion(MediaPlayer mp) {
	// Each completion removes the finished head and plays the next one, which chains the queue
	// through to its end.
	mp.setOnCompletionListener(new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {		
		    nextAudioTrack();
		}
	    });    
    }

    /*
      onVisitedAudioCompletion just there to override onAudioCompletion
      so we don't report three separate location visits for
      each MediaPlayer when a visited location placed 
      three audio in the queue
    */
    public synchronized void onVisitedAudioCompletion(MediaPlayer mp) {
	mp.setOnCompletionListener(new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {		
		    // Releases only the clip; the head track stays queued and is started next.
		    mp.release();
		    playResumeAudioInternal(); // don't remove and nextAudioTrack
		}
	    });    
    }

    /**
     * Only at slot 0, when a location's first track becomes the head, rewrites the text view: the
     * head text, a visited note if flagged, a separator, then the text of the second queued track
     * if there is one. Needs a non-empty queue; its caller playResumeAudioInternal checks that and
     * holds the lock. Returns whether the text was rewritten.
     */
    public boolean updateTextViewIfHeadIsNewLocation() {
	boolean updated = false;

	int mod_head_pos = absolute_head_pos_ % 3;

	if (mod_head_pos == 0) {
	    String text_desc = textPlayerQueue_.get(0);
	    if (visitedPlayerQueue_.get(0)) 
		text_desc += "\n(Previously Visited)";

	    text_desc += "\n------";

	    // Show current + next location in view
	    if (textPlayerQueue_.size() >  1) {
		text_desc += "\n" + textPlayerQueue_.get(1);
	    }
	
	    text_view_.setText(text_desc);

	    updated = true;
	}

	return updated;
    }

    public synchronized void playResumeAudio() {
	if (audioPlayerQueue_.size() > 0) {
	    // In an audio mode a previously visited head first plays the shared prevVisitedFilename
	    // clip; its completion then starts the real head without removing any track. Without the
	    // clip the head starts at once.
	    if(audioViewIsActive() && visitedPlayerQueue_.get(0)) {
		MediaPlayer mp = new MediaPlayer();
		try 
		{
		    mp.setDataSource(TipLocationManager.prevVisitedFilename);
		    mp.prepare();
		    onVisitedAudioCompletion(mp); // overriding onAudioCompletion (but not triggering playResumeAudio to avoid recursion)
		    mp.start();
		}
		catch (Exception e) 
		{
		    // If the clip cannot load, the head plays at once instead.
		    e.printStackTrace();
		    mp.release();
		    playResumeAudioInternal();
		}

	    }
	    else
		playResumeAudioInternal();
	}
	else {
	    System.err.println("Error: No audio in queue to start playing");
	}	
    }

    public synchronized void playResumeAudioInternal() {
	if (audioPlayerQueue_.size() > 0) {
	    TippleActivity.log.optMessage("Play/Resume Audio", "Queue size was: " + audioPlayerQueue_.size());
	    MediaPlayer mp = audioPlayerQueue_.get(0);
	    // The text update and listener install happen once per head.
	    if (!hasCompletionHandler_) {
		updateTextViewIfHeadIsNewLocation();

		onAudioCompletion(mp);
		hasCompletionHandler_ = true;
	    }
	    if (audioViewIsActive() || absolute_head_pos_%3 == 2) {
		// A head whose track failed to prepare is removed through nextAudioTrack, which plays the
		// following one by calling back into this method.
		if (unloadedPlayers_.contains(mp)) {
		    nextAudioTrack();
		    return;
		}
		mp.start();
		// without an active audio view only the last track of a location is started
	    }
	    // The label becomes Pause even when the head was not started.
	    buttonPlayPause_.setText("Pause");
	}
	else {
	    System.err.println("Error: No audio in queue to start playing");
	}	
    }


    public synchronized void pauseAudio() {
	if (audioPlayerQueue_.size() > 0) {
	    MediaPlayer mp = audioPlayerQueue_.get(0);
	    // The flag stays set, so a later resume restarts this same player without reinstalling its
	    // listener.
	    mp.pause();
	    buttonPlayPause_.setText("Play/Resume");
	}
	else {
	    System.err.println("Error: No audio in queue to pause");
	}    
    }

    public synchronized void nextAudioLocation() {
	removeAudioLocation();
	// The head sits at slot 0 after removeAudioLocation unless playResumeAudio skipped a failed
	// track, so (remaining + slot) / 3 counts locations including the one now playing: 6 remaining
	// gives 2, shown as Skip to Next (1), and 3 gives 1, shown as the stop label.
	int remaining_audio_len = audioQueueLength();

	if (remaining_audio_len > 0) {
	    playResumeAudio();

	    int mod_head_pos = absolute_head_pos_ % 3;

	    int num_remaining_locations = (remaining_audio_len + mod_head_pos) / 3;
	    
	    if (num_remaining_locations > 1) {
		buttonNext_.setText("Skip to Next (" + (num_remaining_locations-1) + ")");
		buttonNext_.setEnabled(true);            	    
	    }
	    else {
		buttonNext_.setText(stopLabel_);
		buttonNext_.setEnabled(true);
		
		buttonPlayPause_.setText("Pause");
		buttonPlayPause_.setEnabled(true);

		buttonShowHideText_.setText("Show Text");
		buttonShowHideText_.setEnabled(true);
	    }
	}
	else { // == 0
	    // Queue empty: the queue buttons stay disabled until queueAudio enables them again.
	    buttonNext_.setText(stopLabel_); // different - we're exiting immediately, so this is a Stop, not skip to next
	    buttonNext_.setEnabled(false);
	    
	    buttonPlayPause_.setText("Play");
	    buttonPlayPause_.setEnabled(false);
	    
	    // need to manually hide the audio text when stopping
	    if (text_view_.getVisibility() == View.VISIBLE) {
		TippleActivity.log.optMessage("Audio Hide Text");
		text_view_.setVisibility(View.INVISIBLE);
	    }
	    buttonShowHideText_.setText("Show Text");
	    buttonShowHideText_.setEnabled(false);
	}
    }

    public synchronized void nextAudioTrack() {
	removeAudioTrack();
	int remaining_audio_len = audioQueueLength();

	if (remaining_audio_len > 0) {
	    playResumeAudio();

	    // Counts whole locations after the head's: 4 remaining gives 1, and 3 gives 0, which shows
	    // the stop label.
	    int num_remaining_locations = (remaining_audio_len-1) / 3;
	    
	    if (num_remaining_locations >= 1) {
		buttonNext_.setText("Skip to Next (" + (num_remaining_locations) + ")");
		buttonNext_.setEnabled(true);            	    
	    }
	    else { // == 0
		buttonNext_.setText(stopLabel_);
		buttonNext_.setEnabled(true);
				
		buttonPlayPause_.setEnabled(true);
		buttonShowHideText_.setEnabled(true);
	    }

	}
	else { // == 0
	    buttonNext_.setText(stopLabel_); // same idea
	    buttonNext_.setEnabled(false);
	    
	    buttonPlayPause_.setText("Play");
	    buttonPlayPause_.setEnabled(false);
	    
	    // need to manually hide the audio text as we're now stopping audio
	    if (text_view_.getVisibility() == View.VISIBLE) {
		TippleActivity.log.optMessage("Audio Hide Text");
		text_view_.setVisibility(View.INVISIBLE);
	    }
	    buttonShowHideText_.setText("Show Text");
	    buttonShowHideText_.setEnabled(false);
	}
    }

    public synchronized boolean isPlaying() {
	// False on an empty queue; otherwise it reports the head player, so a playing
	// previously-visited clip counts as not playing.
	boolean is_playing = false;
	if (audioPlayerQueue_.size() > 0) {
	    is_playing = audioPlayerQueue_.get(0).isPlaying();
	}
	return is_playing;
    }

}
