// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): only the members this plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Unity's UnityPlayer is a view that hosts and runs the engine, while this stub is a plain class
 * with no constructor or engine.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	// Writes what the game object would receive to the Android log under the tag "Unity".
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
