package dev.metro2033.launcher;

// SKELETON (lead): so that the tree compiles; the engine-window issue (7) replaces it.
public final class EngineGameDialogActivity extends EngineDialogActivity {
}
