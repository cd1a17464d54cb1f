/*
 * Print darkness choices, from faint to strong.
 */
package app.printer;

public enum DarknessLevel {
    FADE,
    NORMAL,
    STRONG
}
