/*
 * Copies the resource ids of two theme attributes into constants so code outside the R class can
 * refer to them.
 */
package attrs;

import com.selneno.usbprintservice.R;

/**
 * Theme attributes read by app.theme.ContextThemeHelper.
 */
public final class AttrIds {
    public static final int themeOverlay = R.attr.themeOverlay;
    public static final int styledTheme = R.attr.styledTheme;

    private AttrIds() {
    }
}
