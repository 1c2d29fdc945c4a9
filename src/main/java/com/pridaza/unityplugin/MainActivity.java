/*
 * Activity that inherits everything from BaseMainActivity. Its static fields hide the base ones,
 * which super.onCreate still fills for the inherited helpers.
 */
package com.pridaza.unityplugin;

import android.content.Context;
import android.os.Bundle;

public class MainActivity extends BaseMainActivity {
    private static MainActivity instance;
    private static Context myAppContext;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        myAppContext = this.getApplicationContext();
    }


    public static int helloWorld()
    {
        return 132;
    }
}
