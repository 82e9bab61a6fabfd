package com.ellelia.selenic.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File name and directory helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Replaces each character that is not allowed in a file name on common file systems (path
     * separators, wildcards, quotes, control characters) by '_'.
     */
    public static String sanitize(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters below 32 are the control characters. Each character maps to exactly one,
            // so the length never changes.
            sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }

    /**
     * Shortens a name longer than maxLength by keeping its beginning and its end joined by the
     * separator, so the result is exactly maxLength characters long.
     */
    public static String trimFilename(String name, String separator, int maxLength) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        int kept = maxLength - separator.length();
        // An odd count gives the extra character to the head: maxLength 10 with "..." keeps 7,
        // head 4 and tail 3.
        int head = (kept + 1) / 2;
        int tail = kept - head;
        return name.substring(0, head) + separator + name.substring(name.length() - tail);
    }

    /**
     * The file name without its last extension, e.g. "00001-click.json" gives "00001-click".
     */
    public static String getNoExtensionName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 keeps a name such as ".gitignore" whole. A name without a dot comes
        // back unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static void deleteDir(Path dir) throws IOException {
        // A missing directory is not an error.
        if (!Files.exists(dir)) {
            return;
        }
        List<Path> paths;
        // The walk is closed before anything is deleted, which releases the directories it holds
        // open.
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest first, so each directory is empty when its turn comes.
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            // Stops at the first path that cannot be deleted; whatever was already deleted stays
            // deleted.
            Files.delete(path);
        }
    }
}
