/*
 * Static helpers that build and show AlertDialogs, each displayed at once with nothing returned,
 * so callers react only through the dismiss or click listeners they pass in. showMessageDialog
 * shows a plain title and message tinted text_black, with an OK button. The other helpers inflate
 * dialog_layout with an icon, an optional title and an explanation. They add either a single OK
 * button or a positive choice plus cancel, with an optional neutral button.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

public class DialogHelper {

    /**
     * Neither title nor message may be null, because their lengths are read to span the whole text
     * with the black colour.
     */
    public static void showMessageDialog(final Context context, String title, String message, DialogInterface.OnDismissListener action) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        SpannableStringBuilder titleText = new SpannableStringBuilder(title);
        titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_black)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setTitle(titleText);

        SpannableStringBuilder messageText = new SpannableStringBuilder(message);
        messageText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_black)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setMessage(messageText);

        // OK has a null listener, so pressing it only closes the dialog.
        builder.setPositiveButton(context.getString(R.string.ok), null);
        // A dismiss listener runs on every way the dialog closes, including OK, the back key and
        // an outside touch, not just on OK.
        if (action != null) {
            builder.setOnDismissListener(action);
        }

        final AlertDialog dialog = builder.create();

        // Button colours are set in the show callback because the dialog's buttons are created
        // only when it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.text_black));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.text_black));
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as showIconDialogWithDismiss, with no dismiss action.
     */
    public static void showIconDialog(final Activity activity, int iconId, String title, String explanationLong) {
        showIconDialogWithDismiss(activity, iconId, title, explanationLong, null);
    }

    /**
     * iconId is always applied as an image resource, with no -1 check here. A null title hides the
     * title view rather than showing empty text.
     */
    public static void showIconDialogWithDismiss(final Activity activity, int iconId, String title, String explanationLong, /*Nullable*/ DialogInterface.OnDismissListener dismissAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        builder.setView(dialogLayout);

        ImageView icon = (ImageView)dialogLayout.findViewById(R.id.icon);
        icon.setImageResource(iconId);

        TextView textView = (TextView)dialogLayout.findViewById(R.id.title);

        if (title != null) {
            textView.setText(title);
        } else {
            textView.setVisibility(View.GONE);
        }

        TextView explanation = (TextView)dialogLayout.findViewById(R.id.textExplanation);
        explanation.setText(explanationLong);

        builder.setPositiveButton(activity.getString(R.string.ok), null);

        if (dismissAction != null) {
            builder.setOnDismissListener(dismissAction);
        }

        builder.show();
    }

    /**
     * Gives a dialog with the positive choice and a cancel button only, by passing no neutral
     * label.
     */
    public static void showChoiceDialog(final Activity activity, int iconId, String title, String explanationLong, String positiveButton, DialogInterface.OnClickListener positiveAction) {
        showChoiceDialogWithNeutral(activity, iconId, title, explanationLong, positiveButton, positiveAction, null, null);
    }

    public static void showChoiceDialogWithNeutral(final Activity activity, int iconId, String title, String explanationLong, String positiveButton, DialogInterface.OnClickListener positiveAction, String neutralButton, DialogInterface.OnClickListener neutralAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        builder.setView(dialogLayout);

        ImageView image = (ImageView)dialogLayout.findViewById(R.id.icon);
        // An iconId of -1 hides the icon view entirely; any other value is loaded as a drawable
        // resource.
        if (iconId == -1) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageResource(iconId);
        }

        TextView textView = (TextView)dialogLayout.findViewById(R.id.title);

        if (title != null) {
            textView.setText(title);
        } else {
            textView.setVisibility(View.GONE);
        }

        TextView explanation = (TextView)dialogLayout.findViewById(R.id.textExplanation);
        explanation.setText(explanationLong);

        builder.setPositiveButton(positiveButton, positiveAction);

        // With a neutral label, cancel is the negative button. Without one, cancel takes the neutral
        // place and neutralAction is never used.
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, neutralAction);
            builder.setNegativeButton(activity.getString(R.string.cancel), null);
        } else {
            builder.setNeutralButton(activity.getString(R.string.cancel), null);
        }

        builder.show();
    }
}
