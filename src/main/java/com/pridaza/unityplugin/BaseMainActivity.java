/*
 * Extends the Unity player activity with static helpers that return a network status code, run
 * install-referrer attribution that reaches Unity later as JSON, and read or write string
 * preferences held by other installed apps through their AppGroupProvider content providers.
 * onCreate stores the activity and its application context in static fields. The network,
 * attribution and preference helpers read those fields, so onCreate must run before any of them.
 * Instance methods keep the window in sticky immersive mode by posting one shared runnable on a
 * Handler, and wrap the microphone permission check, request and settings screen.
 */
package com.pridaza.unityplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMainActivity extends UnityPlayerActivity {
    /**
     * WriteLog prints only while this is true. It starts false and, being private, can only be
     * changed inside this class, which never sets it, so every log call here is silent.
     */
    private static boolean logEnabled = false;

    /**
     * Static copies filled in onCreate, so static helpers that take no Context argument can still
     * reach the app context and the activity. They stay null until the first onCreate runs.
     */
    private static Context myAppContext;
    private static BaseMainActivity instance;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread, where the decor view may be changed.
     */
    private Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        instance = this;
        myAppContext = this.getApplicationContext();
    }

    /**
     * Maps the network state to a code: 0 means connected or connecting, 1 means a network exists
     * but is not connecting, 2 means any exception, 3 means no active network, and 4 means no
     * ConnectivityManager.
     */
    public static int GetConnectionStatus(){
        WriteLog("ORNILOG", "Main : Chiamo la GetConnectionStatus");
        // A null context is only logged and the method does not return here. getSystemService then
        // throws a NullPointerException, which the catch turns into code 2.
        if (myAppContext == null)
            WriteLog("ORNILOG", "2-Application Context NULLO !!!!!!");
        
        int ret = 0;

        try {
            ConnectivityManager cm = (ConnectivityManager) myAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                ret = 4;
            } else {
                // Ora controllo lo stato
                NetworkInfo info = cm.getActiveNetworkInfo();
                if(info == null)
                {
                    ret = 3;
                } else {
                    if(info.isConnectedOrConnecting())
                    {
                        ret = 0;
                    } else {
                        ret = 1;
                    }
                }
            }
        } catch (Exception e) {
            String error = Log.getStackTraceString(e);
             WriteLog("ORNILOG", error);
            ret = 2;
        }

        return ret;
    }

    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Volume keys cause the immersive flags to be re-applied half a second later. The key
        // event itself still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mHandler.postDelayed(decor_view_settings, 500);
        }
        return super.onKeyDown(keyCode, event);
    }

    // Keeps the navigation bar hidden, re-applying the immersive flags when focus changes.
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            mHandler.post(decor_view_settings);
        else {
            // After focus is lost, the flags are re-applied two seconds later rather than at once.
            mHandler.postDelayed(decor_view_settings, 2000);
        }
    }

    /**
     * Shared by onKeyDown and onWindowFocusChanged. The flags lay content out beneath the system
     * bars, hide both the status and navigation bars, and use sticky immersive mode, where a swipe
     * shows the bars only briefly.
     */
    private Runnable decor_view_settings = new Runnable() {
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /*removes the menu buttons*/
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };


    /**
     * Starts an asynchronous install-referrer query and returns 1 at once. Any attribution data
     * reaches Unity later, from the listener. It needs instance to have been set by onCreate,
     * because the client is built from it.
     */
    public static int StartGetAttributionData(){
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(instance).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerResponse.OK:
                        WriteLog("@@@", "InstallReferrer response OK");
                        ReferrerDetails response = null;
                        try {
                            // getInstallReferrer declares RemoteException. If it is thrown, the
                            // callback gives up without sending anything to Unity.
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return;
                        }
                        String referrerUrl = response.getInstallReferrer();
                        long referrerClickTime = response.getReferrerClickTimestampSeconds();
                        long appInstallTime = response.getInstallBeginTimestampSeconds();

                        WriteLog("@@@", "ATTRIBUTION referrerUrl: " + referrerUrl);
                        // Each parameter is found by a case-insensitive search for its first
                        // name=value pair, with the value running up to the next '&'. A missing
                        // parameter yields an empty string. For example,
                        // utm_source=abc&utm_medium=cpc gives source abc and medium cpc.
                        Pattern pattern = Pattern.compile("utm_source=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(referrerUrl);
                        String source = matcher.find() ? matcher.group(1) : "";

                        pattern = Pattern.compile("utm_medium=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(referrerUrl);
                        String medium = matcher.find() ? matcher.group(1) : "";

                        pattern = Pattern.compile("utm_campaign=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(referrerUrl);
                        String campaignid = matcher.find() ? matcher.group(1) : "";

                        String utm_term = "";
                        pattern = Pattern.compile("utm_term=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(referrerUrl);
                        utm_term = matcher.find() ? matcher.group(1) : "";
                        ArrayList<String> keywords = new ArrayList<String>();
                        if (!utm_term.isEmpty()) {
                            // The term is split on whitespace into keywords, so the term red shoes
                            // gives [red, shoes]. An empty term leaves the list empty.
                            pattern = Pattern.compile("([^\\s]+)\\s?", Pattern.CASE_INSENSITIVE);
                            matcher = pattern.matcher(utm_term);
                            while (matcher.find()) {
                                keywords.add(matcher.group(1));
                                Log.d("@@@", "ATTRIBUTION keyword found: " + matcher.group(1));
                            }
                        }

                        pattern = Pattern.compile("anid=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(referrerUrl);
                        String adnetwork = matcher.find() ? matcher.group(1) : "";

                        String gclid = "";
                        pattern = Pattern.compile("gclid=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(referrerUrl);
                        gclid = matcher.find() ? matcher.group(1) : "";

                        // Missing campaign id defaults to -1; a gclid marks a Google Ads install
                        if (campaignid == null || campaignid.isEmpty()) {
                            campaignid = "-1";
                        }
                        // A gclid overrides whatever was parsed before it. A URL with gclid=x and
                        // utm_campaign=5 reports source google-ads and campaign 999999999 instead
                        // of 5.
                        if (gclid != null && !gclid.isEmpty()) {
                            source = "google-ads";
                            campaignid = "999999999";
                        }

                        // Keywords are sent as the list's toString text, such as "[red, shoes]",
                        // not as a JSON array. Click and install times are the second-based values
                        // from ReferrerDetails.
                        JSONObject response2 = new JSONObject();
                        try {
                            response2.put("action", "ADS_DATA");
                            response2.put("source", source);
                            response2.put("medium", medium);
                            response2.put("campaignid", campaignid);
                            response2.put("keywords", keywords.toString());
                            response2.put("adnetwork", adnetwork);
                            response2.put("clicktime", referrerClickTime);
                            response2.put("installtime", appInstallTime);
                            response2.put("bundle", instance.getPackageName());
                        } catch (JSONException e) {
                            WriteLog("@@@", "JSONException: " + e.getMessage());
                            // A JSON error ends the callback before anything is sent to Unity.
                            return;
                        }

                        WriteLog("@@@", "JSON created: " + response2);
                        // Unity delivers this string to the method ReceiveAttributionDataFromJava
                        // on the object named Bridge, so both names must match what exists on the
                        // Unity side.
                        UnityPlayer.UnitySendMessage("Bridge", "ReceiveAttributionDataFromJava", response2.toString());

                        referrerClient.endConnection();
                        break;

                    // This code and SERVICE_UNAVAILABLE are only logged. Any other response code
                    // falls through the switch with no action, and in each of these cases Unity
                    // gets no attribution message.
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        WriteLog("@@@", "InstallReferrer API not available in the current Play Store app");
                        break;

                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        WriteLog("@@@", "Referrer service unavailable");
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
        return 1;
    }

    /**
     * Asks each listed package's AppGroupProvider for the key, in array order, and returns the
     * first non-empty value. It returns an empty string when no package gives one. A failure for
     * one package is logged and the loop moves on to the next.
     */
    public static String GetAppGroupPref(String key, String[] AppGroupsPackage) {
        WriteLog("@@@", "Calling GetAppGroupPref with key: " + key);
        String value = "";
        for(String appGroupPackage : AppGroupsPackage) {

            // From API 29 the ContentResolver.call overload that takes an authority string is
            // available, and the package is first checked as installed. Older versions build a
            // content URI from the same authority, package name plus .AppGroupProvider.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    if(IsPackageInstalled(appGroupPackage)) {
                        Bundle bundle = myAppContext.getContentResolver().call (
                               appGroupPackage + ".AppGroupProvider", "Get_string_preference",  key, null);
                        if(bundle != null)
                        {
                            WriteLog("@@@", "Got valid bundle");
                            value = bundle.getString(key);
                            WriteLog("@@@", "@@@Got :" + key + " with value: " + value + " from app: " + appGroupPackage);
                            // The provider answers unknown keys with an empty string, so both null
                            // and empty count as not found and the next package is tried.
                            if(value != null && !value.isEmpty()) {
                                WriteLog("@@@", "@@@ Value VALID");
                                return value;
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    WriteLog("@@@", ex.getMessage());
                }
            } else {
                try{
                    Uri authority = Uri.parse("content://" + appGroupPackage + ".AppGroupProvider");
                    Bundle bundle = myAppContext.getContentResolver().call(authority, "Get_string_preference", key, null);
                    if(bundle != null)
                    {
                        WriteLog("@@@", "Got valid bundle");
                        value = bundle.getString(key);
                        WriteLog("@@@", "@@@Got :" + key + " with value: " + value + " from app: " + appGroupPackage);
                        if(value != null && !value.isEmpty()) {
                            WriteLog("@@@", "@@@ Value VALID");
                            return value;
                        }
                    }
                }
                catch (Exception ex) {
                    WriteLog("@@@", ex.getMessage());
                }
            }
        }
        return "";
    }

    /**
     * Writes the value under the key to every listed package's provider. The value travels in the
     * Bundle under VALUE, which is the name the provider reads. Failures are only logged per
     * package, so the method returns true whatever happens.
     */
    public static boolean SetAppGroupPref(String key, String value, String[] AppGroupsPackage) {
        WriteLog("@@@", "Calling SetAppGroup with key: " + key + " and value: " + value);
        Bundle bundle = new Bundle();
        bundle.putString("VALUE", value);

        for(String appGroupPackage : AppGroupsPackage) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                try {
                    if(IsPackageInstalled(appGroupPackage)) {
                        myAppContext.getContentResolver().call(appGroupPackage + ".AppGroupProvider", "Put_string_preference", key, bundle);
                    }
                }
                catch(Exception ex) {
                    WriteLog("@@@", ex.getMessage());
                }
            } else {
                try{
                    Uri authority = Uri.parse("content://" + appGroupPackage + ".AppGroupProvider");
                    myAppContext.getContentResolver().call(authority, "Put_string_preference", key, bundle);
                }
                catch (Exception ex) {
                    WriteLog("@@@", ex.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, and that becomes
     * false. Other exceptions propagate to the caller's catch block.
     */
    private static boolean IsPackageInstalled(String packageName) {
        try {
            myAppContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launches the package's entry activity when it has one, and returns 0 either way.
     */
    private int TryToOpenApp(String packageName) {
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            this.startActivity(launchIntent);//null pointer check in case package name was not found
        }
        return 0;
    }

    public boolean isMicrophonePermissionGranted() {
        // Uses the Activity's checkSelfPermission, which exists from API 23.
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    // Function to request microphone permission
    public void requestMicrophonePermission() {
        // Request code 0 identifies this request when the permission result comes back.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 0);
    }


    // Function to check if the app should show a permission rationale
    public boolean shouldShowRequestPermissionRationale() {
        // Overload with no arguments that fixes the permission to RECORD_AUDIO and delegates to
        // the Activity's method.
        return shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Opens the system details screen for this app, found by a package: URI, where the user can
     * grant permissions that were refused earlier.
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }


    // Function to check if permission is requested
    public boolean isPermissionRequested() {
        // True only when audio access is not granted and the system suggests showing a rationale.
        // That happens after an earlier refusal that was not made permanent.
        return !isMicrophonePermissionGranted() && shouldShowRequestPermissionRationale();
    }

    /**
     * Returns a fixed value and touches no state.
     */
    public static int helloWorld()
    {
        return 132;
    }

    /**
     * Writes at debug level under the given tag, but only while logEnabled is true.
     */
    private static void WriteLog(String tag, String value)
    {
        if(logEnabled)
            Log.d(tag, value);
    }
}
