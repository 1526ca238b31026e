package dev.metro2033.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

/** The launcher's look: typefaces, colours, plates and buttons. */
final class MetroStyle {
    // Title and body text colours.
    static final int CREAM = 0xFFE9DFC6;
    static final int DESC = 0xFFB9B29C;
    // Button text, normal and pressed.
    static final int BUTTON_TEXT = 0xFFE3D9C0;
    static final int BUTTON_TEXT_LIT = 0xFF3A2507;

    private MetroStyle() {}

    static Typeface bold(Context context) {
        // Resources.getFont needs API level 26 or later.
        return context.getResources().getFont(R.font.pt_sans_narrow_bold);
    }

    static Typeface regular(Context context) {
        return context.getResources().getFont(R.font.pt_sans_narrow);
    }

    static float dp(Context context, float value) {
        // Converts dp to pixels; for example, 6 dp at density 2.0 is 12 px.
        return value * context.getResources().getDisplayMetrics().density;
    }

    /** A dark rounded plate with a thin border. */
    static Drawable plate(Context context) {
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0xF00E1012);
        plate.setCornerRadius(dp(context, 6));
        // The stroke is rounded to whole pixels: 1.5 dp gives 3 px at density 2.0 and 2 px at
        // density 1.0.
        plate.setStroke(Math.round(dp(context, 1.5f)), 0xFFB98A45);
        return plate;
    }

    /** Styles a button with the launcher's dim and lit backgrounds and matching text colours. */
    static void button(TextView view) {
        Context context = view.getContext();
        StateListDrawable states = new StateListDrawable();
        // The first matching state wins, so the pressed state must be added before the empty
        // catch-all.
        states.addState(new int[] { android.R.attr.state_pressed },
                context.getResources().getDrawable(R.drawable.launcher_button_lit, null));
        states.addState(new int[] {},
                context.getResources().getDrawable(R.drawable.launcher_button_dim, null));
        view.setBackground(states);
        view.setAllCaps(false);
        view.setTypeface(bold(context));
        // Same order rule: the pressed entry must come before the empty state set.
        view.setTextColor(new ColorStateList(
                new int[][] { { android.R.attr.state_pressed }, {} },
                new int[] { BUTTON_TEXT_LIT, BUTTON_TEXT }));
        // No elevation animation on press.
        view.setStateListAnimator(null);
        view.setElevation(0);
    }

    /** Title or body text, with a drop shadow. */
    static void text(TextView view, boolean title) {
        Context context = view.getContext();
        view.setTypeface(title ? bold(context) : regular(context));
        view.setTextColor(title ? CREAM : DESC);
        // A 2 dp blur offset 1 dp downward.
        view.setShadowLayer(dp(context, 2), 0, dp(context, 1), 0xC0000000);
    }
}
