/*
 * Printer font choices.
 */
package app.printer;

public enum FontType {
    FONT_A,
    FONT_B
}
