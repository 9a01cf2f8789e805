/*
 * Shows a screen of six FAQ entries, each a question and answer string resource, plus a button
 * that opens the Intro tutorial. prepare fills a list of maps keyed "q" and "a", and the
 * SimpleAdapter binds those keys to the two text views of each row. The activity finishes itself
 * whenever it pauses, and Back opens Main instead of returning to whatever launched it.
 */
package com.bellebex.protectpronew;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class TroubleView extends ListActivity {
	private ArrayList<HashMap<String, String>> troubles = new ArrayList<HashMap<String, String>>();
	private Button tutorialB;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must run before setContentView; requesting a window feature after content is set throws.
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.troubleview);
      tutorialB = (Button)findViewById(R.id.troubleview_tutorial);
      tutorialB.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// NO_HISTORY keeps the tutorial off the back stack once the user leaves it.
    		startActivity(new Intent(TroubleView.this, Intro.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
		}
	});
      // Fills the list before the adapter is built, so all six rows show on first layout.
      prepare();
      
      // Keys "q" and "a" map, in order, to the question and answer views of each row.
      String[] from = new String[] {"q", "a"};
      int[] to = new int[] {R.id.trouble_row_q, R.id.trouble_row_a};
      SimpleAdapter adapter = new SimpleAdapter(this, troubles, R.layout.trouble_list_row, from, to);
      
      setListAdapter(adapter);

      
    }
	
	private void prepare() {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("q", getString(R.string.faq_q1));
		item.put("a", getString(R.string.faq_a1));
		troubles.add(item);

		item = new HashMap<String, String>();
		item.put("q", getString(R.string.faq_q2));
		item.put("a", getString(R.string.faq_a2));
		troubles.add(item);
		
		item = new HashMap<String, String>();
		item.put("q", getString(R.string.faq_q3));
		item.put("a", getString(R.string.faq_a3));
		troubles.add(item);
		
		item = new HashMap<String, String>();
		item.put("q", getString(R.string.faq_q4));
		item.put("a", getString(R.string.faq_a4));
		troubles.add(item);
		
		item = new HashMap<String, String>();
		item.put("q", getString(R.string.faq_q5));
		item.put("a", getString(R.string.faq_a5));
		troubles.add(item);
		
		item = new HashMap<String, String>();
		item.put("q", getString(R.string.faq_q6));
		item.put("a", getString(R.string.faq_a6));
		troubles.add(item);
	}
	
	/**
	 * Finishing on pause means leaving this screen, even to the tutorial, closes it.
	 */
	public void onPause(){
		super.onPause();
		finish();
	}
	
	public void onBackPressed(){
    	startActivity(new Intent(this, Main.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is consumed here by returning true, and replaced by navigation to Main, the same as
		// onBackPressed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			startActivity(new Intent(this, Main.class));
			finish();
		}else{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
