/*
 * Inserts one entity through a shared compiled statement: acquire it, let the subclass bind the
 * entity's values, execute the insert, and release it in the finally block even if binding or
 * execution throws.
 */
package app.db;

import androidx.room.RoomDatabase;

import sqlite.SQLiteStatement;

public abstract class EntityInsertAdapter<T> extends SharedSQLiteStatement {
    protected abstract void bind(SQLiteStatement sQLiteStatement, T t);

    public EntityInsertAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    public final void insert(T t) {
        SQLiteStatement acquire = acquire();
        try {
            bind(acquire, t);
            acquire.executeInsert();
        } finally {
            release(acquire);
        }
    }
}
