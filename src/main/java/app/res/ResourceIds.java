/*
 * Integer resource id constants.
 */
package app.res;

public abstract class ResourceIds {
    public static final int ID_7F04002D = 2130968621;
    public static final int ID_7F040242 = 2130969154;
    public static final int ID_7F04032B = 2130969387;
}
