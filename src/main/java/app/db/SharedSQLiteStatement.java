/*
 * Hands out a compiled SQL statement and caches one so repeated use skips recompiling. The inUse
 * flag gives the cached statement to one caller at a time, so callers must pair acquire with
 * release. If release is skipped, the flag stays set and later acquires compile new statements.
 */
package app.db;

import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

import sqlite.SQLiteStatement;

public abstract class SharedSQLiteStatement {
    private final RoomDatabase database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private volatile SQLiteStatement statement;

    protected abstract String createQuery();

    public SharedSQLiteStatement(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
    }

    private SQLiteStatement createNewStatement() {
        return this.database.compileStatement(createQuery());
    }

    // Reuses the cached statement when it is free, otherwise compiles a fresh one.
    private SQLiteStatement getStatement(boolean z) {
        if (z) {
            if (this.statement == null) {
                this.statement = createNewStatement();
            }
            return this.statement;
        }
        return createNewStatement();
    }

    public SQLiteStatement acquire() {
        assertNotMainThread();
        // compareAndSet succeeds for only one caller while the flag is clear. A concurrent second
        // caller gets a freshly compiled statement instead of sharing the cached one.
        return getStatement(this.inUse.compareAndSet(false, true));
    }

    public void release(SQLiteStatement sQLiteStatement) {
        // Only the cached statement clears the flag; passing a freshly compiled one changes
        // nothing.
        if (sQLiteStatement == this.statement) {
            this.inUse.set(false);
        }
    }

    protected void assertNotMainThread() {
        this.database.assertNotMainThread();
    }
}
