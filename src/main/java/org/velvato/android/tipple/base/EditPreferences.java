/*
 * Shows the preference screen inflated from the preferences XML resource, whose values
 * PreferenceActivity stores in the default shared preferences; each lifecycle override logs its
 * name to standard error and then calls the superclass.
 */
package org.velvato.android.tipple.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.velvato.android.tipple.R;

/** Edit preferences for the Tipple Activity.
*/

public class EditPreferences extends PreferenceActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	System.err.println("*** "+"EditPreferences::onCreate()");
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.preferences);
    }
    
    /** Called when the activity is (re-)displayed.
    */
    @Override
    protected void onResume() {
	System.err.println("*** "+"EditPreferences::onResume()");
	super.onResume();
    }
    
    @Override
    protected void onStop() {
	System.err.println("*** "+"EditPreferences::onStop()");
	super.onStop();
    }
}
