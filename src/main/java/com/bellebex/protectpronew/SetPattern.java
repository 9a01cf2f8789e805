package com.bellebex.protectpronew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

/**
 * Opened by PatternPreference: the user draws a pattern of at least 4 cells, then the same again.
 * It is stored in MAskPattern's form and the pattern lock is turned on. Uses MAskPattern's layout
 * without its switch button; Back leaves without storing.
 */
public class SetPattern extends Activity
{
	private Setting setter;
	private LockPatternView patternV;
	private TextView hintT;
	private String first;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askpattern);
		setter=new Setting(this);
		patternV=(LockPatternView)findViewById(R.id.askpattern_pattern);
		hintT=(TextView)findViewById(R.id.askpattern_hint);
		hintT.setText(R.string.setpattern_draw);
		findViewById(R.id.askpattern_switch).setVisibility(View.GONE);
		findViewById(R.id.askpattern_ok).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String ps=MAskPattern.patternToString(patternV.getPattern());
				patternV.clearPattern();
				if(ps.length()<8){
					hintT.setText(R.string.setpattern_short);
				}
				else if(first==null){
					first=ps;
					hintT.setText(R.string.setpattern_again);
				}
				else if(first.equals(ps)){
					setter.setPattern(ps);
					setter.setPatternSet(true);
					setter.setUsePattern(true);
					Toast.makeText(SetPattern.this, R.string.setpattern_saved, Toast.LENGTH_SHORT).show();
					finish();
				}
				else{
					first=null;
					hintT.setText(R.string.setpattern_differ);
				}
			}
		});
	}
}
