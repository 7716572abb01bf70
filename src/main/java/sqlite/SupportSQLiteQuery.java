package sqlite;

/**
 * A query with its SQL text and the arguments it binds to a program.
 */
public interface SupportSQLiteQuery {

    String getSql();

    /**
     * Writes only this query's arguments into the program's bindings.
     */
    void bindTo(SQLiteProgram program);
}
