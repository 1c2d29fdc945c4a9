/*
 * Serves string preferences from this app's private APP_GROUP_PREFS SharedPreferences file to
 * other apps through ContentProvider.call. It is the counterpart of the app-group get and set
 * helpers in BaseMainActivity. Both call overloads handle the same two method names, with arg used
 * as the preference key. Row-based access is not supported: query, insert, update, delete and
 * getType return null or 0.
 */
package com.ralvavan.princess;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class AppGroupProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }


    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "Get_string_preference":
            {
                SharedPreferences settings = getContext().getSharedPreferences("APP_GROUP_PREFS", Context.MODE_PRIVATE);
                // An absent key comes back as an empty string under that key, so a caller cannot
                // tell an unset key from one set to empty.
                result.putString(arg, settings.getString(arg, ""));
                return result;
            }
            case "Put_string_preference":
            {
                // The value arrives in extras under VALUE, as SetAppGroupPref sends it. apply()
                // updates memory at once and writes to disk in the background. The empty result
                // Bundle only signals that the call finished.
                String value = extras.getString("VALUE", "");
                SharedPreferences settings = getContext().getSharedPreferences("APP_GROUP_PREFS", Context.MODE_PRIVATE);
                settings.edit().putString(arg, value).apply();
                return result;
            }
        }

        // Any other method name gets an empty Bundle.
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "Get_string_preference":
            {
                    SharedPreferences settings = getContext().getSharedPreferences("APP_GROUP_PREFS", Context.MODE_PRIVATE);
                    result.putString(arg, settings.getString(arg, ""));
                    return result;
            }
            case "Put_string_preference":
            {
                String value = extras.getString("VALUE", "");
                SharedPreferences settings = getContext().getSharedPreferences("APP_GROUP_PREFS", Context.MODE_PRIVATE);
                settings.edit().putString(arg, value).apply();
                return result;
            }
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
