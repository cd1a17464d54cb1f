package app.printer;

/**
 * The printer driver's name for the app's one logger.
 */
public final class PrinterLog extends log.Logger {
}
