/*
 * Provides a shared numeric keypad screen for entering a PIN. onCreate inflates the enterpin
 * layout, registers this activity as click listener on ten digit keys and two command keys, and
 * sets the title. Digit clicks append to the display field, whose text watcher passes every change
 * to afterDisplayTextChanged, while the command keys go to onCommand1Click and onCommand2Click.
 * Subclasses implement those three hooks and can use clearDisplay and vibrate as helpers.
 */
package com.jaldaro.appprotector.locks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.protectpronew.R;

public abstract class BasePinActivity extends Activity implements
        View.OnClickListener {
    /**
     * Intent extra read in onCreate for the title text; when it is absent, the fixed English
     * prompt is shown instead.
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    TextView title;
    EditText display;
    View keypad0, keypad1, keypad2, keypad3, keypad4, keypad5, keypad6, keypad7, keypad8, keypad9,
            keypadCommand1,keypadCommand2;
    String _titleText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android only accepts window feature requests
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.enterpin);
        title=(TextView) findViewById(R.id.enterpin_title_textview);
        display = (EditText) findViewById(R.id.enterpin_edittext);
        keypad0 = findViewById(R.id.enterpin_keypad_0_container);
        keypad0.setOnClickListener(this);
        keypad1 = findViewById(R.id.enterpin_keypad_1_container);
        keypad1.setOnClickListener(this);
        keypad2 = findViewById(R.id.enterpin_keypad_2_container);
        keypad2.setOnClickListener(this);
        keypad3 = findViewById(R.id.enterpin_keypad_3_container);
        keypad3.setOnClickListener(this);
        keypad4 = findViewById(R.id.enterpin_keypad_4_container);
        keypad4.setOnClickListener(this);
        keypad5 = findViewById(R.id.enterpin_keypad_5_container);
        keypad5.setOnClickListener(this);
        keypad6 = findViewById(R.id.enterpin_keypad_6_container);
        keypad6.setOnClickListener(this);
        keypad7 = findViewById(R.id.enterpin_keypad_7_container);
        keypad7.setOnClickListener(this);
        keypad8 = findViewById(R.id.enterpin_keypad_8_container);
        keypad8.setOnClickListener(this);
        keypad9 = findViewById(R.id.enterpin_keypad_9_container);
        keypad9.setOnClickListener(this);
        keypadCommand1 = findViewById(R.id.enterpin_keypad_command1_container);
        keypadCommand1.setOnClickListener(this);
        keypadCommand2 = findViewById(R.id.enterpin_keypad_command2_container);
        keypadCommand2.setOnClickListener(this);

        _titleText = getIntent().getStringExtra(EXTRA_TITLE);
        if(_titleText==null){
            _titleText = "Enter your password";
        }
        title.setText(_titleText);
        // The watcher fires on every change, including each digit appended by onClick and each
        // setText call, so the subclass hook sees the text after every keypress and every clear.
        display.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                afterDisplayTextChanged(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
    
    @Override
    public void onClick(View clickedView) {
        // Command keys are checked first, each digit key maps to its own digit, and a view that
        // matches none of the twelve stored keys is ignored.
        if (clickedView.equals(keypadCommand1)) {
            onCommand1Click(clickedView);
        } else if(clickedView.equals(keypadCommand2)) {
            onCommand2Click(clickedView);
        } else if (clickedView.equals(keypad0)) {
            updateEditText("0");
        } else if (clickedView.equals(keypad1)) {
            updateEditText("1");
        } else if (clickedView.equals(keypad2)) {
            updateEditText("2");
        } else if (clickedView.equals(keypad3)) {
            updateEditText("3");
        } else if (clickedView.equals(keypad4)) {
            updateEditText("4");
        } else if (clickedView.equals(keypad5)) {
            updateEditText("5");
        } else if (clickedView.equals(keypad6)) {
            updateEditText("6");
        } else if (clickedView.equals(keypad7)) {
            updateEditText("7");
        } else if (clickedView.equals(keypad8)) {
            updateEditText("8");
        } else if (clickedView.equals(keypad9)) {
            updateEditText("9");
        }

    }

    /**
     * These hooks are package-private, so a concrete subclass has to be in this package to
     * implement them.
     */
    abstract void onCommand1Click(View clickedView);
    abstract void onCommand2Click(View clickedView);

    abstract void afterDisplayTextChanged(Editable s);
    
    /**
     * Appends rather than replaces, so pressing 1 then 2 leaves "12", and the watcher runs once
     * for each digit.
     */
    private void updateEditText(String s){
        display.append(s);
    }

    /**
     * Setting the text to empty also triggers the watcher, so afterDisplayTextChanged runs with an
     * empty Editable.
     */
    void clearDisplay(){
        display.setText("");
    }
    
    /**
     * vibrate(long) looks up the vibrator service on each call and buzzes for the given
     * milliseconds; this no-argument form uses 50.
     */
    void vibrate(){
        vibrate(50);
    }
    void vibrate(long millis){
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(millis);
    }

}
