/*
 * Text view that can show its text one character per line: when vertical is set, setText puts a
 * newline between characters before passing the text to AppCompatTextView.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewVertical extends androidx.appcompat.widget.AppCompatTextView {
    private boolean vertical;

    public TextViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewVertical(Context context) {
        super(context);
    }

    /**
     * Changing the flag affects only later setText calls and does not rebuild text already shown.
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text returns without calling super, so the previous text stays on screen
        // and cannot be cleared this way.
        if ("".equals(text) || text == null || text.length() == 0) {
            return;
        }
        if (vertical) {
            int textLength = text.length();
            StringBuffer stringbuffer = new StringBuffer();
            // Example: "abc" becomes a, newline, b, newline, c. The empty-buffer check keeps a
            // newline from coming before the first character.
            for (int i = 0; i < textLength; i++) {
                CharSequence temp = text.toString().subSequence(i, i + 1);
                if (stringbuffer.length() == 0) {
                    stringbuffer.append(temp);
                } else {
                    stringbuffer.append("\n");
                    stringbuffer.append(temp);
                }
            }
            text = stringbuffer;
            super.setText(text, type);
        } else {
            super.setText(text, type);
        }
    }
}
