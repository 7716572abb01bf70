package sqlite;

import java.io.Closeable;

/**
 * An interface to provide a more common denominator for statements.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public interface SQLiteProgram extends Closeable {

    /**
     * Binds a null value to the given argument of this program.
     * @param columnIndex The 1-based index of the argument to bind.
     */
    void bindNull(int columnIndex);

    /**
     * Binds the given String value to the given argument of this program.
     * @param columnIndex The 1-based index of the argument to bind.
     * @param value The value to be bound.
     */
    void bindString(int columnIndex, String value);

    /**
     * Binds the given double value to the given argument of this program.
     * @param columnIndex The 1-based index of the argument to bind.
     * @param value The value to be bound.
     */
    void bindDouble(int columnIndex, double value);

    /**
     * Binds the given long value to the given argument of this program.
     * @param columnIndex The 1-based index of the argument to bind.
     * @param value The value to be bound.
     */
    void bindLong(int columnIndex, long value);

    /**
     * Binds the given byte[] value to the given argument of this program.
     * @param columnIndex The 1-based index of the argument to bind.
     * @param value The value to be bound.
     */
    void bindBlob(int columnIndex, byte[] value);
}
