package com.jaldaro.appprotector.locks;

import android.text.Editable;
import android.text.InputType;
import android.view.View;

/**
 * PIN pad whose text field also takes letters from the keyboard. Command 1 clears the field;
 * command 2 (OK) is left to the children.
 */
public abstract class PinActivityWithLetters extends BasePinActivity {

    boolean hasLetters(String text) {
        return !text.matches("[0-9]*");
    }

    /**
     * Hides the digit keys and lets the text field take the keyboard's letters.
     */
    void hideNumpad() {
        for (View key : new View[] { keypad0, keypad1, keypad2, keypad3, keypad4, keypad5, keypad6, keypad7, keypad8, keypad9 }) {
            key.setVisibility(View.GONE);
        }
        display.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        display.setFocusableInTouchMode(true);
        display.requestFocus();
    }

    @Override
    void onCommand1Click(View clickedView) {
        clearDisplay();
    }

    @Override
    void afterDisplayTextChanged(Editable s) {
    }
}
