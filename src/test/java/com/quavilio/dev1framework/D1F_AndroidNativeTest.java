/*
 * Drives the plug-in under Robolectric, through the static D1F_AndroidNative calls and the
 * instance methods of D1F_AndroidNativeActivity, and checks the intents it starts, the permissions
 * it requests and the messages meant for the game. start builds a fresh activity before each test,
 * so each test begins with nothing granted and no started intent queued. sharedIntent unwraps the
 * chooser that a share starts, and sentToUnity reads what the UnityPlayer stub logged under the
 * tag "Unity".
 */
package com.quavilio.dev1framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The plug-in's jobs as a Unity game calls them, on the activity that Android launches.
 */
@RunWith(RobolectricTestRunner.class)
public class D1F_AndroidNativeTest
{
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	/**
	 * The store-home and more-apps calls are both expected to open this page.
	 */
	private static final String DEVELOPER_PAGE = "http://play.google.com/store/apps/dev?id=DEVELOPER_ID";
	private final byte[] picture = "picture".getBytes();
	/**
	 * Base64.DEFAULT appends a line break, and the share tests show the plug-in still decodes the
	 * string with it.
	 */
	private final String media = Base64.encodeToString(picture, Base64.DEFAULT);
	private D1F_AndroidNativeActivity activity;
	private ShadowActivity shadow;

