/*
 * A ScrollView that calls a listener from its measure pass, but only after more than 1.5 seconds
 * have gone by since a timestamp that callers can reset.
 */
package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ClsCustomScrollView extends ScrollView {

    public interface EventScrollChangeListener {
        void onSize();
    }

    private EventScrollChangeListener mEventChangedListener;
    /**
     * Set at construction, so measure passes in the first 1.5 seconds after creation make no call;
     * after that, only the setter moves it.
     */
    private long timeLastModification=System.currentTimeMillis();

    public long getTimeLastModification() {
        return timeLastModification;
    }

    public void setTimeLastModification(long timeLastModification) {
        this.timeLastModification = timeLastModification;
    }

    public ClsCustomScrollView(Context context) {
        super(context);
    }

    public ClsCustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The comparison is strict: with the stamp at 10000 ms, a measure at 11500 makes no call
        // but one at 11600 does. The listener runs before the normal measuring.
        if( (System.currentTimeMillis()-timeLastModification)>1500)
            mEventChangedListener.onSize();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setEventChangedListener(EventScrollChangeListener eventChangedListener) {
        this.mEventChangedListener = eventChangedListener;
    }
}
