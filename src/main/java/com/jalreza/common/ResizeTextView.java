/*
 * A TextView that shrinks its text after every layout until an estimated wrapped height fits the
 * view's height, never below 10 px. onLayout calls resize. resize measures the text with a private
 * Paint at each candidate size and asks getLines for a line count, which splits the measured width
 * across the newline-separated segments.
 */
package com.jalreza.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.nio.charset.Charset;

public class ResizeTextView extends TextView {
    public ResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeTextView(Context context) {
        super(context);
    }

    private void resize() {
        int viewHeight = this.getHeight();
        float size = this.getTextSize();
        Paint paint = new Paint();
        paint.setTextSize(size);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The line height is taken as |top| + |descent|, so the leading above top is not counted.
        float lineHeight = Math.abs(fm.top) + Math.abs(fm.descent);

        float textWidth = paint.measureText(this.getText().toString());
        float textHeight = getLines(this.getText().toString(), "\n", textWidth) * lineHeight;

        loop:
        while (viewHeight < textHeight) {
            // Sizes are in pixels: getTextSize returns px, and the final value is applied with
            // COMPLEX_UNIT_PX.
            if (10.0f >= size) {
                size = 10.0f;
                break loop;
            }

            size -= 1.0f;
            paint.setTextSize(size);
            fm = paint.getFontMetrics();
            lineHeight = Math.abs(fm.top) + Math.abs(fm.descent);
            textHeight = getLines(this.getText().toString(), "\n", textWidth) * lineHeight;
            textWidth = paint.measureText(this.getText().toString());
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    int getLines(String source, String separator, float textWidth) {
        String[] buff = source.split(separator);
        int totalByte = 0;
        int line = 0;
        for (int i = 0; i < buff.length; i++) {
            totalByte += buff[i].getBytes(Charset.defaultCharset()).length;
        }
        for (int i = 0; i < buff.length; i++) {
            // Each segment gets a share of the total width in proportion to its byte count. For
            // example, with a width of 300, segments of 4 and 2 bytes and a view width of 150, the
            // shares are 200 and 100, giving round(200/150)+1 = 2 lines plus 1 line, or 3 in all.
            // For empty text, 0/0 gives NaN, so the comparison fails and the segment counts as 1
            // line.
            float len = textWidth / totalByte * buff[i].getBytes(Charset.defaultCharset()).length;
            if (len > getWidth()) {
                line += Math.round(len / getWidth());
            }
            line ++;
        }
        return line;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resize();
    }
}
