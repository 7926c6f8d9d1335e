/*
 * Plays one session as the game would: it launches the plug-in activity, grants storage as a user
 * tapping Allow would, runs both share calls and all three store calls once, then prints every
 * started intent, oldest first, and every message logged for the game. The picture comes from the
 * file named by -Dimage or, without that property, a 16 by 16 blue PNG drawn in memory. Nothing is
 * asserted.
 */
package com.quavilio.dev1framework;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: it plays the Unity game's part once and prints what comes back. Run it by name:
 * mvn -q test -Dtest=UnityHostExample -Dimage=FILE -Dsubject=TEXT -Dmessage=TEXT
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void play() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quavilio.dev1framework");
		D1F_AndroidNativeActivity activity = Robolectric.buildActivity(D1F_AndroidNativeActivity.class, launch).setup().get();
		byte[] picture;
		if (System.getProperty("image") != null)
		{
			picture = Files.readAllBytes(Paths.get(System.getProperty("image")));
		}
		else
		{
			Bitmap drawn = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			drawn.eraseColor(Color.BLUE);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
			picture = png.toByteArray();
		}
		// java.util.Base64 is used here, and its encoder adds no line breaks, unlike the
		// Base64.DEFAULT string that the tests pass.
		String media = Base64.getEncoder().encodeToString(picture);
		String subject = System.getProperty("subject", "Subject");
		String message = System.getProperty("message", "Message");

		// The game asks for storage access, and the user taps Allow.
		activity.checkPermission();
		// Idling before the grant lets the request run while access is still missing, as it would
		// on a device.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// 100 is the request code that the tests show the plug-in both asks with and answers to.
		activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

		D1F_AndroidNative.StartShareIntentMedia(subject, message, media);
		activity.StartShareIntentMedia(subject, message, media);
		D1F_AndroidNative.GoToPlayStoreHome();
		D1F_AndroidNative.GoToPlayStoreApp();
		D1F_AndroidNative.GoToPlayStoreMoreApps();

		// Robolectric hands the started intents back newest first.
		Deque<Intent> started = new ArrayDeque<>();
		for (Intent it = shadowOf(activity).getNextStartedActivity(); it != null; it = shadowOf(activity).getNextStartedActivity())
		{
			// push puts each intent at the front of the deque, so iterating it gives the intents
			// in the order they were started.
			started.push(it);
		}
		for (Intent it : started)
		{
			Intent shared = it.getParcelableExtra(Intent.EXTRA_INTENT);
			// Only the chooser wraps another intent; the permission request and the store intents
			// print just their action and data.
			if (shared == null)
			{
				System.out.println("started " + it.getAction() + " " + it.getDataString());
			}
			else
			{
				System.out.println("started " + it.getAction() + " \"" + it.getStringExtra(Intent.EXTRA_TITLE) + "\": " + shared.getAction()
						+ " subject=" + shared.getStringExtra(Intent.EXTRA_SUBJECT) + " text=" + shared.getStringExtra(Intent.EXTRA_TEXT)
						+ " image=" + shared.getParcelableExtra(Intent.EXTRA_STREAM));
			}
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			System.out.println("sent to " + item.msg);
		}
	}
}
