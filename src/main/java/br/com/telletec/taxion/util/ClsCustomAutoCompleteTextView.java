/*
 * AutoCompleteTextView that tells one registered listener when BACK is released while the soft
 * keyboard has the key first. It passes the view and its current text to that listener. The key
 * then goes on to normal handling, so the keyboard still closes.
 */
package br.com.telletec.taxion.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

// AutoCompleteTextView que avisa quando o BACK fecha o teclado
public class ClsCustomAutoCompleteTextView extends AutoCompleteTextView {

	public interface EditTextImeBackListener {
		void onImeBack(ClsCustomAutoCompleteTextView ctrl, String text);
	}

	private EditTextImeBackListener mOnImeBack;

	//*****************************************************************************
	public ClsCustomAutoCompleteTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	//*****************************************************************************
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event){
		// Only ACTION_UP is checked, so one press gives one call, not two.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
			if (mOnImeBack != null){
				mOnImeBack.onImeBack(this, getText().toString());
			}
		}
		// The listener cannot consume the key; the parent's result is always returned.
		return super.onKeyPreIme(keyCode, event);
	}

	//*****************************************************************************
	public void setOnEditTextImeBackListener(EditTextImeBackListener listener){
		// Only one listener is kept; null turns the notice off.
		this.mOnImeBack = listener;
	}
}
