package io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class IoFilesKt {

    /**
     * The whole file as text; bit 1 of flags reads it as UTF-8 whatever charset says.
     */
    static String readText(File file, Charset charset, int flags, Object unused) throws IOException {
        // Only bit 1 of flags is read, and the last parameter never is. When bit 1 is set, the
        // charset passed in is ignored.
        if ((flags & 1) != 0) {
            charset = StandardCharsets.UTF_8;
        }
        // Reads the whole file at once, so it must fit in memory.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }
}
