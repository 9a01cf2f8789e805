/*
 * A checkbox preference that works as a button. A click that leaves it checked opens SetPattern,
 * and the box is then cleared again.
 */
package com.bellebex.protectpronew;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class PatternPreference extends CheckBoxPreference{
  private Context mContext;
  
  public PatternPreference(Context context){
    super(context);
    mContext = context;
  }
  
  public PatternPreference(Context context, AttributeSet attrs, int defStyle){
    super(context,attrs,defStyle);
    mContext = context;
  }
  
  public PatternPreference(Context context, AttributeSet attrs){
    super(context,attrs);
    mContext = context;
  }
  
  @Override
  protected void onClick(){
    super.onClick();
    if(isChecked()){
      mContext.startActivity(new Intent(mContext, SetPattern.class));
    }
    // Clearing after every click means the next click checks it again and reopens SetPattern.
    setChecked(false);
  }
}
