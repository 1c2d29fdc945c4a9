// Stand-in for the Unity engine's player activity (the engine is not rebuilt): a plain Activity,
// so that the plug-in's activities run on an Android device without the game around them.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
