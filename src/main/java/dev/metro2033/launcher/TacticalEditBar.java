/*
 * Builds a floating edit toolbar in code: a horizontal panel of chips inside a FitRow, plus a hint
 * line along the bottom edge. Each chip forwards to TacticalControls. update() reads the selection
 * state back from it to refresh the readouts, the enabled states and the hint, so the bar shows
 * only what update last pulled. Touches on the panel or its grip translate the FitRow.
 * toggleBarPlace swaps the bar between a top margin and the bottom edge and clears that
 * translation. FitRow scales the panel down on narrow screens rather than letting it overflow.
 */
package dev.metro2033.launcher;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Build-mode control surface — a floating bar of edit controls that can be
 * dragged by its grip or moved between the top and the bottom of the screen,
 * with a hint line along the bottom edge.
 */
final class TacticalEditBar extends FrameLayout {
    /**
     * Palette shared by the panel, chips and dividers. INK is the text colour on the primary chip,
     * whose fill is ACCENT.
     */
    private static final int ACCENT = 0xFFF2B55C;
    private static final int PANEL = 0xF2101113;
    private static final int INK = 0xFF2A1A06;
    private static final int TEXT = 0xFFE9DFC6;
    private static final int DIM = 0xFFA9A391;

    /**
     * All actions and readouts go through tc. The bar itself keeps only its placement and drag
     * state.
     */
    private final TacticalControls tc;
    private final LinearLayout panel;
    /**
     * Kept as fields because update() rewrites their text or enabled state. Chips that never
     * change are locals in the constructor.
     */
    private final TextView size, opacity, snapChip, label, copy, hide, wheel, undo, place, hint;
    private final android.view.View sizeMinus, sizePlus;
    /** Top placement: 17% of the screen height from the top. */
    private int topMargin;
    /** True while the bar sits at the bottom edge. */
    private boolean bottomPlaced;
    /** Finger offset from the bar's translation at the start of a drag. */
    private float grabX, grabY;
    private FitRow fitRow;   // the control row, shrunk to fit its width

    /**
     * Views are added in the order they appear, left to right. The panel is then wrapped in a
     * FitRow, and the hint is added last so it draws above the row.
     */
    TacticalEditBar(Context ctx, TacticalControls tc) {
        super(ctx);
        this.tc = tc;
        panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(6), dp(5), dp(6), dp(5));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(PANEL);
        bg.setStroke(dp(1), 0x66F2B55C);
        panel.setBackground(bg);
        panel.setElevation(dp(8));

