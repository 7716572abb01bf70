// Stand-in for androidx.room.RoomDatabase (not served here): the members the app's shared statements call.
package androidx.room;

import android.os.Looper;

import sqlite.SQLiteStatement;
import sqlite.SupportDatabase;

public class RoomDatabase {
    private final SupportDatabase database;

    public RoomDatabase(SupportDatabase database) {
        this.database = database;
    }

    public SQLiteStatement compileStatement(String sql) {
        assertNotMainThread();
        return database.compileStatement(sql);
    }

    /**
     * Unlike Room, no allowMainThreadQueries setting can turn this check off.
     */
    public void assertNotMainThread() {
        if (Looper.getMainLooper() != null && Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread.");
        }
    }
}
