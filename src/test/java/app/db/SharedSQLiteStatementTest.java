/*
 * Checks how shared statements and pooled queries are lent out and reused. Each database test
 * wraps a RoomDatabase around a proxy that writes every compile and every statement call into log,
 * and the asserts compare that log or object identity. Statement work runs on a single-thread
 * executor, since acquiring from the test thread throws IllegalStateException; get() rethrows any
 * failed assert from there. The last test needs no database: it draws queries from the SQLiteQuery
 * pool and records the binds passed on to a proxy program.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.room.RoomDatabase;
import sqlite.SQLiteStatement;
import sqlite.SupportDatabase;

@RunWith(RobolectricTestRunner.class)
public class SharedSQLiteStatementTest {
    /**
     * Both proxies in database() write here, so compiles and statement calls appear interleaved in
     * call order.
     */
    final List<String> log = new ArrayList<>();

    RoomDatabase database() {
        return new RoomDatabase((SupportDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SupportDatabase.class}, (p, m, a) -> {
                    // Any call on the database proxy logs "compile" with its first argument and
                    // returns a new statement proxy, so each compile yields a distinct object.
                    log.add("compile " + a[0]);
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SQLiteStatement.class},
                            (s, sm, sa) -> { log.add(sm.getName()); return sm.getReturnType() == long.class ? 1L : null; });
                }));
    }

    @Test
    public void theCachedStatementIsReusedOnlyWhenFree() throws Exception {
        SharedSQLiteStatement shared = new SharedSQLiteStatement(database()) {
            @Override protected String createQuery() { return "DELETE FROM t"; }
        };
        Executors.newSingleThreadExecutor().submit(() -> {
            // The first statement becomes the cached one; while it is held, acquire compiles new
            // ones, and releasing a non-cached statement does not make it reusable.
            SQLiteStatement first = shared.acquire();
            SQLiteStatement second = shared.acquire();
            assertNotSame(first, second);
            shared.release(second);
            assertNotSame(first, shared.acquire());
            shared.release(first);
            // Only once first is released does acquire hand it back.
            assertSame(first, shared.acquire());
            return null;
        }).get();
        // The first, second and third acquire compile; the fourth reuses first.
        assertEquals(3, log.stream().filter(l -> l.startsWith("compile")).count());
    }

    @Test
    public void insertReleasesEvenWhenBindFails() throws Exception {
        EntityInsertAdapter<String> adapter = new EntityInsertAdapter<String>(database()) {
            @Override protected String createQuery() { return "INSERT INTO t VALUES (?)"; }
            @Override protected void bind(SQLiteStatement st, String v) {
                if (v == null) throw new IllegalArgumentException();
                st.bindString(1, v);
            }
        };
        Executors.newSingleThreadExecutor().submit(() -> {
            // The failed bind must still release the statement: the log holds one compile, so "x"
            // reuses it.
            try { adapter.insert(null); } catch (IllegalArgumentException expected) { }
            adapter.insert("x");
            return null;
        }).get();
        assertEquals(List.of("compile INSERT INTO t VALUES (?)", "bindString", "executeInsert"), log);
    }

    @Test(expected = IllegalStateException.class)
    public void theMainThreadIsRefused() {
        new SharedSQLiteStatement(database()) {
            @Override protected String createQuery() { return "DELETE FROM t"; }
        }.acquire();
    }

    @Test
    public void pooledQueriesAreTakenBySmallestFittingCapacity() {
        SQLiteQuery two = SQLiteQuery.obtain("a", 2), five = SQLiteQuery.obtain("b", 5), eight = SQLiteQuery.obtain("c", 8);
        two.release(); five.release(); eight.release();
        // With capacities 2, 5 and 8 released, a request for 3 takes 5, the smallest that fits,
        // and its SQL is replaced.
        SQLiteQuery q = SQLiteQuery.obtain("SELECT ?", 3);
        assertSame(five, q);
        assertEquals("SELECT ?", q.getSql());
        q.bindString(1, "v");
        // Index 4 lies past the 3 requested, and indexes 2 and 3 stay unbound and produce no call,
        // so only bindString1 reaches the program.
        q.bindLong(4, 7);
        List<String> bound = new ArrayList<>();
        q.bindTo((sqlite.SQLiteProgram) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {sqlite.SQLiteProgram.class},
                (p, m, a) -> { bound.add(m.getName() + a[0]); return null; }));
        assertEquals(List.of("bindString1"), bound);
    }
}
