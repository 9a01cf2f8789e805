/*
 * Main screen: a grid of the packages read from DBHelper, buttons that open PickActivity and
 * SettingsActivity, an options menu and a set of managed dialogs. onCreate chooses at most one
 * startup dialog from the Setting flags. onResume reloads the package list into a new
 * AppGridAdapter, and the long-press menu removes an entry from both the database and that same
 * list. Dialog buttons go through a few shared listeners that dismiss the dialog and may open the
 * tutorial, a store link or a share chooser. onPause restarts MService when protection is enabled
 * and then finishes the activity, so each visit builds a fresh instance.
 */
package com.bellebex.protectpronew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldaro.appprotector.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class Main extends Activity {
  
  /**
   * Rebound to a new adapter on every onResume and registered there for the long-press menu.
   */
  private GridView grid;
  private TextView versionT;
  private Button passwordButton;
  private Button proListButton;
  
  /**
   * Holds package names from mDBHelper.getPkgList(). The same list object is handed to the
   * adapter, so removing an item here changes what the grid shows once notifyDataSetChanged runs.
   * Context menu positions index straight into it.
   */
  private ArrayList<String> proList;
  private PackageManager pm;
  private DBHelper mDBHelper;
  /**
   * Created first in onCreate because its title flag must be read before the content view is set.
   */
  private Setting setter;
  
  private Handler mHandler = new Handler();
  /**
   * Assigned when the share dialog is built in onCreateDialog and read by shareListener when that
   * dialog's positive button is pressed.
   */
  private EditText sharetext;
  
  private AppGridAdapter adapter;
  
  /**
   * Item id for the single entry of the grid's context menu.
   */
  private static final int REMOVE_ID = 11;
  /**
   * Ids passed to showDialog and matched in onCreateDialog's if/else chain; two equal values would
   * make the later branch unreachable.
   */
  private static final int DIALOG_ID_BUY = 5;
  private static final int DIALOG_ID_FIRST = 4;
  private static final int DIALOG_ID_SHARE = 16;
  private static final int DIALOG_ID_DISABLE = 3;
  private static final int DIALOG_ID_EXPIRE = 2;
  private static final int DIALOG_ID_VERSION = 1;
  private static final int DIALOG_ID_LICENSE_ALLOW = 12;
  private static final int DIALOG_ID_LICENSE_NOALLOW = 13;
  private static final int DIALOG_ID_VERSION_OUT = 14;
  private static final int DIALOG_ID_AGREEMENT = 15;
  private static final int DIALOG_ID_EMAIL = 18;
  
  private static final int DIALOG_ID_DEVICEADMIN = 17;

  
  /**
   * Option item ids, matched in onOptionsItemSelected.
   */
  private static final int MENU_HELP = 1;
  private static final int MENU_BUY = 4;
  private static final int MENU_AGREEMENT = 8;
  private static final int MENU_RATE = 2;
  private static final int MENU_TUTORIAL = 3;
  private static final int MENU_FEEDBACK = 0;
  private static final int MENU_SHARE = 9;
  private static final int MENU_LOCALE = 7;
  private static final int MENU_DEVICE = 10;
  
  /* Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Android throws if FEATURE_NO_TITLE is requested after setContentView, so the setting has to
    // be read before the layout is inflated.
    setter = new Setting(this);
    if(!setter.isShowTitle()){
      this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
    setContentView(R.layout.main);
    
    grid = (GridView)findViewById(R.id.main_grid);
    versionT = (TextView)findViewById(R.id.main_text3);
    
    proListButton = (Button)findViewById(R.id.main_protection);
    // NO_HISTORY keeps the picker out of the back stack once the user leaves it.
    proListButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        startActivity(new Intent(Main.this, PickActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        );
      }});
    
    passwordButton = (Button)findViewById(R.id.main_password);
    passwordButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        // SettingsActivity comes from the com.jaldaro.appprotector package and is also opened
        // without history.
        startActivity(new Intent(Main.this, SettingsActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        );
      }});
    
    // Shared with the adapter and the context menu for label and icon lookups.
    pm = getPackageManager();
    
    mDBHelper = new DBHelper(this);
    
    versionT.setVisibility(View.INVISIBLE);
    
    // Its return value, if any, is ignored here.
    setter.isFirstV();
    
    // The else-if chain shows at most one dialog, in this priority: version note, protection-off
    // note, email reminder, device-admin prompt. Because onPause finishes the activity, the chain
    // runs again on every launch.
    if(setter.isNewVersion()){
      setter.setUseStatistics(true);
      showDialog(DIALOG_ID_VERSION);
      // Build.VERSION.SDK is a string, so it is parsed before comparing with ECLAIR_MR1 (API level
      // 7); only API 8 and later reach setRunningNotShow().
      if(Integer.parseInt(Build.VERSION.SDK)>Build.VERSION_CODES.ECLAIR_MR1){
        setter.setRunningNotShow();//for version higher than 2.1
      }
    }else if(!setter.isEnable()){
      showDialog(DIALOG_ID_DISABLE);
    }else if(!setter.hasEmail() && !setter.checkPassword("8888")){
      showDialog(DIALOG_ID_EMAIL);
    }else if(setter.isSamsungLauncher()){
      //---- force Samsung user that don't have DeviceAdminReceiver ----
      ComponentName mDeviceAdmin;
      DevicePolicyManager mDPM;
      boolean active = false;

      // The prompt is tied to AdminReceiver and appears only while that admin is inactive, so it
      // stops once the user grants it.
      mDeviceAdmin = new ComponentName(this, AdminReceiver.class);
      mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
      active = mDPM.isAdminActive(mDeviceAdmin);
      if(!active){
        showDialog(DIALOG_ID_DEVICEADMIN);
      }
    }

  }
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
     super.onConfigurationChanged(newConfig); 
  } 

  public void onDestroy(){
    super.onDestroy();
  }
  
  //return from other Activity
  public void onResume(){
    super.onResume();
    
    // Reading from the database on each resume picks up packages added in PickActivity. A new
    // adapter replaces the old one rather than updating it.
    proList = mDBHelper.getPkgList();
    adapter = new AppGridAdapter(this, pm, proList);
    grid.setAdapter(adapter);
    registerForContextMenu(grid);
  }

  public void onPause(){
    super.onPause();
    // The service is started only while protection is enabled, and the update extra is true on
    // every such start.
    if(setter.isEnable()){
      Intent i = new Intent(this, MService.class);
      i.putExtra("update", true);
      startService(i);
    }
    // Finishing on every pause removes this instance from the back stack. The next time the screen
    // is shown, a new instance runs onCreate and the startup dialog checks again.
    finish();
  }
  
  //for remove option
  public void onCreateContextMenu(ContextMenu menu ,View v ,ContextMenuInfo menuInfo){
    super.onCreateContextMenu(menu, v, menuInfo);
    // The menu is registered on the grid, so menuInfo is an AdapterContextMenuInfo whose position
    // indexes proList.
    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    int position = info.position;

    try{
      // If the package can no longer be found, the header falls back to "Action" and the error is
      // logged.
      menu.setHeaderTitle(pm.getApplicationLabel(pm.getApplicationInfo(proList.get(position),PackageManager.GET_META_DATA))); 
    }catch(NameNotFoundException e){
      menu.setHeaderTitle("Action");
      Log.e("carrot", "Main->CreateContextMenu", e);
    }

    // Only this one item is offered; it is handled in onContextItemSelected.
    menu.add(Menu.NONE, REMOVE_ID, 0, "Remove");
    
  }
  
  public boolean onContextItemSelected(MenuItem item){
    
    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
    int position = info.position;
    switch(item.getItemId()){
       case REMOVE_ID:
          String pname;
          // The label is read before anything is removed, because afterwards the same position
          // points at another package or past the end. An unknown package gives an empty name, so
          // the toast reads only " removed from Protection".
          try{
            pname = pm.getApplicationLabel(pm.getApplicationInfo(proList.get(position), PackageManager.GET_META_DATA)).toString();
          }catch(NameNotFoundException e){
            pname = "";
            Log.e("carrot", "Main->ContextItemSelected", e);
          }
          
          // Order matters: the name must be read from proList before it is removed, and the redraw
          // must come after. Skipping the database call would bring the entry back on the next
          // onResume.
          mDBHelper.remove(proList.get(position));
          proList.remove(position);
          adapter.notifyDataSetChanged();

          Toast.makeText(this, pname+" removed from Protection" , Toast.LENGTH_SHORT).show();
          return true;
      }
    // Other ids fall through to the default handling.
    return super.onContextItemSelected(item);
  }
  ////////////////////////////////////////////////////////////////////
  //                   Click Listener For Dialog                    //
  ////////////////////////////////////////////////////////////////////
  private DialogInterface.OnClickListener updateListener= new DialogInterface.OnClickListener(){
    // Used by the version dialog. BUTTON1 is the positive slot, labelled tutorial, and opens
    // Intro; BUTTON2 and BUTTON3 only dismiss.
    public void onClick(DialogInterface dialog, int which){
      switch (which) {
      case DialogInterface.BUTTON2:
        dialog.cancel();
        break;
      case DialogInterface.BUTTON3:
        dialog.cancel();
        break;
      case DialogInterface.BUTTON1:
        dialog.cancel();
        showTutorial();
        break;
      }
    }
  };  
  
  private DialogInterface.OnClickListener shareListener= new DialogInterface.OnClickListener(){
    // The text is read from sharetext and passed to share(). Only the positive button is set on
    // the share dialog, so the other cases are never reached from it.
    public void onClick(DialogInterface dialog, int which){
      switch (which) {
      case DialogInterface.BUTTON2:
        dialog.cancel();
        break;
      case DialogInterface.BUTTON3:
        dialog.cancel();
        break;
      case DialogInterface.BUTTON1:
        String msg = sharetext.getText().toString();
        dialog.cancel();
        share(msg);
        break;
      }
    }
  };
  
  private DialogInterface.OnClickListener deviceListener= new DialogInterface.OnClickListener(){
    // The positive button opens SetDeviceAdmin, kept out of recents; the negative and neutral
    // buttons only dismiss.
    public void onClick(DialogInterface dialog, int which){
      switch (which) {
      case DialogInterface.BUTTON1:
        dialog.cancel();
        startActivity(new Intent(Main.this, SetDeviceAdmin.class).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        break;
      case DialogInterface.BUTTON2:
        dialog.cancel();
        break;
      case DialogInterface.BUTTON3:
        dialog.cancel();
        break;
      }
    }
  };
  
  
  private DialogInterface.OnClickListener defaultListener= new DialogInterface.OnClickListener(){
    // Shared by most dialogs: the positive button dismisses and calls buy(). So "buy now" in the
    // expire and buy dialogs and "Update" in the version-out dialog all open the market_buy link.
    public void onClick(DialogInterface dialog, int which){
      switch (which) {
      case DialogInterface.BUTTON2:
        dialog.cancel();
        break;

      case DialogInterface.BUTTON3:
        dialog.cancel();
        break;

      case DialogInterface.BUTTON1:
        dialog.cancel();
        buy();
        break;
      }
    }
  };
  
  private DialogInterface.OnClickListener licenseListener= new DialogInterface.OnClickListener(){
    // Used only by the license error dialog; its neutral slot carries the buy label, so that
    // button opens the store link.
    public void onClick(DialogInterface dialog, int which){
      switch (which) {
      case DialogInterface.BUTTON2:
        dialog.cancel();
        break;

      case DialogInterface.BUTTON3:
        buy();
        dialog.cancel();
        break;

      case DialogInterface.BUTTON1:
        dialog.cancel();
        break;
      }
    }
  };
  
  /**
   * showDialog builds each id here only the first time for this activity instance and reuses it
   * after that; since the activity finishes on pause, that cache lasts one visit. An unknown id
   * returns null.
   */
  @Override
  protected AlertDialog onCreateDialog(int id) {
    AlertDialog newDialog;
    if(id == DIALOG_ID_VERSION){
      Builder b = new Builder(this);
      newDialog = b.create();
      // updateListener opens the tutorial only for BUTTON1, so the neutral OK button just closes.
      newDialog.setButton(AlertDialog.BUTTON3, getString(R.string.ok), updateListener);
      newDialog.setButton(AlertDialog.BUTTON1, getString(R.string.tutorial), updateListener);
      // Html.fromHtml turns the br tags into line breaks and the nbsp entity into a space.
      newDialog.setMessage(Html.fromHtml(
          "Reinstall if you have trouble with update!&nbsp;"+
          "Restart is necessary for some phones.<br><br><br>Contact us if you have questions.<br>"));
      newDialog.setTitle(getString(R.string.versionnote));
    }else if(id == DIALOG_ID_FIRST){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON2, getString(R.string.ok), defaultListener);
      newDialog.setMessage(getString(R.string.main_first_dialog));
      newDialog.setTitle(getString(R.string.main_first_dialog_title));
    }else if(id == DIALOG_ID_EXPIRE){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON1, getString(R.string.buynow), defaultListener);
      newDialog.setButton(AlertDialog.BUTTON2, getString(R.string.cancel), defaultListener);
      newDialog.setMessage(getString(R.string.main_expire_dialog));
      newDialog.setTitle(getString(R.string.demoexpired));
    }else if(id == DIALOG_ID_DISABLE){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON2, getString(R.string.cancel), defaultListener);
      newDialog.setMessage(getString(R.string.main_protect_off));
      newDialog.setTitle(getString(R.string.protectionoff));
    }else if(id == DIALOG_ID_BUY){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON1, getString(R.string.buynow), defaultListener);
      newDialog.setButton(AlertDialog.BUTTON2, getString(R.string.cancel), defaultListener);
      newDialog.setMessage(getString(R.string.main_buy_dialog));
      newDialog.setTitle(getString(R.string.main_buy_dialog_s));
    }else if(id == DIALOG_ID_LICENSE_ALLOW){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON3, getString(R.string.ok), defaultListener);
      newDialog.setMessage("License checks OK! Thank you! " +
                            "You may need to restart this application.");
      newDialog.setTitle("Success");
    }else if(id == DIALOG_ID_LICENSE_NOALLOW){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON1, "Re-Try", licenseListener);
      newDialog.setButton(AlertDialog.BUTTON3, getString(R.string.buynow), licenseListener);
      newDialog.setButton(AlertDialog.BUTTON2, getString(R.string.cancel), licenseListener);
      newDialog.setMessage("This app is not licensed. Please retry the license check with" +
                           " a good internet connection." +
                           " Or buy the app in Android Market.");
      newDialog.setTitle("License Error");
    }else if(id == DIALOG_ID_VERSION_OUT){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON3, getString(R.string.ok), defaultListener);
      newDialog.setButton(AlertDialog.BUTTON1, "Update", defaultListener);
      newDialog.setMessage("Please update to the latest version in the Market! " +
                            "This old version is expired.\n\nThis update is reguired for all users.");
      newDialog.setTitle("Expired");
    }else if(id == DIALOG_ID_AGREEMENT){
      Builder b = new Builder(this);
      // The agreement text comes from an HTML file in the app's assets, shown in a WebView set on
      // the builder before create() and stretched to the dialog's width.
      WebView wv = new WebView(this);
      wv.loadUrl("file:///android_asset/agreement.html");
      wv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      
      b.setView(wv);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON3, getString(R.string.ok), defaultListener);
      newDialog.setTitle("End User Licensing Agreement");
    }else if(id == DIALOG_ID_SHARE){
      Builder b = new Builder(this);
      newDialog = b.create();
      
      LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent and then set as the dialog's view. Because the dialog is cached,
      // the intro text is filled in only when it is first built.
      View layout = inflater.inflate(R.layout.sharedialog, null, false);
      sharetext = (EditText)layout.findViewById(R.id.sharedialog_edit);
      sharetext.setText(R.string.sharedialog_intro_msg);
      newDialog.setView(layout);
      newDialog.setButton(AlertDialog.BUTTON1, getString(R.string.share), shareListener);
      newDialog.setTitle(getString(R.string.share));
    }else if(id == DIALOG_ID_DEVICEADMIN){
      Builder b = new Builder(this);
      newDialog = b.create();
      // Cancel sits in the neutral slot, so deviceListener only dismisses it; OK in the positive
      // slot opens SetDeviceAdmin.
      newDialog.setButton(AlertDialog.BUTTON3, getString(R.string.cancel), deviceListener);
      newDialog.setButton(AlertDialog.BUTTON1, getString(R.string.ok), deviceListener);
      newDialog.setMessage(getString(R.string.samsungdevice_msg));
      newDialog.setTitle(getString(R.string.samsungdevice_title));
    }else if(id == DIALOG_ID_EMAIL){
      Builder b = new Builder(this);
      newDialog = b.create();
      newDialog.setButton(AlertDialog.BUTTON3, getString(R.string.ok), defaultListener);
      newDialog.setTitle(getString(R.string.main_dialog_email_title));
      // The message ends with a path made of two UI label strings, [password button] -> [email
      // entry], pointing the user to where the email is set.
      newDialog.setMessage(getString(R.string.main_dialog_email_msg)+
                 " ["+getString(R.string.main_button_password)+"] -> ["+getString(R.string.p_email1)+"]");
    }else{
      newDialog = null;
    }
    return newDialog;
  }

  private void showTutorial(){
    startActivity(new Intent(this, Intro.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
  }
  
  private void buy(){
    // Opens the URI in the market_buy string with ACTION_VIEW. NO_HISTORY keeps the opened screen
    // off the back stack, and CLEAR_WHEN_TASK_RESET drops it if the task is reset from the
    // launcher.
    Intent buyI = new Intent();
    buyI.setAction(Intent.ACTION_VIEW);
    Uri gPlay = Uri.parse(getString(R.string.market_buy));
    buyI.setData(gPlay);
    buyI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    buyI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    startActivity(buyI);
  }
  
  /////////////////////////////////////////////////////////////////
  //                  Option Menu                              //
  /////////////////////////////////////////////////////////////////
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Six items are added. The feedback item shows the "more" label and opens Feedback.
    menu.add(Menu.NONE, MENU_FEEDBACK, Menu.NONE, getString(R.string.more))
        .setIcon(android.R.drawable.ic_menu_share);
    menu.add(Menu.NONE, MENU_HELP, Menu.NONE, getString(R.string.help))
        .setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(Menu.NONE, MENU_RATE, Menu.NONE, getString(R.string.rate))
        .setIcon(R.drawable.star);
    menu.add(Menu.NONE, MENU_TUTORIAL, Menu.NONE, getString(R.string.tutorial))
        .setIcon(R.drawable.tutorial);
    menu.add(Menu.NONE, MENU_AGREEMENT, Menu.NONE, "Agreement")
        .setIcon(android.R.drawable.ic_menu_agenda);
    menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, getString(R.string.share))
        .setIcon(android.R.drawable.ic_menu_share);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Unmatched ids return false, leaving the item to the platform.
    switch (item.getItemId()) {
    case MENU_HELP:
      startActivity(new Intent(this, TroubleView.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
      return true;
    case MENU_RATE:
      rate();
      return true;
    case MENU_FEEDBACK:
      startActivity(new Intent(this, Feedback.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
      return true;
    case MENU_LOCALE:
      startActivity(new Intent(this, LocaleEditActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
      return true;
    case MENU_TUTORIAL:
      startActivity(new Intent(this, Intro.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
      return true;
    case MENU_SHARE:
      showDialog(DIALOG_ID_SHARE);
      return true;
    case MENU_BUY:
      showDialog(DIALOG_ID_BUY);
      return true;
    case MENU_AGREEMENT:
      showDialog(DIALOG_ID_AGREEMENT);
      return true;
    case MENU_DEVICE:
      startActivity(new Intent(this, SetDeviceAdmin.class));
      return true;
    } 
    return false;
  }
  
  private void rate(){
    // Works like buy() but with the market_rate URI; the same two flags are set in the other
    // order.
    Intent buyI = new Intent();
    buyI.setAction(Intent.ACTION_VIEW);
    Uri gPlay = Uri.parse(getString(R.string.market_rate));
    buyI.setData(gPlay);
    buyI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    buyI.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    startActivity(buyI);
  }
  
  private void share(String msg){
    //Generate the message body and subject
    final String message = msg;
    final String subject = getString(R.string.sharedialog_subject);
    
    // ACTION_SEND carries the edited text and the subject as plain text, and createChooser asks
    // each time which app should send it.
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(Intent.EXTRA_SUBJECT, subject);
    i.putExtra(Intent.EXTRA_TEXT   , message);
    startActivity(Intent.createChooser(i, getString(R.string.share)));
  }
  
  //////////////////////////////////////////////////////////////////////
  //                           GridView                               //
  //////////////////////////////////////////////////////////////////////
  private class AppGridAdapter extends BaseAdapter{
    /**
     * mProList is the very list held in Main.proList, so removals made there appear once
     * notifyDataSetChanged is called.
     */
    private Context mContext;
    private PackageManager mPm;
    private List<String> mProList;
    
    public AppGridAdapter(Context context, PackageManager pm, List<String> protectList) {
      this.mContext = context;
      this.mPm = pm;
      this.mProList = protectList;
    }

    @Override
    public int getCount() {
      return mProList.size();
    }

    @Override
    public Object getItem(int position) {
      return mProList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are positions, so an item's id shifts when an earlier item is removed.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View thisView;
      
      // A recycled cell is reused when the grid offers one. Otherwise grid_single is inflated
      // without attaching it, since the grid attaches it itself.
      if(convertView == null){
         LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
         thisView = inflater.inflate(R.layout.grid_single, parent, false);
      }else{
         thisView = convertView;
      }
      
      ImageView iv = (ImageView)thisView.findViewById(R.id.grid_image);
      TextView tv = (TextView)thisView.findViewById(R.id.grid_text);
      
      // Any failure, such as a package that has since been uninstalled, shows default_icon and
      // then the raw package name as label. A stale entry therefore still appears and can be
      // removed.
      try{
        iv.setImageDrawable(mPm.getApplicationIcon(mProList.get(position)));
      }catch(Exception e){
        iv.setImageResource(R.drawable.default_icon);
      }
      try{
        tv.setText(mPm.getApplicationLabel(mPm.getApplicationInfo(mProList.get(position), PackageManager.GET_META_DATA)));
      }catch(Exception e){
        tv.setText(mProList.get(position));
      }
      
      return thisView;
    }
  }

}
