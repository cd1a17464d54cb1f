/*
 * Character size choices for printed text.
 */
package app.printer;

public enum CharacterSize {
    NORMAL,
    DOUBLE_WIDTH,
    DOUBLE_HEIGHT,
    DOUBLE_WIDTH_HEIGHT
}
