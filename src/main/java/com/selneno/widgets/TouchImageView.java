/*
 * Inherits all behaviour from AppCompatImageView; its only constructor is the one used by layout
 * inflation with XML attributes.
 */
package com.selneno.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view that shows a PDF page.
 */
public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
