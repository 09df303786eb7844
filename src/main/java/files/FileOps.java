package files;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Kotlin's file helpers.
 */
public final class FileOps {
    private FileOps() {
    }

    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static File copyTo(File source, File target) {
        return FilesKt.copyTo(source, target, false, 8192);
    }
}
