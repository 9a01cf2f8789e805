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
 * Opening intro page. Next goes to Intro0; the hop finishes this page and starts the target with
 * NO_HISTORY, so intro pages never pile up on the back stack.
 */
public class Intro extends Activity {
	
	private Button nexB;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro);
                
        nexB = (Button) findViewById(R.id.intro0_next);
		
        nexB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(Intro.this, Intro0.class).setFlags(
						Intent.FLAG_ACTIVITY_NO_HISTORY)); 
				Intro.this.finish();
				
			}
		});
	}
	
	
	  public void onConfigurationChanged(Configuration newConfig)
	  {
	      super.onConfigurationChanged(newConfig);
	  }
    
	  /**
	   * Back does nothing, so only the button leaves the intro.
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
