// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): instead of reaching a
// game object's C# method, UnitySendMessage writes its three arguments to android.util.Log.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
