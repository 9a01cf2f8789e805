package com.jaldaro.appprotector.recovery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.protectpronew.MAsk;
import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.locks.ChoosePasswordActivity;
import com.jaldaro.appprotector.locks.LockScreen;

/**
 * Asks the security question. The right answer leads to a new key of the current lock method, or,
 * when started by MAsk with {@link #EXTRA_RESTART_MASK}, to a new old-app password and MAsk again
 * for the package it asked for.
 */
public class AccessRecoveryActivity extends Activity {
    public static final String EXTRA_RESTART_MASK = "restartMAsk";
    private static final int REQ_NEW_KEY = 1;

    private Setting mSettings;
    private EditText mAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = new Setting(this);
        if (mSettings.getSecurityQuestion().length() == 0) {
            Toast.makeText(this, R.string.recovery_no_question, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(this);
        question.setText(mSettings.getSecurityQuestion());
        layout.addView(question);
        mAnswer = new EditText(this);
        layout.addView(mAnswer);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAnswer();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    private void checkAnswer() {
        if (!mAnswer.getText().toString().trim().equalsIgnoreCase(mSettings.getSecurityAnswer().trim())) {
            mAnswer.setText("");
            Toast.makeText(this, R.string.recovery_wrong_answer, Toast.LENGTH_SHORT).show();
        } else if (getIntent().getBooleanExtra(EXTRA_RESTART_MASK, false)) {
            startActivityForResult(new Intent(this, ChoosePasswordActivity.class), REQ_NEW_KEY);
        } else {
            LockScreen.createNewLockPassword(this, REQ_NEW_KEY, mSettings.getLockMethod());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getIntent().getBooleanExtra(EXTRA_RESTART_MASK, false)) {
            if (resultCode == ChoosePasswordActivity.RES_SUCCESS) {
                mSettings.setPasswordNew(data.getStringExtra(ChoosePasswordActivity.EXTRA_PASSWORD));
            }
            // EntryView's MAsk (NO_HISTORY) is gone: it opens again as EntryView opens it; CLEAR_TOP
            // puts it in place of MService's MAsk where that one is still below.
            startActivity(new Intent(this, MAsk.class).putExtra("pkg", getIntent().getStringExtra("pkg"))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }
}
