/*
 * Lets the user pick which installed apps go on a protection list kept by DBHelper, shown as a
 * checkable list. onCreate shows a non-cancelable progress dialog and starts a worker thread that
 * builds two sorted lists: every installed app, and apps with a launcher activity. The thread then
 * posts back through mHandler to attach the adapter for the current filter, remove the progress
 * dialog and maybe show the first-run dialog. Tapping a row adds or removes its package name in
 * DBHelper, then re-reads the list so the checkboxes redraw. Pausing starts MService with an
 * update flag and finishes the activity.
 */
package com.bellebex.protectpronew;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PickActivity extends ListActivity {

	/**
	 * Supplies three flags read here: whether to keep the title bar, whether the gallery
	 * placeholder is skipped, and whether the first-run dialog is shown.
	 */
	private Setting setter;
	
	private Button doneB;
	private Button helpB;
	private Button filterB;
	/**
	 * 0 selects the all-apps list and 1 the launcher-only list; these match the item order in the
	 * filter dialog, and the screen opens on 1.
	 */
	private int filterNumber = 1;
	
	private DBHelper mDBHelper;
	private PackageManager pm;
	/**
	 * Created with the activity on the main thread, so runnables posted by the loader thread run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Package names currently protected; getView reads it to set each checkbox, so it is re-read
	 * after every add or remove.
	 */
	private ArrayList<String> protectList;
	/**
	 * Both lists stay null until the loader thread fills them, and only the posted callback reads
	 * them.
	 */
	private List<ApplicationInfo> allAppList;
	private ArrayList<ApplicationInfo> mainAppList;
	private AppAdapter allAppAdapter;
	private AppAdapter mainAppAdapter;
	/**
	 * Placeholder row whose package name "gallery_packageName" is matched in getView and
	 * onListItemClick to show gallery help instead of a real app.
	 */
	private ApplicationInfo galleryInfo;
	
	private Locale mLocale = Locale.getDefault();
	private Locale esLocale = new Locale("es");
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ID_FIRST = 0;
	private static final int DIALOG_ID_HELP = 1;
	private static final int DIALOG_ID_GALLERY = 2;
	private static final int DIALOG_ID_LOAD = 3;
	private static final int DIALOG_ID_FILTER = 4;
	private static final int DIALOG_ID_LIMIT = 5;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setter = new Setting(this);
		// requestFeature has to run before setContentView, which is why it sits above it.
		if(!setter.isShowTitle())
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick);
		
		Log.d("carrot","called in OnCreat");

		
		doneB = (Button) findViewById(R.id.pick_done);
		doneB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PickActivity.this,Main.class));
				finish();
			}
		});
		helpB = (Button) findViewById(R.id.pick_help);
		helpB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_HELP);
			}
		});
		filterB = (Button) findViewById(R.id.pick_fileter);
		filterB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_FILTER);
			}
		});
		mDBHelper = new DBHelper(this);
		protectList = mDBHelper.getPkgList();
		pm = getPackageManager();
		
		// The progress dialog is not cancelable and is removed only by the loader's posted
		// callback, or with this activity when it finishes first.
		showDialog(DIALOG_ID_LOAD);
		
		loadList();
	}

	/**
	 * Runs the PackageManager queries and sorts off the main thread. The lists are only handed to
	 * adapters in the posted runnable, after the worker has finished writing them.
	 */
	private void loadList() {
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				allAppList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				ApplicationInfo.DisplayNameComparator comparator = new ApplicationInfo.DisplayNameComparator(pm);
				Collections.sort(allAppList,comparator);

				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// One ResolveInfo comes back per launcher activity, so an app with several
				// launcher activities can appear several times in mainAppList.
				List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
				mainAppList = new ArrayList<ApplicationInfo>();
				for(ResolveInfo ri : apps) {
					mainAppList.add(ri.activityInfo.applicationInfo);
				}
				Collections.sort(mainAppList,comparator);
				
				// The placeholder is inserted at index 0 after sorting, so it stays the first row
				// under either filter.
				if(!setter.isHasGallery()) {
					galleryInfo = new ApplicationInfo();
					galleryInfo.descriptionRes = 0;
					galleryInfo.packageName = "gallery_packageName";
					allAppList.add(0, galleryInfo);
					mainAppList.add(0, galleryInfo);
				}
				
				mHandler.post(new Runnable() {
					public void run() {
						// onPause finishes the activity, so the load can complete after the user
						// has left; this guard skips setting an adapter and dialogs then.
						if(isFinishing())
							return;
						load(filterNumber);
						
						// removeDialog also discards the cached dialog, unlike a dismiss.
						removeDialog(DIALOG_ID_LOAD);
						if(setter.isFirst3()) {
							showDialog(DIALOG_ID_FIRST);
						}
						
					}
				});
			}
		});
		t.start();
		
	}
	/**
	 * Builds a fresh adapter on each call; 0 picks allAppList, any other value picks mainAppList.
	 */
	private void load(int filter) {
		if(filter == 0) {
			allAppAdapter = new AppAdapter(this, allAppList, pm);
			this.setListAdapter(allAppAdapter);
		} else {
			mainAppAdapter = new AppAdapter(this, mainAppList, pm);
			this.setListAdapter(mainAppAdapter);
		}
	}	
	/**
	 * Does nothing when the chosen filter is already active; otherwise it re-reads protectList
	 * before the new adapter draws its rows.
	 */
	private void reload(int filter) {
		if(filterNumber != filter) {
			filterNumber = filter;
			protectList = mDBHelper.getPkgList();
			load(filterNumber);
		}
	}
	private int getFilterNumber() {
		return filterNumber;
	}
	/**
	 * Notifies only the adapter for the current filter, which must already exist, so this is valid
	 * only after load has run.
	 */
	private void refreshProtectList() {
		protectList = mDBHelper.getPkgList();
		if(filterNumber == 0) {
			allAppAdapter.notifyDataSetChanged();
		} else {
			mainAppAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Always returns false, so tapping an unchecked row always adds it.
	 */
	private boolean reachFreeLimit() {
		return false;
	}
	
	/**
	 * Leaving the screen by any route ends the activity here; the service is started with
	 * update=true after each visit.
	 */
	public void onPause() {
		super.onPause();

		Intent i = new Intent(this,MService.class);
		i.putExtra("update", true);
		startService(i);
		Log.d("carrot","called in onPause");
		finish();
	}
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("carrot","to call onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Back returns to Main and finishes, and onKeyDown below handles the back key the same way.
	 */
	public void onBackPressed() {
		startActivity(new Intent(this,Main.class));
		
		finish();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            startActivity(new Intent(this,Main.class));          
    		finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * The adapter item is a package name string. A null name or the placeholder name opens the
	 * gallery dialog instead of changing the list.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if(l.getItemAtPosition(position) != null && !l.getItemAtPosition(position).equals("gallery_packageName")) {
			CheckBox scb = (CheckBox) v.findViewById(R.id.pick_row_check);
			String text = ((TextView) v.findViewById(R.id.pick_row_text)).getText().toString();
			// The checkbox is toggled at once for feedback, then DBHelper is updated and the rows
			// are redrawn from the fresh protectList.
			if(!scb.isChecked()) {
				if(!reachFreeLimit()) {
					scb.toggle();
					mDBHelper.add((String)l.getItemAtPosition(position));
					refreshProtectList();
				} else {
					showDialog(DIALOG_ID_LIMIT);
				}
			} else {
				scb.toggle();
				mDBHelper.remove((String)l.getItemAtPosition(position));
				refreshProtectList();
			}
		} else {
			showDialog(DIALOG_ID_GALLERY);
		}
	}

	/**
	 * Keeps the list it is given without copying it, so getCount and getView reflect that list;
	 * getItem returns the package name, not the ApplicationInfo.
	 */
	private class AppAdapter extends BaseAdapter {

			private Context mContext;
			private List<ApplicationInfo> mAppList;
			private PackageManager mPm;
		
		public AppAdapter(Context context, List<ApplicationInfo> appList, PackageManager pm) {
			mContext = context;
			mAppList = appList;
			mPm = pm;
		}
		
		public int getCount() {
			return mAppList.size();
		}
		public Object getItem(int position) {
			return mAppList.get(position).packageName;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View thisView = convertView;
			// Recycled rows are reused, so every branch below resets the icon, label and checkbox
			// to avoid showing a previous row's values.
			if(thisView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				thisView = inflater.inflate(R.layout.pick_row, parent, false);
			}
			ImageView iv = (ImageView)thisView.findViewById(R.id.pick_row_image);
			TextView tv = (TextView)thisView.findViewById(R.id.pick_row_text);
			CheckBox cb = (CheckBox)thisView.findViewById(R.id.pick_row_check);
			// The placeholder has no real app behind it, so it gets a fixed icon and label and its
			// checkbox is never set.
			if(mAppList.get(position).packageName != null && !mAppList.get(position).packageName.equals("gallery_packageName")) {
				iv.setImageDrawable(mPm.getApplicationIcon(mAppList.get(position)));
				tv.setText(mPm.getApplicationLabel(mAppList.get(position)));
				cb.setChecked(protectList.contains(mAppList.get(position).packageName));
			} else {
				iv.setImageResource(R.drawable.galleryquestion);
				tv.setText("Gallery???");
				cb.setChecked(false);
			}
			return thisView;
		}
		
	}

	/**
	 * Only the first-run dialog has a positive button, so only it leads on to the help dialog;
	 * negative and neutral just close.
	 */
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.cancel();
				showDialog(DIALOG_ID_HELP);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.cancel();
				break;
			}
		}
	};
	
	
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if(id == DIALOG_ID_FIRST) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			WebView webView = new WebView(this);
			// mLocale was captured when the activity was built, so a locale change while it runs
			// is not seen here.
			if(mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN))
				webView.loadUrl("file:///android_asset/ko/pick_first.html");
			else if(mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH))
				webView.loadUrl("file:///android_asset/fr/pick_first.html");
			else if(mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY))
				webView.loadUrl("file:///android_asset/de/pick_first.html");
			else if(mLocale.getLanguage().contains("es"))
				webView.loadUrl("file:///android_asset/es/pick_first.html");
			else if(mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE))
				webView.loadUrl("file:///android_asset/ja/pick_first.html");
			else if(mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE))
				webView.loadUrl("file:///android_asset/zh/pick_first.html");
			else
				webView.loadUrl("file:///android_asset/pick_first.html");
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			webView.setLayoutParams(params);
			
			builder.setView(webView);
			
			dialog = builder.create();
			
			// Neutral closes the dialog; positive goes through defaultListener to open help.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.ok), defaultListener);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.pick_showhelp), defaultListener);
			
			dialog.setTitle(getString(R.string.pick_firsttime));
		} else if(id == DIALOG_ID_HELP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			WebView webView = new WebView(this);
			if(mLocale.equals(Locale.KOREAN) || mLocale.equals(Locale.KOREA))
				webView.loadUrl("file:///android_asset/ko/pick_help.html");
			else if(mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH))
				webView.loadUrl("file:///android_asset/fr/pick_help.html");
			else if(mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY))
				webView.loadUrl("file:///android_asset/de/pick_help.html");
			else if(mLocale.getLanguage().contains("es"))
				webView.loadUrl("file:///android_asset/es/pick_help.html");
			else if(mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE))
				webView.loadUrl("file:///android_asset/ja/pick_help.html");
			else if(mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE))
				webView.loadUrl("file:///android_asset/zh/pick_help.html");
			else
				webView.loadUrl("file:///android_asset/pick_help.html");
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			webView.setLayoutParams(params);
			
			builder.setView(webView);
			
			dialog = builder.create();
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.ok), defaultListener);
			dialog.setTitle(getString(R.string.help));
		} else if(id == DIALOG_ID_GALLERY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			WebView webView = new WebView(this);
			
			if(mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN))
				webView.loadUrl("file:///android_asset/ko/pick_gallery.html");
			else if(mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH))
				webView.loadUrl("file:///android_asset/fr/pick_gallery.html");
			else if(mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY))
				webView.loadUrl("file:///android_asset/de/pick_gallery.html");
			else if(mLocale.getLanguage().contains("es"))
				webView.loadUrl("file:///android_asset/es/pick_gallery.html");
			else if(mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE))
				webView.loadUrl("file:///android_asset/ja/pick_gallery.html");
			else if(mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE))
				webView.loadUrl("file:///android_asset/zh/pick_gallery.html");
			else
				webView.loadUrl("file:///android_asset/pick_gallery.html");
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			webView.setLayoutParams(params);
			
			builder.setView(webView);
			
			dialog = builder.create();
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.ok), defaultListener);
			dialog.setTitle(getString(R.string.pick_gallery));
		} else if(id == DIALOG_ID_LOAD) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle(getString(R.string.pick_loading));
			pd.setMessage(getString(R.string.pick_loading)+"...");
			// Not cancelable, so the user cannot reach an empty list before the loader's callback
			// removes this dialog.
			pd.setCancelable(false);
			dialog = pd;
		} else if(id == DIALOG_ID_FILTER) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] items = {getString(R.string.pick_all), getString(R.string.pick_launchable)};
			builder.setTitle(getString(R.string.pick_selectfilter));
			// The preselected item is the active filter, so index 0 means all apps and 1 means
			// launchable apps.
			builder.setSingleChoiceItems(items, getFilterNumber(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(whichButton == 0) {
						reload(0);
					} else {
						reload(1);
					}
					// Removing instead of dismissing makes the next showDialog rebuild the dialog,
					// so the new filter is the one preselected.
					removeDialog(DIALOG_ID_FILTER);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), defaultListener);
			dialog = builder.create();
		} else if(id == DIALOG_ID_LIMIT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pick_limit_title);
			builder.setMessage(R.string.pick_limit_message);
			builder.setNegativeButton(getString(R.string.cancel), defaultListener);
			dialog = builder.create();
		}
		
		return dialog;
	}
}
