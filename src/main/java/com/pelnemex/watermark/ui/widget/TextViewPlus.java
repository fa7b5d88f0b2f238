/*
 * Behaves exactly like TextView and adds only the Context and AttributeSet constructors; the
 * second is the one used when the view is inflated from XML.
 */
package com.pelnemex.watermark.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of an entry row in the user centre; a plain TextView.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
