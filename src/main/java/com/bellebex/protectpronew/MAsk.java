/*
 * Asks for the password before a protected package, named by the "pkg" extra, can be used. Typed
 * text is checked against Setting. A match goes through checkPass, which frees the package, tells
 * MService and then leaves the screen. A mismatch clears the field and shows a dialog that repeats
 * the rejected text. The cancel button, the back key and onBackPressed all go to the home screen
 * through goHome. goHome and checkPass are static and take the activity as a parameter, so another
 * activity can use the same exit paths.
 */
package com.bellebex.protectpronew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldaro.appprotector.recovery.AccessRecoveryActivity;

import java.util.ArrayList;
import java.util.List;

public class MAsk extends Activity
{
	private EditText editT;
	private TextView hintT;
	private Button recoverPasswordB;
	private Button yesB;
	private Button noB;
	
	private Setting setter;
	private static final int DIALOG_ID_WRONG = 0;
	private static final int DIALOG_ID_EMAIL = 1;
	private String pkg;
	/**
	 * Holds the last rejected entry; checkFail saves it before clearing the field so the
	 * wrong-password dialog can show it.
	 */
	private String oldPassword="";
	
    /**
     * Endpoint that emailPassword posts the stored password and email address to.
     */
    private static final String URL="https://mailer.example/phpmailer/examples/test_smtp_advanced_protect.php";	

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        
        // requestFeature has to run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ask);

        pkg=getIntent().getStringExtra("pkg");
        
        setter=new Setting(this);
        
        
        
        editT=(EditText)findViewById(R.id.ask_edit);

        if(setter.isNumKeyboard()){
        	// TYPE_CLASS_PHONE alone shows the digits, so the password transformation is added to
        	// mask them.
        	editT.setInputType(InputType.TYPE_CLASS_PHONE);
        	editT.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
       editT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    	    public void onFocusChange(View v, boolean hasFocus) {
    	    // Focus has changed.
    	        if (hasFocus&&setter.afterFirst12()){
    	        	   // The keyboard is forced visible on focus only after afterFirst12 becomes
    	        	   // true; onPause resets this mode.
    	        	   getWindow().setSoftInputMode(
    	        			      WindowManager.LayoutParams.
    	        			    SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    	        }
    	    }
    	});

        if(setter.isAutoKey()){
	        // With auto-key on, every edit re-checks the whole text. Partial wrong input never
	        // shows the failure dialog, unlike the yes button.
	        editT.addTextChangedListener(new TextWatcher(){
	
				
				public void afterTextChanged(Editable s) {
					String t=editT.getText().toString();
					if(t==null||t.length()<1)
						t="";

					// unlock as soon as the typed text matches the password
					if(setter.checkPassword(t)){
						checkPass();
					}
				}
				
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
	        	
	        });
        }
        

        hintT=(TextView)findViewById(R.id.ask_hint);
        recoverPasswordB=(Button)findViewById(R.id.btn_recover_password);
        recoverPasswordB.setOnClickListener(new View.OnClickListener()
        {
        	
            @Override
            public void onClick(final View arg0)
            {
                final Intent intent = new Intent(MAsk.this, AccessRecoveryActivity.class);
                // The recovery screen gets the same pkg extra, plus EXTRA_RESTART_MASK set to
                // true.
                intent.putExtra(AccessRecoveryActivity.EXTRA_RESTART_MASK, true);
                intent.putExtra("pkg", pkg);
                MAsk.this.startActivityForResult(intent, 0);
            }
        });
        yesB=(Button)findViewById(R.id.yes);
        
