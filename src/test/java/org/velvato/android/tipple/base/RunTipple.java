package org.velvato.android.tipple.base;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import org.velvato.android.tipple.StandaloneTippleActivity;

/** Starts the app under Robolectric and prints its screen, then after each GPS fix of the route
 *  file (-Droute=, one "latitude,longitude" a line), letting playing tracks run between fixes.
 *  Not part of the test run: mvn test -Dtest=RunTipple -Droute=route.txt
 */
@RunWith(RobolectricTestRunner.class)
public class RunTipple {

    @Test
    public void run() throws Exception {
	TippleHost.installStore();
	Activity activity = Robolectric.buildActivity(StandaloneTippleActivity.class).setup().get();
	// Passing the check makes the engine write the previously-visited clip.
	TippleHost.passSpeechCheck(activity);
	System.out.println("== start");
	TippleHost.printScreen(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	String route = System.getProperty("route");
	// Without -Droute only the start screen is printed.
	for (String fix : route == null ? new String[0] : Files.readAllLines(Paths.get(route)).toArray(new String[0])) {
	    // Lines are not trimmed, and a blank line makes parseDouble throw.
	    String[] latlong = fix.split(",");
	    TippleHost.fix(Double.parseDouble(latlong[0]), Double.parseDouble(latlong[1]));
	    // Two seconds of looper time let a playing track run on or end before the next fix.
	    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	    System.out.println("== fix " + fix + ", 2 seconds on");
	    TippleHost.printScreen(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}
    }
}
