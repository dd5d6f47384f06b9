// Stand-in for the crash-report library's recipient field: a text field below the toolbar, handed on when it closes.
package io.tpa.tpalib;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

public class RecipientPopup {
    public interface OnRecipientChangedListener {
        void onRecipientChanged(String recipient);
    }

    private final PopupWindow popup;
    private final int topMargin;

    public RecipientPopup(Activity activity, String recipient, int topMargin, final OnRecipientChangedListener listener) {
        this.topMargin = topMargin;
        final EditText field = new EditText(activity);
        field.setBackgroundColor(Color.WHITE);
        field.setTextColor(Color.BLACK);
        field.setHint(R.string.tpa_recipient_hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field.setText(recipient);
        popup = new PopupWindow(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                popup.dismiss();
                return true;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onRecipientChanged(field.getText().toString().trim());
            }
        });
    }

    public void show(View anchor) {
        popup.showAtLocation(anchor, Gravity.TOP, 0, topMargin);
    }
}
