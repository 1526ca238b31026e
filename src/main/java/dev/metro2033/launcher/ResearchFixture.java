package dev.metro2033.launcher;

import android.content.Context;

import java.io.File;

/**
 * Chooses the research fixture directory: files/research-fixture when it holds both
 * qa_original.vfi and qa_original.vfs0, otherwise the cache directory; available applies the same
 * check to whichever directory is chosen.
 */
final class ResearchFixture {
    private ResearchFixture() {}

    static boolean complete(File directory) {
        return new File(directory, "qa_original.vfi").isFile()
                && new File(directory, "qa_original.vfs0").isFile();
    }

    static File directory(Context context) {
        File persistent = new File(context.getFilesDir(), "research-fixture");
        return complete(persistent) ? persistent : context.getCacheDir();
    }

    static boolean available(Context context) {
        return complete(directory(context));
    }
}
