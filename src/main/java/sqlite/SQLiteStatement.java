package sqlite;

/**
 * A pre-compiled statement against a {@link SupportDatabase}.
 * <p>
 * SQLiteStatements can be created using {@link SupportDatabase#compileStatement(String)}
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public interface SQLiteStatement extends SQLiteProgram {
    /**
     * Execute this SQL statement as an update or delete.
     *
     * @return the number of rows affected by this statement.
     */
    int executeUpdateDelete();

    /**
     * Execute this SQL statement and return the id of the row inserted due to this call.
     *
     * @return the row id of the last row inserted by this statement.
     */
    long executeInsert();
}
