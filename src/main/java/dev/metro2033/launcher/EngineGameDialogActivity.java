package dev.metro2033.launcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The message box of a game run, in the launcher's look. */
public final class EngineGameDialogActivity extends EngineDialogActivity {
    @Override
    void decorate(View box, TextView title, TextView message, ViewGroup buttons) {
        box.setBackground(MetroStyle.plate(this));
        MetroStyle.text(title, true);
        MetroStyle.text(message, false);
        for (int i = 0; i < buttons.getChildCount(); i++) MetroStyle.button((TextView) buttons.getChildAt(i));
    }
}
