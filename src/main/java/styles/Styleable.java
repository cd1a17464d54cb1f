/*
 * Holds the styleable arrays and index constants that LineHeightTextView passes to
 * obtainStyledAttributes. This lets it read both the platform android:lineHeight and the app's own
 * lineHeight, from the view and from its text appearance.
 */
package styles;

import com.selneno.usbprintservice.R;

/**
 * The attribute sets LineHeightTextView reads from a view and from its text appearance.
 */
public final class Styleable {
    /**
     * Each index is a position inside its own array and is valid only on a TypedArray obtained
     * from that array: the textView indices with textView, and the textAppearance indices with
     * textAppearance.
     */
    public static final int[] textView = R.styleable.LineHeightTextView;
    public static final int textViewTextAppearance = R.styleable.LineHeightTextView_android_textAppearance;
    public static final int textViewAndroidLineHeight = R.styleable.LineHeightTextView_android_lineHeight;
    public static final int textViewLineHeight = R.styleable.LineHeightTextView_lineHeight;

    public static final int[] textAppearance = R.styleable.LineHeightTextAppearance;
    public static final int textAppearanceAndroidLineHeight = R.styleable.LineHeightTextAppearance_android_lineHeight;
    public static final int textAppearanceLineHeight = R.styleable.LineHeightTextAppearance_lineHeight;

    private Styleable() {
    }
}
