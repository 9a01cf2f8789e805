/*
 * Runs a tap-driven tutorial over the screen. The first two texts and arrows are shown at the
 * start, and each tap on the overlay container moves one step forward; the activity finishes after
 * the last step. The current step is kept in two flags that the click listener reads. A fourth
 * text is shown as an extra step only when the lock-method setting reports no migration and the
 * intent does not carry the manual extra.
 */
package com.jaldaro.appprotector;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Activity showing an overlay tutorial. Each tap on the overlay advances to the next step.
 */
public class OverlayTutorial extends ActionBarActivity {

    /**
     * manual - indicates that the activity was started manually
     */
    public static final String EXTRA_MANUAL = "manual";
    /**
     * True until the first tap; while it is set, a tap swaps the opening texts and arrows for the
     * third text and arrow.
     */
    private boolean mFirstClick;
    /**
     * Set by the first tap and cleared when the fourth text is shown, so any later tap falls
     * through to finish().
     */
    private boolean mSecondClick;
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes pending or visible Crouton messages so none of them stays on top of the
        // tutorial.
        Crouton.cancelAllCroutons();
        mFirstClick = true;
        setContentView(R.layout.activity_overlay_layout_compat);
        final View container = findViewById(R.id.overlay_container);

        final TextView text1 = (TextView) findViewById(R.id.tutorial_text1);
        final TextView text2 = (TextView) findViewById(R.id.tutorial_text2);
        final TextView text3 = (TextView) findViewById(R.id.tutorial_text3);

        final View arrow1 = findViewById(R.id.arrow1);
        final View arrow2 = findViewById(R.id.arrow2);
        final View arrow3 = findViewById(R.id.arrow3);


        final TextView text4 = (TextView) findViewById(R.id.tutorial_text4);

        Typeface typface =
                Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        text1.setTypeface(typface);
        text2.setTypeface(typface);
        text3.setTypeface(typface);
        // The third and fourth steps start hidden; the click listener reveals them in order.
        text3.setVisibility(View.GONE);
        arrow3.setVisibility(View.GONE);
        text4.setVisibility(View.GONE);

        // The last step is shown only if the lock method wasn't migrated and the tutorial wasn't started manually.

        final boolean manual = getIntent().getBooleanExtra(EXTRA_MANUAL, false);
        // Both values are read once here and captured by the listener, so a settings change during
        // the tutorial does not alter its steps.
        final boolean lockMethodMigrated = new Setting(this).lockMethodMigrated();

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace with manual false and no migration: tap 1 shows text3, tap 2 shows text4
                // and tap 3 finishes. With manual true, tap 2 already finishes.
                if(mFirstClick) {
                    text1.setVisibility(View.GONE);
                    text2.setVisibility(View.GONE);
                    arrow1.setVisibility(View.GONE);
                    arrow2.setVisibility(View.GONE);
                    text3.setVisibility(View.VISIBLE);
                    arrow3.setVisibility(View.VISIBLE);
                    mFirstClick = false;
                    mSecondClick = true;
                }
                else if(mSecondClick && !lockMethodMigrated && !manual){
                        mSecondClick = false;
                        text3.setVisibility(View.GONE);
                        arrow3.setVisibility(View.GONE);
                        text4.setVisibility(View.VISIBLE);
                }
                else {
                    finish();
                }
            }
        });
    }
}
