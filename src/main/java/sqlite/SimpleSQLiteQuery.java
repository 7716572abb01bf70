/*
 * Pairs SQL text with an optional argument array. bindTo binds each argument by position onto a
 * SQLiteProgram, choosing the bind call from the argument's runtime type.
 */
package sqlite;

/**
 * An implementation of {@link SupportSQLiteQuery} holding the SQL text and optional bind arguments.
 * <p>
 * Arguments are bound in order, starting at index 1.
 * </p>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    private final String query;
    private final Object[] bindArgs;

    public SimpleSQLiteQuery(String query, final Object[] bindArgs) {
        this.query = query;
        this.bindArgs = bindArgs;
    }

    // Float becomes double, the integral wrappers become long and Boolean becomes 1 or 0. Any
    // other type throws IllegalArgumentException naming the value and its index.
    private static void bindArgument(SQLiteProgram program, int index, Object arg) {
        if (arg == null) {
            program.bindNull(index);
        } else if (arg instanceof byte[]) {
            program.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            program.bindDouble(index, (float) arg);
        } else if (arg instanceof Double) {
            program.bindDouble(index, (double) arg);
        } else if (arg instanceof Long) {
            program.bindLong(index, (long) arg);
        } else if (arg instanceof Integer) {
            program.bindLong(index, (int) arg);
        } else if (arg instanceof Short) {
            program.bindLong(index, (short) arg);
        } else if (arg instanceof Byte) {
            program.bindLong(index, (byte) arg);
        } else if (arg instanceof String) {
            program.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            Boolean bool = (Boolean) arg;
            program.bindLong(index, bool ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte"
                    + ", string");
        }
    }

    // A null array binds nothing. Positions start at 1, so {"a", null} binds a string at 1 and
    // null at 2.
    public static void bindAll(SQLiteProgram program, final Object[] args) {
        if (args == null) {
            return;
        }
        int index = 0;
        for (Object arg : args) {
            index++;
            bindArgument(program, index, arg);
        }
    }

    // This query has no arguments, so bindTo binds nothing.
    public SimpleSQLiteQuery(String query) {
        this(query, null);
    }

    @Override public void bindTo(SQLiteProgram program) {
        bindAll(program, bindArgs);
    }

    @Override public String getSql() {
        return query;
    }
}
