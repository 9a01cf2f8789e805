package com.bellebex.protectpronew;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Second intro page. Previous goes to Intro0 and next to Intro2. Each hop finishes this page and
 * starts the target with NO_HISTORY, so intro pages never pile up on the back stack.
 */
public class Intro1 extends Activity {

	private Button preB, nexB;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro1);
                
        preB = (Button) findViewById(R.id.intro1_pre);
        nexB = (Button) findViewById(R.id.intro1_next);
		
        preB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(Intro1.this, Intro0.class).setFlags(
						Intent.FLAG_ACTIVITY_NO_HISTORY)); 
				Intro1.this.finish();
				
			}
		});
		
		
        nexB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(Intro1.this, Intro2.class).setFlags(
						Intent.FLAG_ACTIVITY_NO_HISTORY)); 
				Intro1.this.finish();
				
			}
		});
	}
	
	
	  public void onConfigurationChanged(Configuration newConfig)
	  {
	      super.onConfigurationChanged(newConfig);
	  }
    
	  /**
	   * Back does nothing, so only the buttons leave the intro.
	   */
	  @Override
  	  public void onBackPressed() 
  	  {

  	    	
  	  }
      
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) 
      {
          // Consumed here too.
          if ((keyCode == KeyEvent.KEYCODE_BACK)) {
          	return true;
          }
          return super.onKeyDown(keyCode, event);
      }

  
}
