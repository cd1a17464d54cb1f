/*
 * Checks that LineHeightTextView wraps its context in the theme named by styledTheme with
 * themeOverlay layered on top. Its line height must come from the text appearance unless the view
 * sets one itself, including when the appearance is applied after construction.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ui.widget.LineHeightTextView;

@RunWith(RobolectricTestRunner.class)
public class LineHeightTextViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void viewTakesItsThemeOverlayAndTheLineHeightOfItsTextAppearance() {
        // styledTheme picks the base theme and themeOverlay is applied over it; the assertions
        // read a line height of 30 px from TextAppearance.LineHeight.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.styledTheme, "@style/AppTheme")
                .addAttribute(R.attr.themeOverlay, "@style/ThemeOverlay.AppCompat.Dark")
                .addAttribute(android.R.attr.textAppearance, "@style/TextAppearance.LineHeight")
                .build();
        LineHeightTextView view = new LineHeightTextView(activity, attrs);
        assertEquals(R.style.AppTheme, ((ContextThemeWrapper) view.getContext()).getThemeResId());
        TypedValue light = new TypedValue();
        view.getContext().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // isLightTheme resolving to false shows the overlay's values replace the base theme's.
        assertEquals("the dark overlay is on the light app theme", 0, light.data);
        assertEquals(30, view.getLineHeight());

        // a line height on the view itself wins
        attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TextAppearance.LineHeight")
                .addAttribute(android.R.attr.lineHeight, "20px")
                .build();
        // An android:lineHeight of 20px on the view beats the appearance's 30.
        assertEquals(20, new LineHeightTextView(activity, attrs).getLineHeight());

        view = new LineHeightTextView(activity, Robolectric.buildAttributeSet().build());
        // Setting the appearance afterwards still applies its line height.
        view.setTextAppearance(activity, R.style.TextAppearance_LineHeight);
        assertEquals(30, view.getLineHeight());
    }
}
