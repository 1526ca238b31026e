package dev.metro2033.launcher;

import android.content.Context;
import android.util.AtomicFile;
import android.widget.FrameLayout;

import java.io.File;

// SKELETON (lead): API only, so that the tree compiles; the tactical-controls issue (8) replaces it.
final class TacticalControls extends FrameLayout implements GamepadInput.Screen {
    final GameState game = new GameState(next -> {});
    TacticalControls(Context context) { super(context); }
    void setMouseSink(MetroControls.MouseSink sink) {}
    void setActive(boolean on) {}
    void releaseAll() {}
    static AtomicFile layoutFile(Context context) { return new AtomicFile(new File(context.getFilesDir(), "tactical-layout-" + scheme(context) + ".txt")); }
    static int scheme(Context context) { return context.getSharedPreferences("metro_controls", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getInt("scheme", 0); }
    @Override public void gamepadAim(boolean pressed) {}
    @Override public void gamepadUsed() {}
    void chooseButtons() {}
    void resizeSelected(float factor) {}
    void cycleSelectedOpacity() {}
    void toggleSelectedLabel() {}
    void copySelected() {}
    void hideSelected() {}
    void chooseSelectedContents() {}
    void toggleSnap() {}
    void undoEdit() {}
    void resetLayout() {}
    boolean canOpenPanel() { return false; }
    void openPanel() {}
    void endEdit(boolean save) {}
    String selectedInfo() { return null; }
    int selectedSizePct() { return 100; }
    boolean canTuneSelected() { return false; }
    int selectedOpacity() { return 100; }
    boolean selectedLabel() { return false; }
    boolean canCopySelected() { return false; }
    boolean selectedIsCopy() { return false; }
    boolean canHideSelected() { return false; }
    boolean selectedHasContents() { return false; }
    boolean canUndo() { return false; }
    boolean snapEnabled() { return false; }
}
