/*
 * Pools reusable query objects that record typed bind arguments in slot arrays and later replay
 * them onto another program through bindTo. Callers take an instance from obtain, bind values by
 * 1-based index, pass it to code that reads getSql and calls bindTo, then return it with release.
 * The pool is keyed by capacity and guarded by synchronizing on the pool map itself.
 */
package app.db;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sqlite.SQLiteProgram;
import sqlite.SupportSQLiteQuery;

public class SQLiteQuery implements SupportSQLiteQuery, SQLiteProgram {
    /**
     * Shared by every instance. A TreeMap holds one value per key, so releasing a second instance
     * of the same capacity replaces the one already pooled.
     */
    static final TreeMap<Integer, SQLiteQuery> pool = new TreeMap<>();
    // Per argument: 1 = null, 2 = long, 3 = double, 4 = string, 5 = blob
    private final int[] bindTypes;
    final int capacity;
    final byte[][] blobs;
    final double[] doubles;
    final long[] longs;
    final String[] strings;
    private volatile String sql;
    int argCount;

    @Override
    public void close() {
    }

    private SQLiteQuery(int i) {
        this.capacity = i;
        // Each array gets one extra slot so bind indexes can run from 1 to capacity directly,
        // matching SQLite's 1-based parameter numbering; slot 0 stays unused.
        int i2 = i + 1;
        this.bindTypes = new int[i2];
        this.longs = new long[i2];
        this.doubles = new double[i2];
        this.strings = new String[i2];
        this.blobs = new byte[i2][];
    }

    public static SQLiteQuery obtain(String str, int i) {
        synchronized (pool) {
            // Takes the smallest pooled instance whose capacity is at least i. For example, asking
            // for 3 with pooled capacities 2, 5 and 8 returns the one with capacity 5.
            Map.Entry<Integer, SQLiteQuery> ceilingEntry = pool.ceilingEntry(Integer.valueOf(i));
            if (ceilingEntry != null) {
                pool.remove(ceilingEntry.getKey());
                SQLiteQuery value = ceilingEntry.getValue();
                value.init(str, i);
                return value;
            }
        }
        SQLiteQuery sQLiteQuery = new SQLiteQuery(i);
        sQLiteQuery.init(str, i);
        return sQLiteQuery;
    }

    // Once the pool grows past 15 entries, drops the largest ones until 10 remain.
    private static void trimPool() {
        TreeMap<Integer, SQLiteQuery> treeMap = pool;
        if (treeMap.size() > 15) {
            Iterator<Integer> it = treeMap.descendingKeySet().iterator();
            for (int size = treeMap.size() - 10; size > 0; size--) {
                it.next();
                it.remove();
            }
        }
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void bindTo(SQLiteProgram sQLiteProgram) {
        // The slot types written by the bind methods decide which call is made. A slot never bound
        // since construction has type 0 and is skipped.
        for (int i = 1; i <= this.argCount; i++) {
            int i2 = this.bindTypes[i];
            if (i2 == 1) {
                sQLiteProgram.bindNull(i);
            } else if (i2 != 2) {
                if (i2 == 3) {
                    sQLiteProgram.bindDouble(i, this.doubles[i]);
                } else if (i2 == 4) {
                    sQLiteProgram.bindString(i, this.strings[i]);
                } else if (i2 == 5) {
                    sQLiteProgram.bindBlob(i, this.blobs[i]);
                }
            } else {
                sQLiteProgram.bindLong(i, this.longs[i]);
            }
        }
    }

    void init(String str, int i) {
        this.sql = str;
        this.argCount = i;
    }

    public void release() {
        synchronized (pool) {
            // The instance is stored under its capacity, not argCount, so a later obtain can use
            // its full arrays. Trimming inside the same lock keeps the pool bounded.
            pool.put(Integer.valueOf(this.capacity), this);
            trimPool();
        }
    }

    @Override
    public void bindNull(int i) {
        this.bindTypes[i] = 1;
    }

    @Override
    public void bindLong(int i, long j) {
        this.bindTypes[i] = 2;
        this.longs[i] = j;
    }

    @Override
    public void bindDouble(int i, double d) {
        this.bindTypes[i] = 3;
        this.doubles[i] = d;
    }

    @Override
    public void bindString(int i, String str) {
        this.bindTypes[i] = 4;
        this.strings[i] = str;
    }

    @Override
    public void bindBlob(int i, byte[] bArr) {
        this.bindTypes[i] = 5;
        this.blobs[i] = bArr;
    }
}
