/*
 * Works like TypedArray.getDimensionPixelSize but also follows a ?attr reference through the
 * theme. It returns def for a missing value, an attribute that can't be resolved, or a value that
 * isn't a dimension.
 */
package res;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class TypedArrayUtils {

    private TypedArrayUtils() {
    }

    /**
     * The dimension at index in pixels, following a reference to a theme attribute
     * (?attr/...) through the context's theme, or def when there is none.
     */
    public static int getDimensionPixelSize(Context context, TypedArray array, int index, int def) {
        TypedValue value = new TypedValue();
        if (!array.getValue(index, value)) {
            return def;
        }
        // resolveAttribute overwrites value in place, so the dimension check below sees the
        // resolved value, not the reference.
        if (value.type == TypedValue.TYPE_ATTRIBUTE
                && !context.getTheme().resolveAttribute(value.data, value, true)) {
            return def;
        }
        if (value.type != TypedValue.TYPE_DIMENSION) {
            return def;
        }
        // complexToDimensionPixelSize rounds but keeps non-zero sizes at one pixel or more, so
        // 0.3dp still gives 1.
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }
}
