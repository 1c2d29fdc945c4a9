/*
 * Prints, rather than asserts, what each plug-in call returns over one session, so the whole
 * sequence can be followed in the console.
 */
package com.pridaza.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.PlayStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: Android launches MainActivity, then the game's calls are made in turn, as Unity makes them.
// Run with: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void play() {
        // Routing ShadowLog to System.out makes the UnityPlayer stub's Log.i lines, including the
        // attribution message, appear among the printed results.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This app comes first in the group and an uninstalled package second, so the preference
        // is written to and read from this app's provider alone.
        String[] appGroup = { activity.getPackageName(), "com.ralvavan.notinstalled" };

        System.out.println("helloWorld: " + MainActivity.helloWorld());
        System.out.println("GetConnectionStatus: " + MainActivity.GetConnectionStatus());
        System.out.println("SetAppGroupPref: " + MainActivity.SetAppGroupPref("player_name", "Aurora", appGroup));
        System.out.println("GetAppGroupPref: " + MainActivity.GetAppGroupPref("player_name", appGroup));
        System.out.println("isMicrophonePermissionGranted: " + activity.isMicrophonePermissionGranted());
        activity.requestMicrophonePermission();
        System.out.println("requestMicrophonePermission asked for: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("isPermissionRequested: " + activity.isPermissionRequested());
        activity.openAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("openAppSettings started: " + settings.getAction() + " " + settings.getData());

        PlayStore.install("utm_source=facebook&utm_medium=cpc&utm_campaign=4242&utm_term=royal castle&anid=admob",
                1765400000L, 1765400120L);
        // The message to the game is not part of this printed line; it shows up in the log output
        // once the next line idles the main looper.
        System.out.println("StartGetAttributionData: " + MainActivity.StartGetAttributionData());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
