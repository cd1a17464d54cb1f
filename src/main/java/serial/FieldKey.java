package serial;

/**
 * The key of a field that FieldWriter writes.
 */
public interface FieldKey {
}
