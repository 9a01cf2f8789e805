package com.bellebex.protectpronew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * The old pattern lock, started by EntryView and MService with the package under "pkg". The
 * pattern drawn is checked with Setting.checkPattern in the old form; the right one frees the
 * package as MAsk does, a wrong one clears the grid. The switch button opens MAsk; Back goes home.
 */
public class MAskPattern extends Activity
{
	private Setting setter;
	private String pkg;
	private LockPatternView patternV;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.askpattern);
		pkg=getIntent().getStringExtra("pkg");
		setter=new Setting(this);
		patternV=(LockPatternView)findViewById(R.id.askpattern_pattern);
		patternV.setInStealthMode(!setter.isUseVFeedback());
		findViewById(R.id.askpattern_ok).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(setter.checkPattern(patternToString(patternV.getPattern()))){
					MAsk.checkPass(MAskPattern.this, setter, pkg);
				}
				else{
					patternV.clearPattern();
					Toast.makeText(MAskPattern.this, R.string.askpattern_wrong, Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.askpattern_switch).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// the same intent, so MAsk gets the same "pkg" and flags
				startActivity(new Intent(getIntent()).setClass(MAskPattern.this, MAsk.class));
				finish();
			}
		});
	}

	@Override
	public void onBackPressed(){
		MAsk.goHome(this);
	}

	/** The old stored form: one digit pair a cell, row then column, e.g. "0012". */
	static String patternToString(List<LockPatternView.Cell> cells){
		StringBuilder sb=new StringBuilder();
		for(LockPatternView.Cell c: cells)
			sb.append(c.row).append(c.column);
		return sb.toString();
	}
}
