/*
 * Declares the public class FileUtils, which has no fields or methods at all.
 */
package io;

public class FileUtils {
}
