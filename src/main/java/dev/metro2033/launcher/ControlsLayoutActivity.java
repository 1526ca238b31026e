package dev.metro2033.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The launcher's «Раскладка кнопок → Расставить»: the current scheme's controls in edit mode over
 * a still of the game, without the game running; ГОТОВО saves the layout file and ОТМЕНА drops the
 * changes, and both close the screen.
 */
public final class ControlsLayoutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        ImageView scene = new ImageView(this);
        scene.setImageResource(R.drawable.launcher_layout_scene);
        scene.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(scene, new FrameLayout.LayoutParams(-1, -1));
        // Never made active, so its GameState is not started.
        TacticalControls controls = new TacticalControls(this);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        controls.editLayout(this::finish);
    }
}
