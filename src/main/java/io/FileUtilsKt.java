/*
 * A static readText that passes its file, charset, flags and inlinedMask unchanged to
 * IoFilesKt.readText, letting any IOException propagate.
 */
package io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

@SuppressWarnings("WeakerAccess")
public final class FileUtilsKt extends FileUtils {
	public static String readText(File $receiver, Charset charset, int flags, Object inlinedMask) throws IOException {
		return IoFilesKt.readText($receiver, charset, flags, inlinedMask);
	}
}
