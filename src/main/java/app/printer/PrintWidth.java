/*
 * Printable width choices, each pairing a paper width with a resolution.
 */
package app.printer;

public enum PrintWidth {
    PRINT_WIDTH_48MM_203DPI,
    PRINT_WIDTH_72MM_203DPI,
    PRINT_WIDTH_104MM_203DPI,
    PRINT_WIDTH_48MM_180DPI,
    PRINT_WIDTH_72MM_180DPI,
    PRINT_WIDTH_104MM_180DPI
}
