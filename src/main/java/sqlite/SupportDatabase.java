package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

/**
 * Contains a subset of methods that are called on a database instance.
 */
public interface SupportDatabase extends Closeable {

    /**
     * Compiles the given SQL statement.
     */
    SQLiteStatement compileStatement(String sql);

    /**
     * Begins a transaction.
     */
    void beginTransaction();

    /**
     * Returns true if the current thread has an active transaction.
     */
    boolean inTransaction();

    /**
     * Returns the database path.
     */
    String getPath();

    /**
     * Marks the current transaction as successful.
     */
    void setTransactionSuccessful();

    /**
     * Ends the current transaction.
     */
    void endTransaction();

    /**
     * Executes the query and returns a {@link Cursor}.
     *
     * @param query The SQL statement to execute.
     */
    Cursor query(String query);

    /**
     * Convenience method for {@link #execSQL(String, Object[])} without any bind arguments.
     *
     * @param sql the SQL statement to be executed.
     */
    void execSQL(String sql);

    /**
     * Execute a single SQL statement that does not return any data.
     *
     * @param sql      the SQL statement to be executed.
     * @param bindArgs the arguments to bind.
     */
    void execSQL(String sql, final Object[] bindArgs);

    /**
     * Returns whether the database is currently open or not.
     */
    boolean isOpen();

    /**
     * Query data using query instance
     */
    Cursor query(final SupportSQLiteQuery query);

    /**
     * Query data using query instance and cancellationSignal
     */
    Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    /**
     * Attached database files list
     */
    List<Pair<String, String>> getAttachedDbs();

}
