package com.bellebex.protectpronew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Launcher screen. On first run it shows a progress dialog while a worker thread records device
 * facts in Setting, seeds DBHelper and starts the bundled "watch" file. It then opens the password
 * or pattern screen.
 */
public class EntryView extends Activity {
	
	private PackageManager pm;
	private List<ApplicationInfo> appList;

	private final int DIALOG_ID_INI=0;
	private Setting setter;
	private Handler mHandler = new Handler();
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.entryview);

        setter=new Setting(this);
        
        if (setter.isFirst())
        {
        	showDialog(DIALOG_ID_INI);
        	
        	// Build.VERSION.SDK is a string, so it is parsed first; greater than 7 means API level
        	// 8 or later.
        	if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1)
				setter.setRunningNotShow();
        	
        	// Package queries and file copying run off the UI thread; UI work is sent back through
        	// mHandler.
        	Thread t = new Thread(new Runnable() 
            {
				@Override
				public void run() {
					DBHelper mDBHelper = new DBHelper(EntryView.this);
					
					//check if have gallery
					pm=getPackageManager();
	                appList=pm.getInstalledApplications(PackageManager.GET_META_DATA);

	                for(int i=0;i<appList.size();i++)
	    			{
	    				ApplicationInfo ai=appList.get(i);
	    				String labelName=pm.getApplicationLabel(ai).toString();
	    				
	    				// This is an exact, case-sensitive label match. The flag is only ever set
	    				// to true here, never cleared.
	    				if(labelName.equals("Gallery"))
	    				{
	    					setter.setHasGallery(true);
	    				}
	    			}
					
					
					mDBHelper.add("com.android.settings");
					mDBHelper.add("com.android.mms");
					mDBHelper.add("com.android.packageinstaller");
					
					
					
		            PackageManager pm = EntryView.this.getPackageManager();
					Intent i = new Intent();
					i.setAction(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
										
					List<ResolveInfo> ilist = pm.queryIntentActivities(i, 0);
					for (int j = 0; j < ilist.size();j++)
					{
						String pkgresult = ilist.get(j).activityInfo.packageName;
						
						// Substring match, so any home-screen package containing either string
						// counts.
						if (pkgresult.contains("twlauncher") || pkgresult.contains("com.sec.android.app.launcher"))
						{
							setter.setSamsungLauncher(true);
						}
					}


					// getFile copies only when the file is absent, so an existing copy is kept as
					// is.
					getFile("watch");
					
					try {

						// This path must match getFilesDir() for this package, where getFile wrote
						// the file.
						Runtime.getRuntime().exec("/system/bin/chmod 755 /data/data/com.bellebex.protectpronew/files/watch");
						String[] cmd = new String[]{"/system/bin/sh","-c","/data/data/com.bellebex.protectpronew/files/watch"};
						Runtime.getRuntime().exec(cmd);
						Log.w(LocaleConstants.LOG_TAG, "Entryview: exec watch");
					} catch(Exception e) {
						Log.e(LocaleConstants.LOG_TAG, "EntryView: error in exec watch",e);
					}
					
					
					// mHandler was created on the main thread, so dismissDialog runs there.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							dismissDialog(DIALOG_ID_INI);
							normalStart();
							
						}
					}, 100);
				}
            });
            t.start();
        }
        else
        {
        	// Later launches skip all initialization and go straight to the lock screen.
        	setter.initPasswordNew();
        	normalStart();
        }
        	
    }
	
	
	/**
	 * Starts MService if enabled, then after 450 ms opens MAskPattern or MAsk with this package
	 * under "pkg" and finishes. NO_HISTORY keeps the lock screen off the back stack.
	 */
	private void normalStart()
	{
		{
        	if (setter.isEnable())
        	{
        		startService(new Intent(EntryView.this,MService.class));
        	}	            	
        	
        	if (setter.isUsePattern())
            {
            	//make delay
            	Handler mHandler = new Handler();
        		mHandler.postDelayed(new Runnable() {
        			
        			@Override
        			public void run() {
        				EntryView.this.startActivity(new Intent(EntryView.this, MAskPattern.class).putExtra("pkg", getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
        	            finish();
        				
        			}
        		}, 450);
            	
            }
            else
            {
            	//make delay
            	Handler mHandler = new Handler();
        		mHandler.postDelayed(new Runnable() {
        			
        			@Override
        			public void run() {
            	
        				EntryView.this.startActivity(new Intent(EntryView.this, MAsk.class).putExtra("pkg", getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
        	            finish();
        				
        			}
        		}, 450);
            }	            	          	           	            	
        	
        }
	}
	
	
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog=null;
		
		
		switch(id) {
			case DIALOG_ID_INI:
				dialog = new ProgressDialog(EntryView.this);							
				dialog.setTitle("Initializing");
				dialog.setMessage(Html.fromHtml("Please wait...<br><br>"));
				dialog.setCancelable(false);
				break;
			default:
				break;
		}

		return dialog;
		
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
	      super.onConfigurationChanged(newConfig);
	}
	

	/**
	 * Copies in 1024-byte chunks until end of stream; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException 
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) 
		{
			out.write(buffer, 0, read);
		}
	}
	/**
	 * Copies asset "name" into the files dir once; IOException is only printed.
	 */
	private void getFile(String name)
	{
		
		AssetManager am = this.getAssets();
		
		File file = new File(getFilesDir(), name);
		
		if (file.exists() == false)
		{
			try (InputStream in = am.open(name);
				OutputStream out = this.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE))
			{
				copyFile(in,out);
				out.flush();
				
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		

	}
	
}
