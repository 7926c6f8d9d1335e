// Stand-in for Unity's UnityPlayerActivity (the engine is not rebuilt): it only makes itself
// UnityPlayer.currentActivity when it is created, as the engine's player does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Unity's activity also builds a player view and forwards pause, resume and destroy to it, and
	 * this stub does none of that.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
