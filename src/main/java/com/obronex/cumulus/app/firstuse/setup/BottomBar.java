/*
 * Wraps a setup screen's bottom row, found in a given view: a right text button, a left image
 * button and a help text button. Clicks are routed so that right calls onNext, left calls onBack
 * and help runs an optional Runnable. Setters return this so calls can be chained, and
 * restoreState re-applies visibility and text from a Bundle.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

public class BottomBar implements View.OnClickListener {
    private final TextView rightButton;
    private final ImageView leftButton;
    private final TextView helpButton;
    private NavigationListener listener;
    private Runnable helpAction;

    public BottomBar(View view, NavigationListener listener) {
        this.listener = listener;
        rightButton = (TextView) view.findViewById(R.id.setup_button_right);
        rightButton.setOnClickListener(this);
        leftButton = (ImageView) view.findViewById(R.id.setup_button_left);
        leftButton.setOnClickListener(this);
        helpButton = (TextView) view.findViewById(R.id.setup_button_help);
        helpButton.setOnClickListener(this);
    }

    public BottomBar setRightVisible(boolean visible) {
        // Hidden buttons use INVISIBLE, not GONE, so they keep their space and the other buttons
        // stay in place.
        rightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public BottomBar setLeftVisible(boolean visible) {
        leftButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public BottomBar setRightText(int id) {
        rightButton.setText(id);
        return this;
    }

    /**
     * A null action hides the help button with GONE, so it takes no space; any other action shows
     * it.
     */
    public BottomBar setHelpAction(Runnable helpAction) {
        this.helpAction = helpAction;
        if (helpAction != null) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
        return this;
    }

    public BottomBar setHelpText(int id) {
        helpButton.setText(id);
        return this;
    }
    /**
     * Takes a raw View visibility constant and leaves helpAction unchanged, so the button can be
     * shown with no action to run.
     */
    public BottomBar setHelpVisibility(int visiblity) {
        helpButton.setVisibility(visiblity);
        return this;
    }

    /**
     * A null Bundle changes nothing, and only keys present in it are applied. Help button state is
     * not restored. The right text is read as a string resource id.
     */
    public BottomBar restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("BottomBar_leftVisible")) {
                setLeftVisible(savedInstanceState.getBoolean("BottomBar_leftVisible"));
            }
            if (savedInstanceState.containsKey("BottomBar_rightVisible")) {
                setRightVisible(savedInstanceState.getBoolean("BottomBar_rightVisible"));
            }
            if (savedInstanceState.containsKey("BottomBar_rightText")) {
                setRightText(savedInstanceState.getInt("BottomBar_rightText"));
            }
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        // With no listener all three buttons do nothing, the help action included.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.setup_button_right:
                    listener.onNext();
                    break;
                case R.id.setup_button_left:
                    listener.onBack();
                    break;
                case R.id.setup_button_help:
                    if (helpAction != null) {
                        helpAction.run();
                    }
                    break;
            }
        }
    }
}
