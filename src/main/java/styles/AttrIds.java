/*
 * Copies the resource id of one theme attribute into a constant, taken from the generated R class.
 */
package styles;

import com.selneno.usbprintservice.R;

/**
 * The theme attribute that turns LineHeightTextView's line height on or off.
 */
public final class AttrIds {
    public static final int lineHeightEnabled = R.attr.lineHeightEnabled;

    private AttrIds() {
    }
}
