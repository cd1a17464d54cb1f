/*
 * A data holder for one print job. Gson sets the private fields directly by name, and the getters
 * turn absent values into defaults. The text getters give an empty string for null, while
 * getCopies and getCashDrawerMode parse the same fields into ints, giving 0 when they are absent
 * or empty.
 */
package model;

/**
 * One job of a print link. Gson fills it from the link's JSON list, so the fields carry the
 * link's parameter names. The texts that the link handler checks with isEmpty() are "" when the
 * key is absent; srcObj and srcTp stay null then, as an absent link parameter does.
 */
public class PrintJob {

    private String srcObj;
    private String srcTp;
    private String src;
    /**
     * Kept as text even when the JSON holds a number, because Gson's String adapter reads 1 as
     * "1". The JSON list in IntentLinkHandlerTest passes numCopies as a number.
     */
    private String numCopies;
    private String openCashDrawer;
    private String sanitizedSrc;

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static int number(String value) {
        // Surrounding spaces are trimmed, so " 2 " gives 2. Any other non-number, such as "two",
        // throws NumberFormatException to the caller.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    public String getSrcObj() {
        return srcObj;
    }

    public void setSrcObj(String srcObj) {
        this.srcObj = srcObj;
    }

    /**
     * Unlike getSrc, this has no text() default, so the caller gets null when the key is missing.
     */
    public String getSrcType() {
        return srcTp;
    }

    public void setSrcType(String srcTp) {
        this.srcTp = srcTp;
    }

    public String getSrc() {
        return text(src);
    }

    public String getSanitizedSrc() {
        return text(sanitizedSrc);
    }

    public void setSanitizedSrc(String sanitizedSrc) {
        this.sanitizedSrc = sanitizedSrc;
    }

    public String getCopiesText() {
        return text(numCopies);
    }

    public void setCopiesText(String numCopies) {
        this.numCopies = numCopies;
    }

    public String getCashDrawerText() {
        return text(openCashDrawer);
    }

    public void setCashDrawerText(String openCashDrawer) {
        this.openCashDrawer = openCashDrawer;
    }

    /**
     * Parsed again on every call, with no range check here. For example, "11" gives 11, which the
     * link handler refuses.
     */
    public int getCopies() {
        return number(numCopies);
    }

    public int getCashDrawerMode() {
        return number(openCashDrawer);
    }
}