	@Before
	public void start()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quavilio.dev1framework");
		// Fails early if the manifest's launcher is not the plug-in activity, so every test runs
		// on the activity Android would start.
		assertEquals(D1F_AndroidNativeActivity.class.getName(), launch.getComponent().getClassName());
		// setup drives the activity from create through resume, so the stub's onCreate has already
		// made it UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(D1F_AndroidNativeActivity.class, launch).setup().get();
		shadow = shadowOf(activity);
	}

	private void grant(String... permissions)
	{
		// Grants stay for the rest of the test, and any permission not granted here is denied.
		shadowOf(activity.getApplication()).grantPermissions(permissions);
	}

	private Intent sharedIntent()
	{
		// Takes one intent off the started queue, so call this once per share; if nothing was
		// started, chooser is null and the next line fails.
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share apps!!", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Message", share.getStringExtra(Intent.EXTRA_TEXT));
		return share;
	}

	private List<String> sentToUnity()
	{
		// The main looper is idled first so that anything posted there has run; the log keeps
		// growing through the test, so a later call also returns earlier messages.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			sent.add(item.msg);
		}
		return sent;
	}

	@Test
	public void startMakesTheActivityUnitysCurrentActivity()
	{
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void shareWithStorageAccessStartsTheChooser()
	{
		grant(WRITE, READ);
		D1F_AndroidNative.StartShareIntentMedia("Subject", "Message", media);
		// With both permissions held, the chooser starts at once and shares the same Uri as the
		// static ShredUri, under the media store's authority.
		Uri image = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(D1F_AndroidNative.ShredUri, image);
		assertEquals(MediaStore.AUTHORITY, image.getAuthority());
	}

	@Test
	public void shareWithoutStorageAccessOnlyRequestsWrite()
	{
		D1F_AndroidNative.StartShareIntentMedia("Subject", "Message", media);
		// Without access, the share asks for WRITE alone under request code 100, and Robolectric
		// records that request as a started REQUEST_PERMISSIONS activity; the null after it shows
		// that no chooser started.
		assertEquals(100, shadow.getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[]{WRITE}, shadow.getLastRequestedPermission().requestedPermissions);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void shareWithBadBase64StartsNothing()
	{
		grant(WRITE, READ);
		// A single character cannot be decoded, yet no exception may escape and no chooser may
		// start.
		D1F_AndroidNative.StartShareIntentMedia("Subject", "Message", "A");
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void permissionNeedsWriteAndReadAndRequestsOnlyMissingWrite()
	{
		grant(WRITE);
		// WRITE alone does not satisfy checkPermission, yet requestPermission asks for nothing,
		// because WRITE, the only permission it requests, is already held.
		assertFalse(D1F_AndroidNative.checkPermission());
		D1F_AndroidNative.requestPermission();
		assertNull(shadow.getLastRequestedPermission());
		grant(READ);
		assertTrue(D1F_AndroidNative.checkPermission());
	}

	@Test
	public void refusedMediaStoreInsertSharesTheCacheFileThroughFileProvider() throws Exception
	{
		// This provider, registered under the media store's authority, makes every insert in this
		// test return null.
		Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
		Uri image = D1F_AndroidNative.getImageUri(activity, picture);
		// After the refused insert, the picture is written to screen.png in the cache directory
		// and shared through the app's FileProvider.
		assertEquals("com.quavilio.dev1framework.fileprovider", image.getAuthority());
		assertEquals("screen.png", image.getLastPathSegment());
		assertArrayEquals(picture, Files.readAllBytes(new File(activity.getCacheDir(), "screen.png").toPath()));
		// The activity's own getImageUri returns the same Uri, so both calls write the one cache
		// file.
		assertEquals(image, activity.getImageUri(activity, picture));
	}

	@Test
	public void storeHomeWithoutThePlayStoreOpensTheDeveloperPage()
	{
		// No package named com.android.vending is installed here, so both the static and the
		// instance call fall back to a plain view of the developer page.
		D1F_AndroidNative.GoToPlayStoreHome();
		Intent it = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(DEVELOPER_PAGE, it.getDataString());
		activity.GoToPlayStoreHome();
		it = shadow.getNextStartedActivity();
		assertEquals(DEVELOPER_PAGE, it.getDataString());
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void storeHomeWithThePlayStoreGoesThroughItsLaunchIntent()
	{
		// The package, its activity and the MAIN/LAUNCHER filter are all needed for the store's
		// launch intent to resolve.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(activity.getPackageManager()).installPackage(store);
		ComponentName main = new ComponentName("com.android.vending", "Store");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
		D1F_AndroidNative.GoToPlayStoreHome();
		Intent it = shadow.getNextStartedActivity();
		// The started intent targets the store's launcher component but carries the view action
		// and the developer page.
		assertEquals(main, it.getComponent());
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(DEVELOPER_PAGE, it.getDataString());
	}

	@Test
	public void storeAppOpensThisAppsPage()
	{
		D1F_AndroidNative.GoToPlayStoreApp();
		Intent it = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.quavilio.dev1framework", it.getDataString());
	}

	@Test
	public void storeMoreAppsOpensTheDeveloperPage()
	{
		D1F_AndroidNative.GoToPlayStoreMoreApps();
		assertEquals(DEVELOPER_PAGE, shadow.getNextStartedActivity().getDataString());
	}

	@Test
	public void activityShareNeedsNoPermission()
	{
		// Unlike the static call, the activity's own share starts the chooser with no permission
		// granted.
		activity.StartShareIntentMedia("Subject", "Message", media);
		assertEquals(activity.ShredUri, sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void grantedPermissionIsReportedAtOnce()
	{
		grant(WRITE, READ);
		activity.checkPermission();
		// With both permissions held, the result goes to the game at once, with no request.
		assertEquals("[CaptureManager.GetPermissionState(true)]", sentToUnity().toString());
	}

	@Test
	public void permissionResultsAreReportedForRequestCode100Only()
	{
		activity.checkPermission();
		assertTrue(sentToUnity().isEmpty());
		assertEquals(100, shadow.getLastRequestedPermission().requestCode);
		String[] write = {WRITE};
		// Only the first two results reach the game: an empty grant array, as a cancelled request
		// gives, sends nothing, and neither does request code 7.
		activity.onRequestPermissionsResult(100, write, new int[]{PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(100, write, new int[]{PackageManager.PERMISSION_DENIED});
		activity.onRequestPermissionsResult(100, write, new int[0]);
		activity.onRequestPermissionsResult(7, write, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("[CaptureManager.GetPermissionState(true), CaptureManager.GetPermissionState(false)]", sentToUnity().toString());
	}

	/** A media store that refuses every insert. */
	public static class RefusingMediaStore extends ContentProvider
	{
		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		/**
		 * This null is the refusal that sends getImageUri to its cache-file fallback.
		 */
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
