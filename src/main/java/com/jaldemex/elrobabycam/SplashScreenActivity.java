/*
 * Shows a splash screen, checks for a newer release of the app, then opens VideoActivity. onCreate
 * puts the package version name on the splash view and starts checkVersion on a worker thread.
 * checkVersion compares digit-only version numbers and posts message 1 (update available) or
 * message 2 to handler on the main thread. Message 1 opens an update dialog whose buttons, and the
 * return from the store page, all lead to intoApp; any other message goes straight to intoApp,
 * which waits, initializes CameraSet and VideoActivity, and replaces this screen. The static
 * isFirstLaunch flag hides the splash and shortens the wait on later launches in the same process.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

public class SplashScreenActivity extends Activity
{
	private static final int SPLASH_DISPLAY_TIME = 2000; // ms

	public static boolean IsCheckedRooted = false;
	/**
	 * Static, so it outlives this activity; intoApp clears it after the first launch.
	 */
	private static boolean isFirstLaunch = true;
	
	
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.splash);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			
			String version = "";
			try
			{
				PackageManager pm = getPackageManager();
				PackageInfo info;
				info = pm.getPackageInfo ( getPackageName(), 0);
				version = info.versionName;
			}
			catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
			
			Splash mySplash = (Splash) findViewById(R.id.splash);
			
			if (mySplash != null)
			{
				mySplash.setVersion(version);
				if (isFirstLaunch == false)
					mySplash.setVisibility(View.INVISIBLE);
			}
			
			Toast.makeText(SplashScreenActivity.this, "Initializing...", Toast.LENGTH_SHORT).show();
			
			// checkVersion blocks on the version lookup, so it runs off the UI thread and reports
			// back through handler.
			new Thread(new Runnable() 
			{
				public void run()
				{
					checkVersion();
				}
			}).start();
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}
	
	protected void onStart()
	{
		try
		{
			super.onStart();
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}
	
	protected void onResume() 
	{
		super.onResume();	       
	}
	

	
	public void checkVersion() 
	{
		try
		{
			String newVersion = null;
			String oldVersion = "1.3.4".trim();
			
			// Reduced to its digits, so "1.3.4" becomes "134".
			oldVersion = Integer.toString(selectNum(oldVersion)); //提取舊版本數字
			// get() blocks this worker thread until VersionChecker yields its result; null means
			// no version was obtained, and the app just continues.
			newVersion = new VersionChecker().execute().get();    
			Message msg=new Message();
			
			if (newVersion == null) {
				msg.what=2;
				handler.sendMessage(msg);
				return;
			}
			int tmpVerOld = selectNum(oldVersion);
			int tmpVerCurrent = selectNum(newVersion);			
			// The digit strings are compared as integers; for example, a store version "1.3.5"
			// gives 135 > 134 and triggers the update prompt.
			if (tmpVerOld < tmpVerCurrent) 
			{
			    
				msg.what = 1;
				handler.sendMessage(msg);
			}    	
			else {				
				msg.what=2;
				handler.sendMessage(msg);
			}
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); handler.sendEmptyMessage(2); }
	}    
		   
	public int selectNum(String num) 
	{
		String strNumber = "";
	    for (int i = 0; i < num.length(); i++) 
	    {
	        // 48..57 are the characters '0'..'9'; everything else is dropped, and if no digit
	        // remains, parseInt throws NumberFormatException.
	        if (num.charAt(i) >= 48 && num.charAt(i) <= 57)
	        	strNumber = strNumber + num.charAt(i);
	    }
	    return Integer.parseInt(strNumber);
	}
	
	@SuppressWarnings("deprecation")
    Handler handler = new Handler() 
	{
	    public void handleMessage(Message msg) 
	    {
	        super.handleMessage(msg);
	        if(msg.what == 1)
	        {
	        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
	    		builder.setMessage(getText(R.string.update_tip));
	    		builder.setPositiveButton(getText(R.string.update),
	    				new DialogInterface.OnClickListener() 
	    				{
	    					public void onClick(DialogInterface dialog, int which)
	    					{
	    						dialog.dismiss();
	    						
	    						final Intent intent = new Intent(Intent.ACTION_VIEW);		    					
	    						intent.setData(Uri.parse("market://details?id=" + getPackageName()));
	    						// Only opens the store page when some app can handle the intent;
	    						// otherwise it continues straight into the app.
	    						if (intent.resolveActivity(getPackageManager()) != null)
		    						startActivityForResult(intent, 0);
	    						else
	    							intoApp();
	    					}
		    			});
	    		builder.setNegativeButton(getText(R.string.btnCancel),
	    				new DialogInterface.OnClickListener()
	    				{
	    					public void onClick(DialogInterface dialog, int which)
	    					{
	    						dialog.dismiss();
	    						intoApp();
	    					}
	    				});
	    		AlertDialog alert = builder.create();
	    		// The dialog can't be cancelled, so one of the two buttons must be chosen, and
	    		// both end in intoApp.
	    		alert.setCancelable(false);
	    		alert.show();
	        }
	        else	intoApp();
	    }
	}; 
		
	
	
	public void intoApp() 
	{	
		try
		{
			//延遲輸出，做開機停留畫面
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
						CameraSet.Initial(0, 1, 3000);
						
						//preview初始宣告
						VideoActivity.FastInitial(getApplicationContext());
						
						Intent mainIntent = new Intent(SplashScreenActivity.this, VideoActivity.class);
		            	SplashScreenActivity.this.startActivity(mainIntent);
		            	SplashScreenActivity.this.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		        		// Finishing removes the splash from the back stack, so pressing back in
		        		// VideoActivity doesn't return here.
		        		SplashScreenActivity.this.finish();
		        		
		        		isFirstLaunch = false; //非首次
					}
					catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }				
				}
			}, isFirstLaunch ? SPLASH_DISPLAY_TIME : (250 * 4));
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}

	// Back from the store page that the update prompt opened.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any return, whatever its result, continues into the app.
		intoApp();
	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}
}
