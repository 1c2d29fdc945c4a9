// Stand-in for the Play Store's install referrer service (an ad service, not rebuilt), for the
// Robolectric device only: installs com.android.vending with the service that Google's Install
// Referrer client binds to, and answers that client with the referrer and timestamps it was given.
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayStore extends IGetInstallReferrerService.Stub {
    private final String referrerUrl;
    private final long clickSeconds;
    private final long installBeginSeconds;

    private PlayStore(String referrerUrl, long clickSeconds, long installBeginSeconds) {
        this.referrerUrl = referrerUrl;
        this.clickSeconds = clickSeconds;
        this.installBeginSeconds = installBeginSeconds;
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrerUrl);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        return details;
    }

    public static void install(String referrerUrl, long clickSeconds, long installBeginSeconds) {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.setLongVersionCode(80837300);
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.installPackage(store);
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(application).setComponentNameAndServiceForBindService(service,
                new PlayStore(referrerUrl, clickSeconds, installBeginSeconds));
    }
}
