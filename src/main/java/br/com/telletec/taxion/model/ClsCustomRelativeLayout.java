/*
 * A RelativeLayout that reports touch down, move and up, plus size changes, to a single registered
 * listener while leaving normal touch handling and layout unchanged.
 */
package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ClsCustomRelativeLayout extends RelativeLayout {

    public interface EventChangeListener {
        void onSizeChanged();

        void onActionUp();

        void onActionMove();

        void onActionDown();
    }

    /**
     * Holds only one listener. Setting another replaces it, and setting null stops all callbacks.
     */
    private EventChangeListener mEventChangedListener;

    public ClsCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Avisa o toque no mapa sem consumir o evento
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mEventChangedListener != null) {
            // Only these three actions are reported. Cancel and additional-pointer actions pass
            // through without any callback.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mEventChangedListener.onActionDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mEventChangedListener.onActionMove();
                    break;
                case MotionEvent.ACTION_UP:
                    mEventChangedListener.onActionUp();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent class handles the change first, so the listener is notified after the new
        // size is in place.
        super.onSizeChanged(w, h, oldw, oldh);
        if (mEventChangedListener != null)
            mEventChangedListener.onSizeChanged();
    }

    public void setEventChangedListener(EventChangeListener eventChangedListener) {
        this.mEventChangedListener = eventChangedListener;
    }
}
