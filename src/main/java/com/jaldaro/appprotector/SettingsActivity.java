/*
 * Shows the app's preference screen from an XML resource, opens WebView help dialogs from three
 * entries, and routes password changes into Setting. Clicking a help entry or the Help menu item
 * calls showDialog with an id. onCreateDialog then builds an AlertDialog for that id, whose
 * WebView loads a bundled HTML page chosen by the locale captured when the activity was created.
 * In onPause the activity notifies MProfileService and then finishes itself, so the screen closes
 * whenever it leaves the foreground.
 */
package com.jaldaro.appprotector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity{
	//EditText
	private EditText e1,e2;
	
	private Setting setter;
	
	//Preference
	@SuppressWarnings("deprecation")
	private Preference help,password2,helpMode,helpWidget,setpattern = null;
	
	//TextView
	private TextView statusText;
	
	/**
	 * Captured once when the activity is constructed, so a later locale change does not affect
	 * which pages load.
	 */
	private Locale mLocale = Locale.getDefault();
	private Locale esLocale = new Locale("es");
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ID_HELP = 0;
	private static final int DIALOG_ID_MODE = 1;
	private static final int DIALOG_ID_WIDGET = 2;
	private static final int DIALOG_ID_PASSWORD = 3;
	
	private static final int MENU_HELP = 1;
	

	@SuppressWarnings("deprecation")
	//Global Default Dialog Listener Object
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:dialog.cancel();break;
			case DialogInterface.BUTTON_NEGATIVE:dialog.cancel();break;
			case DialogInterface.BUTTON_NEUTRAL:dialog.cancel();break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be inflated before the findPreference calls below, which look up keys
		// defined in this XML.
		addPreferencesFromResource(R.xml.new_preferences);
		
		setter = new Setting(getApplicationContext());
		
		helpMode = findPreference("help_mode");
		helpWidget = findPreference("help_widget");
		
		// Each help entry opens its own dialog, and returning true marks the click as handled.
		helpMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_ID_MODE);
				return true;
			}
		});

		helpWidget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_ID_WIDGET);
				return true;
			}
		});

		help = findPreference("help");
		help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_ID_HELP);
				return true;
			}
		});

		// The old password is stored only through setPasswordNew (both keys checkPassword reads).
		password2 = findPreference("password2");
		password2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setter.setPasswordNew((String) newValue);
				// Returning false rejects the change, so the preference framework does not store
				// the raw value under this preference's key.
				return false;
			}
		});
	}
		
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
	}

	@Override
	public void onPause(){
	// Runs on every pause, before finish, so leaving settings for any reason passes this package
	// name to MProfileService.
	MProfileService.update(this, getPackageName());
	MProfileService.statusChangeUnlock(this);
	super.onPause();
	// Because the activity finishes here, coming back to settings needs a fresh launch and
	// onCreate.
	finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item with no group and no order, titled Help and shown with the platform help
		// icon.
		menu.add(
			    Menu.NONE,
			    MENU_HELP, 
			    Menu.NONE, 
			    "Help").setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){
		boolean result = false;
		switch(menuItem.getItemId()){
			case MENU_HELP:
				showDialog(DIALOG_ID_HELP);
				result = true;
				break;
		}
		// Other item ids return false, which lets the default menu handling run.
		return result;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Ids other than the three help dialogs leave this null. showDialog calls this method once
		// per id and reuses the returned dialog after that.
		AlertDialog ad = null;
		if(id == DIALOG_ID_HELP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			WebView wv = new WebView(this);
			// The locale checks use exact equals, so the country matters. For example, ko_KR
			// matches KOREA and plain ko matches KOREAN, but fr_CA matches neither French constant
			// and falls through to the default page. The Spanish branch compares only the
			// language, so es_MX loads the es page. The order of the chain decides which branch
			// wins.
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv.loadUrl("file:///android_asset/ko/pref_help.html");
			} else if (mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH)) {
				wv.loadUrl("file:///android_asset/fr/pref_help.html");
			} else if (mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY)) {
				wv.loadUrl("file:///android_asset/de/pref_help.html");
			} else if (mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE)) {
				wv.loadUrl("file:///android_asset/ja/pref_help.html");
			} else if (mLocale.getLanguage().contains("es")) {
				wv.loadUrl("file:///android_asset/es/pref_help.html");
			} else if (mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv.loadUrl("file:///android_asset/zh/pref_help.html");
			} else {
				wv.loadUrl("file:///android_asset/pref_help.html");
			}
			// The WebView fills the dialog width and sizes its height to its content.
			wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			
			builder.setView(wv);
			
			ad = builder.create();
			// The neutral button is added after create, and defaultListener cancels the dialog.
			ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", defaultListener);
			
			ad.setTitle("Help");
		} else if(id == DIALOG_ID_MODE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			WebView wv = new WebView(this);
			// Uses the same locale chain as the help dialog, here picking pref_mode.html.
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv.loadUrl("file:///android_asset/ko/pref_mode.html");
			} else if (mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH)) {
				wv.loadUrl("file:///android_asset/fr/pref_mode.html");
			} else if (mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY)) {
				wv.loadUrl("file:///android_asset/de/pref_mode.html");
			} else if (mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE)) {
				wv.loadUrl("file:///android_asset/ja/pref_mode.html");
			} else if (mLocale.getLanguage().contains("es")) {
				wv.loadUrl("file:///android_asset/es/pref_mode.html");
			} else if (mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv.loadUrl("file:///android_asset/zh/pref_mode.html");
			} else {
				wv.loadUrl("file:///android_asset/pref_mode.html");
			}
			wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			
			builder.setView(wv);
			
			ad = builder.create();
			ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", defaultListener);
			
			ad.setTitle("Locking Mode");
		} else if(id == DIALOG_ID_WIDGET) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			WebView wv = new WebView(this);
			// Uses the same locale chain again, here picking pref_widget.html.
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv.loadUrl("file:///android_asset/ko/pref_widget.html");
			} else if (mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH)) {
				wv.loadUrl("file:///android_asset/fr/pref_widget.html");
			} else if (mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY)) {
				wv.loadUrl("file:///android_asset/de/pref_widget.html");
			} else if (mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE)) {
				wv.loadUrl("file:///android_asset/ja/pref_widget.html");
			} else if (mLocale.getLanguage().contains("es")) {
				wv.loadUrl("file:///android_asset/es/pref_widget.html");
			} else if (mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv.loadUrl("file:///android_asset/zh/pref_widget.html");
			} else {
				wv.loadUrl("file:///android_asset/pref_widget.html");
			}
			wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			
			builder.setView(wv);
			
			ad = builder.create();
			ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", defaultListener);
			
			ad.setTitle("Widget");
		}
		return ad;
	}
}
