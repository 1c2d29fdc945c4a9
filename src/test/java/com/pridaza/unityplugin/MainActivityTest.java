/*
 * Drives MainActivity's plug-in methods on a Robolectric device and checks their effects through
 * Robolectric shadows rather than through a running game. Before each test the activity is created
 * and resumed. Shadows then set the active network, the permission state and the installed
 * packages, and they record the activities started and the permissions requested so the tests can
 * assert on them. Window changes that the activity posts are flushed by advancing the main looper,
 * so a delayed step can be timed to the millisecond.
 */
package com.pridaza.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These six flags make up the full-screen, sticky immersive state, and the decor view's
     * visibility is compared against exactly this set.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchesAsThePrincessAppAndAnswersHelloWorld() {
        // The launch intent resolves the launcher entry for the app's own package, so this checks
        // that MainActivity is that entry.
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.ralvavan.princess");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("com.ralvavan.princess", activity.getPackageName());
        assertEquals(132, MainActivity.helloWorld());
    }

    @Test
    public void connectionStatusFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Expected mapping: a connected active network gives 0, a disconnected one gives 1, and no
        // active network at all gives 3.
        assertEquals(0, MainActivity.GetConnectionStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(1, MainActivity.GetConnectionStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(3, MainActivity.GetConnectionStatus());
    }

    @Test
    public void focusAndVolumeKeysReapplyImmersiveMode() {
        View decor = activity.getWindow().getDecorView();
        activity.onWindowFocusChanged(true);
        // Idling runs whatever the focus change posted to the main thread before the flags are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // Clearing the flags first makes it visible whether the volume key puts them back.
        decor.setSystemUiVisibility(0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The volume key reapplies immersive mode only after 500 ms: at 499 ms the flags are still
        // 0, and one more millisecond brings all six back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void microphonePermission() {
        // A fresh Robolectric application holds no runtime permissions, so the microphone starts
        // out ungranted.
        assertFalse(activity.isMicrophonePermissionGranted());
        activity.requestMicrophonePermission();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The test expects isPermissionRequested to be true while the permission is missing and
        // the rationale flag is set, and false once the permission is granted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(activity.isPermissionRequested());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(activity.isMicrophonePermissionGranted());
        assertFalse(activity.isPermissionRequested());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        activity.openAppSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings intent must name this app through a package: URI built from its own package
        // name.
        assertEquals(Uri.parse("package:com.ralvavan.princess"), started.getData());
    }

    @Test
    public void tryToOpenAppStartsOnlyInstalledApps() throws Exception {
        // The package, its activity and a MAIN/LAUNCHER filter together give the fake app a
        // launchable entry point, and that component is what the test expects to be started.
        ComponentName castle = new ComponentName("com.ralvavan.castle", "com.ralvavan.castle.Launcher");
        PackageInfo app = new PackageInfo();
        app.packageName = castle.getPackageName();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.installPackage(app);
        packages.addActivityIfNotPresent(castle);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(castle, launcher);

        // getDeclaredMethod finds TryToOpenApp only because it is declared on BaseMainActivity
        // itself. setAccessible lets it be invoked from this test.
        Method tryToOpenApp = BaseMainActivity.class.getDeclaredMethod("TryToOpenApp", String.class);
        tryToOpenApp.setAccessible(true);
        // A package that is not installed must start no activity at all.
        tryToOpenApp.invoke(activity, "com.ralvavan.unknown");
        assertNull(shadowOf(activity).getNextStartedActivity());
        tryToOpenApp.invoke(activity, castle.getPackageName());
        assertEquals(castle, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
