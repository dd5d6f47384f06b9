/*
 * Colours the positive, negative and neutral buttons of a shown AlertDialog with active_red, and
 * hides the soft keyboard for a given field.
 */
package com.obronex.shared.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obronex.devi.smartapp.R;

/**
 * Gives dialogs the app's colours, and hides the soft keyboard.
 */
public class DialogStyler {

    /**
     * Colours the buttons of a dialog that is already shown.
     */
    public static void style(AlertDialog dialog, Resources res) {
        // The colour is read once, without a theme, and reused for all three buttons.
        int color = res.getColor(R.color.active_red);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color);
    }

    public static void styleDialog(AlertDialog dialog, Resources res) {
        style(dialog, res);
    }

    public static void hideKeyboard(Activity activity, EditText field) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so the field must be attached to a window. Flag 0 sets no
        // hide restriction.
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
}
