/*
 * Provides the same share and store helpers as D1F_AndroidNative, as instance methods of a Unity
 * activity subclass, plus a permission flow that reports back to Unity. checkPermission reports
 * "true" at once below API 23. Otherwise it posts message 100 to a static Handler, which requests
 * write permission or reports "true" if the permission is already held. The user's answer reaches
 * onRequestPermissionsResult, which sends "true" or "false" to GetPermissionState on the Unity
 * object CaptureManager. Sharing stores the image through getImageUri and opens a chooser without
 * checking permissions itself.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class D1F_AndroidNativeActivity extends UnityPlayerActivity {
	 private static final int MY_PERMISSION_REQUEST_STORAGE = 100;
	 /**
	  * Per-instance copy of the last Uri produced by getImageUri.
	  */
	 public Uri ShredUri = null;
	 /**
	  * The no-argument Handler constructor binds to the Looper of the thread that first
	  * initialises this class, and handleMessage runs on that thread.
	  */
	 static Handler handler = new Handler()
	 {
	        @SuppressLint("NewApi")
			public void handleMessage(Message msg)
	        {
	            super.handleMessage(msg);
	            switch (msg.what)
	            {
	            // The message code reuses the permission request code, so the same value later
	            // identifies the request result.
	            case MY_PERMISSION_REQUEST_STORAGE:
	            					    
	            	 if (UnityPlayer.currentActivity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) 
	      			  {
	      				UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	      				UnityPlayer.currentActivity.requestPermissions( new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_STORAGE );
	      			  }
	      			  else
	      			  {
	      				// When write permission is already held, no system request is made and
	      				// onRequestPermissionsResult is not called, so the state is reported here.
	      				UnityPlayer.UnitySendMessage("CaptureManager", "GetPermissionState", "true");
	      			  }
	            	
	                break;
	            default:
	                break;
	            }
	        }
	    };
	protected void onCreate( Bundle savedInstanceState )
	{
		
	    super.onCreate( savedInstanceState ); 
    	
	}
	 @SuppressLint("NewApi")
	public  void StartShareIntentMedia(String Subject,String message, String media)
	{
			try  
			{
				byte[] MediaByte = Base64.decode(media, Base64.DEFAULT);
				 // The storage steps use UnityPlayer.currentActivity as their Context, not this
				 // instance.
				 Uri image = getImageUri(UnityPlayer.currentActivity ,MediaByte);
					 Intent ShareIntent = new Intent(Intent.ACTION_SEND);
					 ShareIntent.setType("image/*");
					 ShareIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
					 ShareIntent.putExtra(Intent.EXTRA_TEXT, message);
					 ShareIntent.putExtra(Intent.EXTRA_STREAM,  image  );
					 ShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					 ShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					 // The chooser opens directly; this method performs no permission check.
					 startActivity(Intent.createChooser( ShareIntent , "Share apps!!"));	  
			       }
	      catch(Exception e) {e.printStackTrace();}

	}
	 @SuppressLint("NewApi")
	public  void checkPermission() 
	{
		 try
		 {
			 // Below API 23 permissions are granted at install time, so "true" is reported without
			 // any request.
			 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){	UnityPlayer.UnitySendMessage("CaptureManager", "GetPermissionState", "true");}
		      else
			  {
			    	requestPermission();
			  }
	     }
		 catch(Exception e)
		 {
			e.printStackTrace();
			 
		 }
	  }
	 
	 @SuppressLint("NewApi")
	 public  void requestPermission() 
     {
		 // Moves the permission request onto the Handler's thread instead of doing it on the
		 // calling thread.
		 handler.sendEmptyMessage(MY_PERMISSION_REQUEST_STORAGE);
	 }  
	 @SuppressLint("NewApi")
	 public   Uri getImageUri(Context inContext , byte[] inImage)
	  {
		  Uri uriTry;
		  try
	       {    
		       // A null bitmap from undecodable bytes makes compress throw, which leads to the
		       // cache-file fallback.
		       Bitmap bitmap = BitmapFactory.decodeByteArray(inImage, 0, inImage.length);
		       ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			   // A null path from insertImage makes Uri.parse throw, which also leads to the
			   // fallback.
			   String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), bitmap, "Screenshot",null);
	           ShredUri = Uri.parse(path); 
	           uriTry = ShredUri; 
		  }
	      catch(Exception e)
	      {
	    	  try
	          {
		            // The raw bytes are written unchanged under a fixed name, which each call
		            // overwrites.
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
		            // The authority is built from this activity's package name and must match a
		            // declared FileProvider; a mismatch throws into the inner catch.
		            ShredUri = FileProvider.getUriForFile(UnityPlayer.currentActivity,getPackageName()+".fileprovider",TempFile);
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
	 
  public	void GoToPlayStoreHome()
  {
		try
		{
			// A missing package throws NameNotFoundException, which the catch below handles by
			// opening the URL through any ACTION_VIEW handler.
			if (getPackageManager().getApplicationInfo("com.android.vending", 0).packageName.equals("com.android.vending")) 
			{
				 Intent it = getPackageManager().getLaunchIntentForPackage("com.android.vending");
				 it.setAction(Intent.ACTION_VIEW);
				 it.addCategory(Intent.CATEGORY_BROWSABLE);
				 it.setData(Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
				 // NEW_TASK starts the store page in its own task instead of the game's task.
				 it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 startActivity(it);			
			}
			else
			{
				 Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
				 it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 startActivity(it);
			}
	    }
		catch (PackageManager.NameNotFoundException e1)
		{
			 Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
			 it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 startActivity(it);	
		}

    }
	/**
	 * Handles only request code 100; other codes are ignored and the superclass method is not
	 * called.
	 */
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) 
    {
	        switch (requestCode) 
	        {
			    	case MY_PERMISSION_REQUEST_STORAGE: 
			    	{
			    	
			           try 
			    	   {
			        	    // An empty grantResults array, as when the request is interrupted,
			        	    // sends nothing to Unity.
			        	    if (grantResults.length > 0)
					        {					
			        	    	boolean Allow = true;
			        	        // Allow stays true only if every entry is granted: [GRANTED]
			        	        // reports "true", while [GRANTED, DENIED] stops at the second
			        	        // entry and reports "false".
			        	        for(int i = 0;i < grantResults.length; i++)
			        	        {
			        	        	if(grantResults[i]!=PackageManager.PERMISSION_GRANTED)
			        	        	{
			        	        		Allow=false;
			        	        		break;
			        	        	}
			        	        }				        	       
					        	if (Allow) 
					        	{
					        	    UnityPlayer.UnitySendMessage("CaptureManager", "GetPermissionState", "true");				        	                     
				                } 
					        	 else 
					        	 {
					        		 UnityPlayer.UnitySendMessage("CaptureManager", "GetPermissionState", "false");	 
				                  }
			                 }
			          } 
			          catch (Exception e) 
			          {
			        	  e.printStackTrace();
			          }
	              break;
			    	}
	        }
	 }
}
