package com.jaldaro.appprotector.locks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellebex.protectpronew.R;
import com.jaldaro.appprotector.recovery.AccessRecoveryActivity;

/**
 * {@link PinActivityWithLetters} with a "forgot password" button under the title that opens
 * {@link AccessRecoveryActivity} and ends this screen with {@link #RES_FORGOT_PASSWORD}.
 */
public abstract class PinActivityWithLettersAndRecovery extends PinActivityWithLetters {
    public static final int RES_FORGOT_PASSWORD = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button recover = new Button(this);
        recover.setText(R.string.forgot_password);
        recover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(PinActivityWithLettersAndRecovery.this, AccessRecoveryActivity.class));
                setResult(RES_FORGOT_PASSWORD);
                finish();
            }
        });
        ViewGroup parent = (ViewGroup) title.getParent();
        parent.addView(recover, parent.indexOfChild(title) + 1);
    }
}
