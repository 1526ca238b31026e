package dev.metro2033.launcher;

import android.view.MotionEvent;
import android.view.View;

/** The game's window: the engine window with the game's touch controls, TacticalControls. */
public final class EngineGameInputActivity extends EngineInputActivity {
    private TacticalControls controls;

    /** The window class for this device; every device gets the game window. */
    static Class<? extends EngineInputActivity> forDevice(String device, String model, int sdk) {
        return EngineGameInputActivity.class;
    }

    @Override
    View createControls() {
        controls = new TacticalControls(this);
        controls.setMouseSink(this::mouse);
        return controls;
    }

    @Override GameState game() { return controls.game; }

    @Override GamepadInput.Screen screen() { return controls; }

    @Override void controlsActive(boolean active) { controls.setActive(active); }

    @Override void releaseControls() { controls.releaseAll(); }

    /** A video the game lets skip is skipped by Esc or a tap instead of reaching the game. */
    private boolean skipVideo() {
        GameState game = controls.game;
        if (!game.videoPlaying || !game.videoCanSkip) return false;
        game.skipVideo();
        return true;
    }

    @Override
    void key(int scan, boolean down) {
        if (scan != 1 || !down || !skipVideo()) super.key(scan, down);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && skipVideo() || super.dispatchTouchEvent(event);
    }
}
