/*
 * Builds share and store-navigation intents for a Unity game through static methods that act on
 * UnityPlayer.currentActivity. A Base64 image goes through getImageUri, which tries the media
 * store first and otherwise writes the raw bytes to a cache file exposed through the FileProvider
 * authority "<package>.fileprovider". The Uri it produces is kept in ShredUri and attached to an
 * ACTION_SEND chooser. On API 23 and above the chooser opens only when both storage permissions
 * are held; otherwise a write-permission request is made instead. The store methods open listing
 * URLs with ACTION_VIEW.
 */
package com.quavilio.dev1framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class D1F_AndroidNative {
	/**
	 * Holds the last share intent built, including one that was not launched because permission
	 * was missing.
	 */
	public static Intent ShareIntent = null;
	public static Uri ShredUri = null;
	private static final int MY_PERMISSION_REQUEST_STORAGE = 100;

	// Create Intent 
	@SuppressLint("NewApi")
	public static void StartShareIntentMedia(String Subject,String message, String media) {
		try  
		{
			// A malformed Base64 string throws IllegalArgumentException, which the outer catch
			// swallows, so no chooser opens.
			byte[] MediaByte = Base64.decode(media, Base64.DEFAULT);
			Uri image = getImageUri(UnityPlayer.currentActivity ,MediaByte);
			ShareIntent = new Intent(Intent.ACTION_SEND);
			ShareIntent.setType("image/*");
			ShareIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
			ShareIntent.putExtra(Intent.EXTRA_TEXT, message);
			ShareIntent.putExtra(Intent.EXTRA_STREAM,  image  );
			ShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// Lets the receiving app read a FileProvider Uri produced by the fallback path, which
			// it could not open otherwise.
			ShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		     {	
		    	// On the request branch the method returns without sharing, and nothing here
		    	// launches ShareIntent once the answer arrives.
		    	if(!checkPermission()){requestPermission();}
		    	else{UnityPlayer.currentActivity.startActivity(Intent.createChooser( ShareIntent , "Share apps!!"));}
		    	
		     }   
		    else 
		     {
				UnityPlayer.currentActivity.startActivity(Intent.createChooser( ShareIntent , "Share apps!!"));
			 }	    
	       }
      catch(Exception e) {e.printStackTrace();}
	}

   //Permission handling
	  @SuppressLint("NewApi")
	  public static boolean checkPermission() 
	  {
		  // True only when both WRITE and READ external storage are granted; one missing
		  // permission makes it false.
		  return ( UnityPlayer.currentActivity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
          && UnityPlayer.currentActivity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	  }

	  @SuppressLint("NewApi")
	  public static void requestPermission() 
	  {
		  // Does nothing when write permission is already held; the answer arrives with request
		  // code 100 in the current activity's onRequestPermissionsResult.
		  if (UnityPlayer.currentActivity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		  {
			UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			UnityPlayer.currentActivity.requestPermissions( new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_STORAGE );       
		  }
	  } 
	//Stores the image in the media store and returns its Uri; falls back to a cached file shared via FileProvider
	@SuppressLint("NewApi")
	public  static Uri getImageUri(Context inContext, byte[] inImage )
	{ 
		Uri uriTry;
		try
		{    
	       // decodeByteArray returns null for bytes it cannot decode, so the compress call below
	       // throws and control moves to the cache-file fallback.
	       Bitmap bitmap = BitmapFactory.decodeByteArray(inImage, 0, inImage.length);
	       ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		   // insertImage can return null, and Uri.parse(null) throws, which also sends control to
		   // the fallback.
		   String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), bitmap, "Screenshot",null);
           ShredUri = Uri.parse(path); 
           uriTry = ShredUri; 
		}
		catch(Exception e)
		{
            try
            {
		            // The fallback writes the original bytes unchanged, whatever their format, and
		            // each call overwrites the same file.
		            File TempFile = new File(inContext.getCacheDir(), "screen.png");
		            FileOutputStream fos = new FileOutputStream(TempFile);
		            try
		            {
		            	fos.write(inImage);
		            }
		            finally
		            {
		            	fos.close();
		            }
		            // The authority must match a provider declared for the app; if it does not,
		            // getUriForFile throws and the inner catch runs.
		            ShredUri =	FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName()+ ".fileprovider", TempFile);
                    uriTry = ShredUri; 
		    }
		    catch(Exception InnerE)
	        {
		    	 InnerE.printStackTrace();
		    	 uriTry = Uri.parse("");
	        }
         
		}
		return uriTry;
	}
	public static void GoToPlayStoreHome()
	{
		try
		{
			// getApplicationInfo throws NameNotFoundException when that package is not installed,
			// which leads to the plain browser intent in the catch.
			if (UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.android.vending", 0).packageName.equals("com.android.vending")) 
			{
				 // Starts from the package's launch intent so that this package handles the VIEW
				 // of the developer page.
				 Intent it = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
				 it.setAction(Intent.ACTION_VIEW);
				 it.addCategory(Intent.CATEGORY_BROWSABLE);
				 it.setData(Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
				 UnityPlayer.currentActivity.startActivity(it);			
			}
			else
			{
				 Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
				 UnityPlayer.currentActivity.startActivity(it);
			}
	    }
		catch (PackageManager.NameNotFoundException e1)
		{
			 Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
			 UnityPlayer.currentActivity.startActivity(it);	
		}
	
	}
	public static void GoToPlayStoreApp()
	{		
		// Builds the listing URL from this app's own package name, e.g. com.example.game gives
		// details?id=com.example.game.
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + UnityPlayer.currentActivity.getPackageName()));
		UnityPlayer.currentActivity.startActivity(it);
	}
	public static void GoToPlayStoreMoreApps()
	{		
		GoToPlayStoreHome();
	}
}
