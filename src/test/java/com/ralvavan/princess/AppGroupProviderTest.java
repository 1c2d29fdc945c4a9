/*
 * Checks that string preferences set through MainActivity's app-group calls travel through
 * AppGroupProvider content providers, one per app in the group. Each provider is registered under
 * "<package>.AppGroupProvider". The tests expect only installed packages of the group to be
 * written to or read from, and a key that was never set to read back as an empty string. The
 * provider's call method is also exercised directly through both of its overloads.
 */
package com.ralvavan.princess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.pridaza.unityplugin.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppGroupProviderTest {
    private static final String PRINCESS = "com.ralvavan.princess";
    private MainActivity activity;

    @Before
    public void launch() {
        // The tests never add this app's own provider; it is expected to come from the app's
        // manifest once the activity is built.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Another app of the group: its AppGroupProvider under "<its package>.AppGroupProvider", as its manifest registers it.
    private void addGroupApp(String packageName, boolean installed) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = packageName + ".AppGroupProvider";
        provider.packageName = packageName;
        provider.name = AppGroupProvider.class.getName();
        // Every call registers a live provider, but only installed=true also marks the package as
        // installed. The ghost app therefore has a provider that the group calls are expected to
        // skip.
        Robolectric.buildContentProvider(AppGroupProvider.class).create(provider);
        if (installed) {
            PackageInfo app = new PackageInfo();
            app.packageName = packageName;
            shadowOf(activity.getPackageManager()).installPackage(app);
        }
    }

    @Test
    public void prefRoundTripsThroughThisAppsProvider() {
        // The uninstalled first entry is skipped, so the value is stored in and read back from
        // this app's provider.
        String[] group = { "com.ralvavan.notinstalled", PRINCESS };
        MainActivity.SetAppGroupPref("player_name", "Aurora", group);
        assertEquals("Aurora", MainActivity.GetAppGroupPref("player_name", group));
        assertEquals("", MainActivity.GetAppGroupPref("never_set", group));
    }

    @Test
    public void prefReachesOnlyInstalledAppsOfTheGroup() {
        addGroupApp("com.ralvavan.castle", true);
        addGroupApp("com.ralvavan.ghost", false);
        // Writing only to the uninstalled ghost stores nothing anywhere, so this app's provider
        // still reads empty.
        MainActivity.SetAppGroupPref("coins", "120", new String[] { "com.ralvavan.ghost" });
        assertEquals("", MainActivity.GetAppGroupPref("coins", new String[] { PRINCESS }));
        MainActivity.SetAppGroupPref("coins", "120", new String[] { "com.ralvavan.castle" });
        // The read skips the ghost and takes the value from the castle app's provider.
        assertEquals("120", MainActivity.GetAppGroupPref("coins", new String[] { "com.ralvavan.ghost", "com.ralvavan.castle" }));
    }

    @Test
    public void bothCallOverloadsPutAndGet() {
        String authority = PRINCESS + ".AppGroupProvider";
        ContentProvider provider = activity.getContentResolver()
                .acquireContentProviderClient(authority).getLocalContentProvider();
        Bundle value = new Bundle();
        value.putString("VALUE", "Aurora");
        // The three-argument call and the four-argument call that names the authority must behave
        // the same. Put takes the value from the VALUE extra, and Get returns a bundle keyed by
        // the preference name.
        provider.call("Put_string_preference", "player_name", value);
        assertEquals("Aurora", provider.call(authority, "Get_string_preference", "player_name", null).getString("player_name"));
        value.putString("VALUE", "Belle");
        provider.call(authority, "Put_string_preference", "player_name", value);
        assertEquals("Belle", provider.call("Get_string_preference", "player_name", null).getString("player_name"));
    }
}
