/*
 * An EditText that notes a back key press through onKeyPreIme, which sees keys before the soft
 * keyboard handles them.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MyEditText extends EditText {

	// Set once the back key has reached the editor before the keyboard.
	public boolean hasStroked = false;

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hasStroked = true;
		}
		// The event still goes on to super, so the keyboard closes as usual; this class only sets
		// the flag and never clears it.
		return super.onKeyPreIme(keyCode, event);
	}
}
