/*
 * On-screen hex keypad that types into whatever view currently has focus in the hosting activity.
 * Each key stores its key code as its view tag and shares one click listener. On a click, that
 * listener sends a down and then an up KeyEvent for the code to the focused view, with haptic
 * feedback. Keys 0–9 and A–F, OK as Enter and delete as Del are wired in initKeypad, and
 * setPositiveOnClickListener lets a caller replace the OK key's handler. Touches that no key takes
 * are consumed by the keypad itself.
 */
package com.obronex.cumulus.app.firstuse;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

public class CustomHexKeyboardView extends RelativeLayout {
	private View keypadView;

	public CustomHexKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super( context, attrs, defStyleAttr );
		initKeypad( context );
	}

	public CustomHexKeyboardView(Context context, AttributeSet attrs) {
		super( context, attrs );
		initKeypad( context );
	}

	public CustomHexKeyboardView(Context context) {
		super( context );
		initKeypad( context );
	}

	public void initKeypad( Context context ) {
		// Inflate the content view
		keypadView = LayoutInflater.from( context ).inflate( R.layout.hex_keypad_layout, this );
		// Stops before the Activity cast and key binding, so the layout editor can still render
		// the inflated keys.
		if ( isInEditMode() ) {
			return;
		}
		// The context must be an Activity; any other context throws ClassCastException here.
		HexKeyClickListener listener = new HexKeyClickListener( (Activity) context );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button0 ), "0", KeyEvent.KEYCODE_0 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button1 ), "1", KeyEvent.KEYCODE_1 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button2 ), "2", KeyEvent.KEYCODE_2 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button3 ), "3", KeyEvent.KEYCODE_3 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button4 ), "4", KeyEvent.KEYCODE_4 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button5 ), "5", KeyEvent.KEYCODE_5 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button6 ), "6", KeyEvent.KEYCODE_6 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button7 ), "7", KeyEvent.KEYCODE_7 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button8 ), "8", KeyEvent.KEYCODE_8 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.button9 ), "9", KeyEvent.KEYCODE_9 );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.buttonA ), "A", KeyEvent.KEYCODE_A );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.buttonB ), "B", KeyEvent.KEYCODE_B );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.buttonC ), "C", KeyEvent.KEYCODE_C );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.buttonD ), "D", KeyEvent.KEYCODE_D );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.buttonE ), "E", KeyEvent.KEYCODE_E );
		bindKey( listener, (TextView) keypadView.findViewById( R.id.buttonF ), "F", KeyEvent.KEYCODE_F );
		// OK is labelled with the localized ok string and sends Enter.
		bindKey( listener, (TextView) keypadView.findViewById( R.id.buttonOK ), context.getString( R.string.ok ),
				KeyEvent.KEYCODE_ENTER );

		View deleteKey = keypadView.findViewById( R.id.buttonBack );
		deleteKey.setOnClickListener( listener );
		// The delete key gets only a tag and the listener, so it keeps the label from its layout.
		deleteKey.setTag( KeyEvent.KEYCODE_DEL );
	}

	public void bindKey( View.OnClickListener listener, TextView key, String keyText, int keyCode ) {
		key.setText( keyText );
		key.setOnClickListener( listener );
		key.setHapticFeedbackEnabled( true );
		key.setSoundEffectsEnabled( true );
		// onClick reads this tag back as an Integer key code, so every view given the shared
		// listener needs one.
		key.setTag( keyCode );
	}

	public void setPositiveOnClickListener( View.OnClickListener listener ) {
		// Rebinding resets the OK key's text and tag and replaces the shared listener, so OK sends
		// Enter to the focused view only if the new listener does so.
		bindKey( listener, ( (TextView) keypadView.findViewById( R.id.buttonOK ) ), getContext().getString( R.string.ok ), KeyEvent.KEYCODE_ENTER );
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// Returning true keeps touches that fall between keys from reaching views behind the
		// keypad.
		return true;
	}

	private static class HexKeyClickListener implements View.OnClickListener {

		private final Activity activity;

		public HexKeyClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick( View keyView ) {
			final View focusedView = activity.getWindow().getCurrentFocus();
			// With nothing focused, the press does nothing.
			if ( focusedView != null ) {
				final int keyCode = (Integer) keyView.getTag();
				focusedView.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
				// A down followed by an up, as a hardware key press would give, so views that act
				// on either event receive the key.
				focusedView.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, keyCode ) );
				focusedView.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, keyCode ) );
			}
		}
	}

}
