/*
 * resizeText() tries smaller sizes one pixel at a time, measuring each with a StaticLayout on a
 * copy of the view's paint. It applies the first size that fits, or else the minimum. It only ever
 * shrinks, never tries a larger size, and does its work only once the view has been laid out.
 */
package com.quarolor.android.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text size can be shrunk, down to MIN_TEXT_SIZE_SP, until the text fits the
 * view's available width and height.
 */
public class AutoResizeTextView extends AppCompatTextView {

    /**
     * In scaled pixels, so the floor follows the user's font scale; at xhdpi with scale 1.0 it is
     * 16 px.
     */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shrinks the text size until the text fits. Does nothing while the view has no size yet.
     */
    public void resizeText() {
        // Compound padding includes drawables beside the text, so these are only the room the text
        // really gets.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (getWidth() <= 0 || width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float size = getTextSize();
        // A copy, so measuring at trial sizes never changes how the view draws until setTextSize
        // is called.
        TextPaint paint = new TextPaint(getPaint());
        while (size > minSize && !fits(text, paint, size, width, height)) {
            // Steps down by 1 px, clamped at the floor. From 40 px with a 16 px floor it tries 39,
            // 38 and so on, at most 24 layouts.
            size = Math.max(minSize, size - 1f);
        }
        // Skips setTextSize when nothing changed, since setting it requests a new layout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        // getMaxLines() is -1 when the limit is set in pixels, which the > 0 test skips; the unset
        // default is Integer.MAX_VALUE, which never fails.
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        // The layout height includes the line spacing and font padding passed in, so the check
        // matches how the view spaces its lines.
        return layout.getHeight() <= height;
    }
}
