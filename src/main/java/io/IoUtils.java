package io;

import lang.Throwables;

import java.io.Closeable;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public final class IoUtils {

    /**
     * Does nothing if {@code closeable} is {@code null}.
     *
     * <p>If {@code thrown} is {@code null}, calls {@link Closeable#close} on {@code closeable}, letting
     * any new thrown exception propagate.
     *
     * <p>If {@code thrown} is non-null, calls {@link Closeable#close} on {@code closeable} and
     * hands any thrown exception to {@link Throwables#addSuppressed} together with {@code thrown}.
     */
    public static final void closeAndAddSuppressed(
            Closeable closeable, Throwable thrown) throws IOException {
        // A null closeable is accepted so callers can pass a resource that may never have been
        // opened.
        if (closeable == null) {
            return;
        }
        if (thrown == null) {
            closeable.close();
            return;
        }
        // An exception from close is attached to the original failure, so it neither replaces nor
        // hides it.
        try {
            closeable.close();
        } catch (Throwable throwable) {
            Throwables.addSuppressed(thrown, throwable);
        }
    }
}
