// Stand-in for the Unity host's player class: Unity is not rebuilt here. The host sets
// currentActivity to the activity that runs the game; the plug-ins only read it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
