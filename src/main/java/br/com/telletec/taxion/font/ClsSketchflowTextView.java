/*
 * Provides a text view that draws in the Sketchflow Print font: every constructor loads
 * fonts/Sketchflow-Print.ttf from the app assets and turns on subpixel text positioning. onDraw
 * only defers to TextView.
 */
package br.com.telletec.taxion.font;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClsSketchflowTextView extends TextView {

    public ClsSketchflowTextView(Context context) {
        super(context);
        setFont(context);
    }

    public ClsSketchflowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public ClsSketchflowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    protected void setFont(Context context) {
        // A new Typeface is built from the asset on each construction, and a missing asset makes
        // the call throw. OR-ing keeps the existing paint flags.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Sketchflow-Print.ttf"));
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