        // drags the whole bar (panel background and grip)
        android.view.View.OnTouchListener drag = (v, e) -> {
            // Storing the finger's offset from the current translation stops the bar from jumping.
            // With a translation of 50 and a touch at raw x 300, grabX is 250, and a move to 320
            // sets the translation to 70.
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                // Keep the parent from intercepting the drag mid-gesture.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                grabX = e.getRawX() - fitRow.getTranslationX();
                grabY = e.getRawY() - fitRow.getTranslationY();
            } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
                // Moves the FitRow rather than the panel, so the scaled row and its padding travel
                // together.
                fitRow.setTranslationX(e.getRawX() - grabX);
                fitRow.setTranslationY(e.getRawY() - grabY);
            }
            // Consuming every event keeps the MOVE stream coming to this listener. It also means
            // taps on the panel background or the grip go nowhere else.
            return true;
        };
        panel.setOnTouchListener(drag);
        TextView grip = chip("✥", false);
        grip.setTextSize(16f);
        grip.setTextColor(DIM);
        grip.setOnTouchListener(drag);
        panel.addView(grip);

        // ＋ КНОПКИ — opens TacticalControls' button chooser.
        TextView add = chip("＋ КНОПКИ", false);
        add.setTextColor(ACCENT);
        add.setOnClickListener(v -> tc.chooseButtons());
        panel.addView(add);

        panel.addView(divider());

        sizeMinus = square("−");
        // The minus and plus factors are reciprocals, so one step down and one step up apply
        // opposite scalings.
        sizeMinus.setOnClickListener(v -> tc.resizeSelected(1f / 1.1f));
        panel.addView(sizeMinus);
        size = new TextView(ctx);
        size.setTypeface(MetroStyle.bold(ctx));
        size.setTextSize(13f);
        size.setTextColor(ACCENT);
        size.setGravity(Gravity.CENTER);
        // The fixed 46dp width keeps the row from changing width as the percentage text changes.
        panel.addView(size, new LinearLayout.LayoutParams(dp(46), dp(36)));
        sizePlus = square("+");
        sizePlus.setOnClickListener(v -> tc.resizeSelected(1.1f));
        panel.addView(sizePlus);

        panel.addView(divider());

        opacity = chip("◐ 100%", false);
        opacity.setTypeface(MetroStyle.bold(ctx));
        opacity.setOnClickListener(v -> tc.cycleSelectedOpacity());
        panel.addView(opacity);

        panel.addView(divider());

        label = chip("ПОДПИСЬ", false);
        label.setOnClickListener(v -> tc.toggleSelectedLabel());
        panel.addView(label);
        copy = chip("КОПИЯ", false);
        copy.setOnClickListener(v -> tc.copySelected());
        panel.addView(copy);
        hide = chip("СКРЫТЬ", false);
        hide.setOnClickListener(v -> tc.hideSelected());
        panel.addView(hide);
        wheel = chip("ЧТО ВНУТРИ", false);
        wheel.setOnClickListener(v -> tc.chooseSelectedContents());
        panel.addView(wheel);

        panel.addView(divider());

        snapChip = chip("ПРИЛИПАНИЕ", false);
        // Calls update() straight away so the check mark and the snap part of the hint follow the
        // new state.
        snapChip.setOnClickListener(v -> { tc.toggleSnap(); update(); });
        panel.addView(snapChip);
        // Moves the bar between the top and the bottom of the screen.
        place = chip("ПАНЕЛЬ ▼", false);
        place.setOnClickListener(v -> toggleBarPlace());
        panel.addView(place);

        panel.addView(divider());

        undo = chip("↶", false);
        undo.setTextSize(17f);
        undo.setOnClickListener(v -> tc.undoEdit());
        panel.addView(undo);

        TextView reset = chip("СБРОС", false);
        reset.setTextColor(DIM);
        reset.setOnClickListener(v -> tc.resetLayout());
        panel.addView(reset);
        // Settings shortcut, only when the panel can be opened from here.
        if (tc.canOpenPanel()) {
            TextView set = chip("НАСТРОЙКИ", false);
            set.setOnClickListener(v -> tc.openPanel());
            panel.addView(set);
        }
        TextView cancel = chip("ОТМЕНА", false);
        cancel.setTextColor(DIM);
        // endEdit(false) is cancel and endEdit(true) is done. The bar leaves the meaning of each
        // to tc.
        cancel.setOnClickListener(v -> tc.endEdit(false));
        panel.addView(cancel);
        TextView done = chip("ГОТОВО", true);
        done.setOnClickListener(v -> tc.endEdit(true));
        panel.addView(done);

        // The drag listener reads fitRow when a touch arrives, which is after this assignment.
        fitRow = new FitRow(ctx);
        // clipToPadding=false keeps the panel's shadow inside the inset.
        fitRow.setClipToPadding(false);
        // The extra bottom padding gives the panel's elevation shadow room under the row.
        fitRow.setPadding(dp(10), dp(10), dp(10), dp(14));
        fitRow.addView(panel);
        LayoutParams lp = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Computed once from the display height and stored, so toggleBarPlace can restore this top
        // margin later.
        lp.topMargin = topMargin =
            Math.round(ctx.getResources().getDisplayMetrics().heightPixels * 0.17f);
        addView(fitRow, lp);

        // Hint line anchored at the bottom centre.
        hint = new TextView(ctx);
        hint.setTypeface(MetroStyle.bold(ctx));
        hint.setTextSize(10.5f);
        hint.setLetterSpacing(0.08f);
        hint.setTextColor(0xFFC9C2AE);
        hint.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable hb = new GradientDrawable();
        hb.setCornerRadius(dp(8));
        hb.setColor(0xD20E0E0C);
        hb.setStroke(dp(1), 0x24ECE7DA);
        hint.setBackground(hb);
        // When the bar sits at the bottom, toggleBarPlace gives it a 44dp margin, which leaves
        // this hint below it.
        LayoutParams hl = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hl.bottomMargin = dp(10);
        addView(hint, hl);
        // Fills the readouts and enabled states before the bar is first shown.
        update();
    }

    /** Moves the bar between the top margin and the bottom edge, resetting
     *  any drag offset. */
    private void toggleBarPlace() {
        // Clears any drag translation so the bar lands exactly at the chosen edge. setLayoutParams
        // then makes the parent lay it out again.
        bottomPlaced = !bottomPlaced;
        LayoutParams lp = (LayoutParams) fitRow.getLayoutParams();
        lp.gravity = (bottomPlaced ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
        lp.topMargin = bottomPlaced ? 0 : topMargin;
        lp.bottomMargin = bottomPlaced ? dp(44) : 0;
        fitRow.setTranslationX(0f);
        fitRow.setTranslationY(0f);
        fitRow.setLayoutParams(lp);
        place.setText(bottomPlaced ? "ПАНЕЛЬ ▲" : "ПАНЕЛЬ ▼");
    }

    /** Refresh readout + enabled states from the current selection. */
    void update() {
        // A null sel means nothing is selected. The size readout then shows a dash and both size
        // buttons are disabled.
        String sel = tc.selectedInfo();
        boolean has = sel != null;
        size.setText(has ? tc.selectedSizePct() + "%" : "—");
        enable(sizeMinus, has);
        enable(sizePlus, has);
        // canTuneSelected gates both the opacity chip and the label toggle.
        boolean canOp = tc.canTuneSelected();
        opacity.setText("◐ " + (canOp ? tc.selectedOpacity() + "%" : "—"));
        enable(opacity, canOp);
        label.setText(tc.selectedLabel() ? "ПОДПИСЬ ✓" : "ПОДПИСЬ");
        enable(label, canOp);
        enable(copy, tc.canCopySelected());
        hide.setText(tc.selectedIsCopy() ? "УДАЛИТЬ" : "СКРЫТЬ");
        enable(hide, tc.canHideSelected());
        // The contents chip is removed with GONE rather than dimmed. That changes the row's width,
        // and FitRow recomputes its scale.
        wheel.setVisibility(tc.selectedHasContents() ? VISIBLE : GONE);
        enable(undo, tc.canUndo());
        snapChip.setText(tc.snapEnabled() ? "ПРИЛИПАНИЕ ✓" : "ПРИЛИПАНИЕ");
        hint.setText(has
            ? "ТАЩИТЕ · ДВА ПАЛЬЦА — РАЗМЕР"
                + (tc.snapEnabled() ? " · ПРИЛИПАЕТ К КРАЯМ И СОСЕДЯМ" : "")
            : "КОСНИТЕСЬ КНОПКИ ИЛИ ДЖОЙСТИКА, ЧТОБЫ ВЫБРАТЬ · СТРОКУ ДВИГАЙТЕ ЗА ✥ ИЛИ ПЕРЕНЕСИТЕ ВНИЗ");
    }

    /**
     * A disabled view is also dimmed to 38% alpha, so its state is visible as well as stopping
     * clicks.
     */
    private static void enable(android.view.View v, boolean on) {
        v.setEnabled(on);
        v.setAlpha(on ? 1f : 0.38f);
    }

    /** A touch-sized label chip. */
    private TextView chip(String text, boolean primary) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTypeface(MetroStyle.bold(getContext()));
        b.setTextSize(14f);
        b.setLetterSpacing(0.06f);
        b.setTextColor(primary ? INK : TEXT);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setPadding(dp(primary ? 14 : 8), 0, dp(primary ? 14 : 8), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(6));
        bg.setColor(primary ? ACCENT : 0x00000000);
        b.setBackground(bg);
        b.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
        lp.setMargins(dp(2), 0, dp(2), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /** A square icon button (size −/+). */
    private TextView square(String text) {
        // Reuses chip, then replaces its background with an outline and fixes it at 36 by 36dp.
        // The 2dp bottom padding lifts the glyph slightly.
        TextView b = chip(text, false);
        b.setTextSize(19f);
        b.setPadding(0, 0, 0, dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(6));
        bg.setStroke(dp(1), 0x38ECE7DA);
        b.setBackground(bg);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
        return b;
    }

    /**
     * A 1dp by 24dp vertical line with 3dp margins that separates the groups of controls.
     */
    private android.view.View divider() {
        android.view.View v = new android.view.View(getContext());
        v.setBackgroundColor(0x29ECE7DA);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), dp(24));
        lp.setMargins(dp(3), 0, dp(3), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Converts density-independent pixels to whole pixels for the current display.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /** The control row, scaled down to fit the available width instead of scrolled. */
    private static final class FitRow extends FrameLayout {
        /**
         * Holds exactly one child, the panel. Both onMeasure and onLayout read it with
         * getChildAt(0).
         */
        FitRow(Context ctx) { super(ctx); }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Measures the row with no limits to get its natural width before deciding the scale.
            android.view.View row = getChildAt(0);
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int pw = getPaddingLeft() + getPaddingRight(), ph = getPaddingTop() + getPaddingBottom();
            int avail = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(wSpec) - pw;
            // Example: a natural width of 1200px and 900px available after padding gives f = 0.75.
            // A row that already fits keeps f = 1, and the max with 1 avoids dividing by zero.
            float f = Math.min(1f, (float) avail / Math.max(1, row.getMeasuredWidth()));
            // With the pivot at the top-left, the row shrinks toward the padding corner instead of
            // its centre.
            row.setPivotX(0f);
            row.setPivotY(0f);
            row.setScaleX(f);
            row.setScaleY(f);
            // Reports the scaled size plus padding, so the parent sizes and centres the FitRow by
            // the shrunken row.
            setMeasuredDimension(Math.round(row.getMeasuredWidth() * f) + pw,
                Math.round(row.getMeasuredHeight() * f) + ph);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Lays the row out at its natural size. The scale is applied when drawing, and the
            // view system maps touches through it as well.
            android.view.View row = getChildAt(0);
            row.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + row.getMeasuredWidth(),
                getPaddingTop() + row.getMeasuredHeight());
        }
    }
}
