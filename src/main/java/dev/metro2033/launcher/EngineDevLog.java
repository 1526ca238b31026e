package dev.metro2033.launcher;

import android.content.Context;

import java.io.File;

// SKELETON (lead): API only, so that the tree compiles; the news/reports issue (3) replaces it.
final class EngineDevLog {
    static void start(Context context) {}
    static void append(String fileName, String text) {}
    static boolean recentEngineMemoryKill() { return false; }
    static File logcatFile() { return null; }
    static File graphicsFile() { return null; }
    static File telemetryFile() { return null; }
}
