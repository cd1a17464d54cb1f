/*
 * Reads a boolean from the context's theme, following references, and falls back to the caller's
 * default when the attribute is missing or resolves to a non-boolean.
 */
package res;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme's boolean for attr, or def when the theme sets none. */
    public static boolean resolveBoolean(Context context, int attr, boolean def) {
        TypedValue value = new TypedValue();
        // An attribute that resolves to a colour or dimension gives def, even though its data is
        // non-zero.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return def;
    }
}
