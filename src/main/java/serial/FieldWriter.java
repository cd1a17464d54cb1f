/*
 * Declares keyed write calls that take a string or a FieldKey key. Each call returns a FieldWriter
 * so calls can chain, and any of them may throw IOException.
 */
package serial;

import java.io.IOException;

public interface FieldWriter {

    FieldWriter putInt(String key, int v) throws IOException;

    FieldWriter putLong(String key, long v) throws IOException;

    FieldWriter putObject(String key, Object value) throws IOException;

    FieldWriter putBoolean(String key, boolean v) throws IOException;

    FieldWriter putValue(FieldKey key, Object value) throws IOException;

    FieldWriter putLongKey(FieldKey key, long value) throws IOException;
}
