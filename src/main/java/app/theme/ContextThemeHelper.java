/*
 * Wraps a context in a theme named by a styled attribute, then layers an overlay read from the
 * view attributes. createThemedContext first resolves the style id, skips wrapping when it is zero
 * or already applied, and otherwise returns a new wrapper with any overlay applied on top.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ContextThemeHelper {
    private static final int[] THEME_ATTRS = new int[] {
            android.R.attr.theme, attrs.AttrIds.themeOverlay
    };
    private static final int[] STYLE_ATTRS = new int[] {
            attrs.AttrIds.styledTheme
    };

    private static int readThemeOverlayId(Context context, AttributeSet set) {
        TypedArray a = context.obtainStyledAttributes(set, THEME_ATTRS);
        int overlayThemeId1 = a.getResourceId(0, 0);
        int overlayThemeId2 = a.getResourceId(1, 0);
        a.recycle();
        // android:theme wins over themeOverlay, so with values 0 and X the result is X.
        return overlayThemeId1 == 0 ? overlayThemeId2 : overlayThemeId1;
    }

    public static Context createThemedContext(
            Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        final int themeId = readStyleId(context, set, defStyleAttr, defStyleRes);
        // Avoids wrapping again when the context already carries this exact theme.
        boolean tintThemeAlreadyApplied = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == themeId;
        // When the original context is returned, no overlay is applied either.
        if (themeId != 0 && !tintThemeAlreadyApplied) {
            Context themedContext = new ContextThemeWrapper(context, themeId);
            // The overlay is read from the original context, not the wrapper.
            final int overlayId = readThemeOverlayId(context, set);
            if (overlayId != 0) {
                // Forces the overlay's values to replace matching ones in the wrapped theme.
                themedContext.getTheme().applyStyle(overlayId, true);
            }
            return themedContext;
        }

        return context;
    }

    private static int readStyleId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(set, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }
}
