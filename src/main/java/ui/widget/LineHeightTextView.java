/*
 * A text view that takes its line height from its text appearance when a theme boolean, true by
 * default, allows it. At construction, a line height set on the view or its style ends the lookup.
 * Otherwise the textAppearance id is resolved and that style's line height is applied, with the
 * attribute listed first winning. setTextAppearance repeats only the apply step for the new
 * appearance.
 */
package ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.theme.ContextThemeHelper;
import res.ThemeUtils;
import res.TypedArrayUtils;
import styles.AttrIds;
import styles.Styleable;

/**
 * TextView that applies the line height given by its text appearance,
 * when the theme enables this.
 */
public class LineHeightTextView extends AppCompatTextView {

    public LineHeightTextView(Context context, AttributeSet attrs) {
        // Uses the platform textViewStyle attribute as the default style, as a plain TextView
        // does.
        this(context, attrs, android.R.attr.textViewStyle);
    }
    
    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The superclass gets the context returned by createThemedContext, so getContext() in
        // applyStyleAttributes returns that context and its theme.
        super(ContextThemeHelper.createThemedContext(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyStyleAttributes(attrs, defStyleAttr, 0);
    }
    
    private void applyStyleAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (!isFeatureEnabled(context)) return;
        
        Resources.Theme theme = context.getTheme();
        // A line height set on the view itself wins over the text appearance.
        if (hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) return;
        
        int styleId = resolveLineHeightAttr(theme, attrs, defStyleAttr, defStyleRes);
        // A value of -1 means no textAppearance was resolved, so nothing is applied.
        if (styleId != -1) applyLineHeight(theme, styleId);
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (isFeatureEnabled(context)) {
            // Unlike construction, this path does not check for a line height set on the view, so
            // a later appearance overrides it.
            applyLineHeight(context.getTheme(), resId);
        }
    }
    private static boolean isFeatureEnabled(Context context) {
        return ThemeUtils.resolveBoolean(context, AttrIds.lineHeightEnabled, true);
    }

    private static int resolveLineHeightAttr(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = theme.obtainStyledAttributes(attrs, Styleable.textView, defStyleAttr, defStyleRes);
        int id = array.getResourceId(Styleable.textViewTextAppearance, -1);
        array.recycle();
        return id;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = theme.obtainStyledAttributes(attrs, Styleable.textView, defStyleAttr, defStyleRes);
        int lineHeight = findFirstAttr(context, array, Styleable.textViewAndroidLineHeight, Styleable.textViewLineHeight);
        array.recycle();
        return lineHeight != -1;
    }

    private void applyLineHeight(Resources.Theme theme, int styleId) {
        TypedArray array = theme.obtainStyledAttributes(styleId, Styleable.textAppearance);
        int lineHeight = findFirstAttr(getContext(), array, Styleable.textAppearanceAndroidLineHeight, Styleable.textAppearanceLineHeight);
        array.recycle();
        // A missing or negative value leaves the current line height unchanged.
        if (lineHeight >= 0) setLineHeight(lineHeight);
    }

    // Returns the first non-negative dimension among the given attributes, or -1.
    private static int findFirstAttr(Context context, TypedArray array, int... attrIds) {
        int value = -1;
        // The loop stops at the first attribute that gives 0 or more. For example, if the first
        // attribute yields 24, the second is never read; if both are missing, -1 is returned.
        for (int i = 0; i < attrIds.length && value < 0; i++) {
            value = TypedArrayUtils.getDimensionPixelSize(context, array, attrIds[i], -1);
        }
        return value;
    }
}
