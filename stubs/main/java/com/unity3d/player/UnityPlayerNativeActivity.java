/*
 * Stand-in for the name under which the SDK starts Unity's activity. Only compiles that reference:
 * the manifest makes the name an alias of the game's own Unity activity, net.dalrivik.sa0006.MainActivity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