        yesB.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				String t=editT.getText().toString();
				// Empty input counts as a failure without calling checkPassword.
				if(t==null||t.length()<1){
					checkFail();
				}
				else{
					if(setter.checkPassword(t)){
						checkPass();
					}
					else{
						checkFail();
					}
				}
				
			}
        	
        });
        
        noB=(Button)findViewById(R.id.cancel);
        noB.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				goHome();
			}
        	
        });
        
        hintT.setText(setter.getHint());

        // In this state the recovery button is hidden and a fixed hint replaces the usual field
        // hint.
        if(setter.isFirst1point5()){
	        	recoverPasswordB.setVisibility(View.INVISIBLE);
	        	editT.setHint("enter 8888 here");
        }
        
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	private void goHome(){
		goHome(this);
	}

	/** Goes to the preferred home screen and finishes a; MAskPattern uses it too. */
	static void goHome(Activity a){
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
	  	intent.addCategory(Intent.CATEGORY_HOME);
	    // Example: with launchers A and B, where only B has a preferred entry, the loop picks B.
	    // With none preferred it keeps apps.get(0). With one or zero matches, the generic home
	    // intent below lets the system resolve it.
	    final List<ResolveInfo> apps = a.getPackageManager().queryIntentActivities(intent, 0);
	    if(apps.size()>1){
	    	ArrayList<ComponentName> componentList=new ArrayList<ComponentName>();
	    	ArrayList<IntentFilter> intentFilterList=new ArrayList<IntentFilter>();
	    	PackageManager mpm=a.getPackageManager();
	    	
	    	// prefer the launcher the user set as default, if any
	    	ResolveInfo ri=apps.get(0);
	    	
	    	int j=0;
	    	while(j<apps.size()){
	    		// getPreferredActivities appends to both lists the preferred entries owned by that
	    		// package; a non-empty list marks it as a default.
	    		mpm.getPreferredActivities(intentFilterList, componentList, apps.get(j).activityInfo.packageName);
	    		
	    		
	    		if(!componentList.isEmpty()){
	    			ri=apps.get(j);
	    			break;
	    		}
	    		else{
	    			componentList.clear();
	    			intentFilterList.clear();
	    		}
	    		
	    		j++;
	    	}
	        final Intent homeIntent = new Intent();
	        homeIntent.setAction(Intent.ACTION_MAIN);
	        homeIntent.addCategory(Intent.CATEGORY_HOME);
	        // Naming the component explicitly avoids the home chooser when several launchers
	        // exist.
	        homeIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
	        a.startActivity(homeIntent);
	    	
	    }
	    else{
	    	Intent i = new Intent();
	        i.setAction(Intent.ACTION_MAIN);
	        i.addCategory(Intent.CATEGORY_HOME);
	        a.startActivity(i);
	    }
	    // The lock screen finishes on both paths, so it never stays under the launcher.
	    a.finish();
	}
	
	private void checkFail(){
		oldPassword=editT.getText().toString();
		editT.setText("");
		// showDialog caches the dialog by id, and its message is built only once. The neutral
		// handler calls removeDialog so the next failure rebuilds it with the new oldPassword.
		showDialog(DIALOG_ID_WRONG);
	}
	
	private void checkPass(){
		checkPass(this, setter, pkg);
	}

	/** Frees pkg and leaves a: to the intro or Main for this app, else moves the task back. MAskPattern uses it too. */
	static void checkPass(Activity a, Setting setter, String pkg){
		Intent i=new Intent(a, MService.class);
		i.putExtra("stat","unlock");
		// The last package and the free flag are saved before the service is started, and the
		// service starts only when protection is enabled.
		setter.setLastPkg(pkg);
		setter.setFree(true);
		if(setter.isEnable())
			a.startService(i);
		// Unlocking this app itself opens Intro or Main with NO_HISTORY. For any other package the
		// task moves back, which shows the app underneath.
		if(pkg.equals(a.getPackageName())){
			if(setter.isFirst2()){
				a.startActivity(new Intent(a,Intro.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			}
			else
				a.startActivity(new Intent(a,Main.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			a.finish();
		}
		else
		{
			a.moveTaskToBack(true);
			a.finish();
		}
	}
	@Override
	public void onPause() { 
	  // CODE TO HIDE KEYBOARD 
	  getWindow().setSoftInputMode( 
	    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED); 
	  InputMethodManager imm =  
	   (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	  // This hides the keyboard and undoes the always-visible mode set by the focus listener, so
	  // it does not carry over when the screen is paused.
	  imm.hideSoftInputFromWindow(editT.getWindowToken(), 0); 
	  super.onPause(); 
	 }
	
	@Override
	public void onBackPressed(){
		goHome();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    boolean ret = true;
	    

		// The back key is consumed here and goes straight home; all other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
					goHome();
	    }
	    
	    else {
	        ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}
	private void emailPassword(){
		if(setter.hasEmail()){
		if(setter.getEmail().length()>1){
	        // The post runs on its own thread because Android does not allow network calls on the
	        // main thread. The toast appears at once, without waiting for the result.
	        Thread t = new Thread(new Runnable()
	        {
	            public void run()
	            {
	            	MHttpGet.post(URL, setter.getPassword(), setter.getEmail());
	            }
	        });

			t.start();
			Toast.makeText(this, "Email Sent to "+ setter.getEmail()+" It may take several minutes before you get it.", Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, "Email Not Set in Setting. Contact us for questions", Toast.LENGTH_LONG).show();
			
		}
		else
			Toast.makeText(this, "Email Not Set in Setting. Contact us for questions", Toast.LENGTH_LONG).show();

	}
	
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, int which)
        {
            // Positive sends the password email, negative only closes, and neutral also removes
            // the cached wrong-password dialog.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    dialog.cancel();
                    
                    emailPassword();
                    
                    
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    dialog.cancel();

                	
                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL:
                {
                    dialog.cancel();
                    MAsk.this.removeDialog(DIALOG_ID_WRONG);
                    
                    break;
                }
            }
        }
    };
    @Override
    protected AlertDialog onCreateDialog(final int id)
    {
        AlertDialog result = null;

        switch (id)
        {
            case DIALOG_ID_WRONG:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                result = builder.create();
                result.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
                result.setTitle(getString(R.string.ask_wrong_password));
                // The message is the first string, a space, the rejected text and then the second
                // string.
                StringBuilder builder2=new StringBuilder(getString(R.string.ask_password_wrong1));
                builder2.append(" ");
                builder2.append(oldPassword);
                builder2.append(getString(R.string.ask_password_wrong2));
                result.setMessage(builder2.toString());
                
            }
            break;
            
            case DIALOG_ID_EMAIL:{
            	 final AlertDialog.Builder builder = new AlertDialog.Builder(this);


                result = builder.create();
                // Send and cancel are offered only when an email of at least two characters is
                // stored; otherwise the dialog has a single OK button.
                if(setter.hasEmail()&&setter.getEmail().length()>1){
	                result.setButton(DialogInterface.BUTTON_POSITIVE,
	                			 getString(R.string.send),defaultListener);
	                result.setButton(DialogInterface.BUTTON_NEGATIVE,
	                			 getString(R.string.cancel),defaultListener);
	                result.setMessage(new StringBuilder(getString(R.string.ask_sendemail)).append(setter.getEmail()).append(" ?").toString());
                }
                else{
	                result.setButton(DialogInterface.BUTTON_NEUTRAL,
	                			 getString(R.string.ok),defaultListener);
	                result.setMessage(getString(R.string.ask_email_not_found));
                }
                result.setTitle(getString(R.string.ask_password_recovery));
            	
            }
        }

        return result;
    }

	
}
