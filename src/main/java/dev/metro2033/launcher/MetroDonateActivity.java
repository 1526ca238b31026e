/*
 * Builds a full-screen donation screen with two sides: a board image showing the top three
 * supporters above a scrolling list of recent ones, and a form for choosing an amount, a name and
 * an optional message. On creation it fetches the board JSON on a background thread and applies it
 * on the main thread. Pressing the button checks the amount against the server's limits and posts
 * the donation. It then stores the returned id in `pending` and opens MetroPayActivity with the
 * returned url. While `pending` is set, every resume polls its status every three seconds; on
 * success it shows a thanks card and reloads the board. The `checks` counter, bumped on pause,
 * ends stale polls, and `pending` survives recreation through the saved instance state.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetroDonateActivity extends Activity {
    private static final int AMBER = 0xFFF2B55C;
    private static final int AMBER_DEEP = 0xFFB86E1C;
    private static final int AMBER_INK = 0xFF2A1A06;
    /**
     * Opened by openChannel, and shown as plain toast text when no app accepts the view intent.
     */
    static final String CHANNEL_URL = "https://t.me/example_channel";
    private static final int CREAM = 0xFFE9DFC6;
    private static final int DESC = 0xFFB9B29C;
    private static final int LINE = 0x33E9DFC6;
    private static final int MUTED = 0xFF8A8270;
    private static final int PANEL = 0xEE0F1012;
    private static final int RED = 0xFFB3261E;
    /**
     * Chip colors for the thanks card; showThanks clamps the server's tier index into 0..4, so any
     * index picks one of these five.
     */
    static final int[] TIER = {0xFF9AA7AE, 0xFFD08A4E, 0xFFC9D3DA, 0xFFE0503A, 0xFFF2B233};

    /**
     * Preset amounts in rubles. buildAmounts lays them out three per row, so these six values make
     * two rows; `amount` starts at 500 so that cell is highlighted first.
     */
    private static final int[] AMOUNTS = {100, 200, 500, 1000, 2000, 5000};
    private static final String[] AMOUNT_NOTE = {"на чай мастеру", "пачка патронов", "фильтр на смену",
            "Защитник станции", "Почётный житель", "Герой метро"};

    /**
     * Main-looper handler for delayed poll retries and the toast hide timer; worker threads reach
     * views only through runOnUiThread or this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Bumped on pause; a status poll started under another value stops. Main thread only. */
    private int checks;
    private float dp;
    private SharedPreferences prefs;
    private Typeface bold;
    private Typeface regular;

    private FrameLayout root;
    private FrameLayout sheet;
    private TextView toast;
    private BoardView board;
    private TextView donorsLine;
    private LinearLayout recentList;

    private LinearLayout amountsGrid;
    private EditText custom;
    private EditText nick;
    private EditText message;
    private TextView goButton;

    /**
     * Selected preset in rubles, or -1 while the custom field has focus; chosen() parses the
     * custom field whenever this is not positive.
     */
    private int amount = 500;
    /**
     * Bounds for donate(); these defaults hold until showBoard replaces them with the server's
     * "min" and "max", falling back to the same numbers when a key is absent.
     */
    private int min = 50, max = 50000;
    /**
     * Payment id from the last successful create request; non-null makes onResume poll its status.
     * It is written on the donate worker thread and read and cleared on the main thread.
     */
    private String pending;

    static Intent intent(Context c) { return new Intent(c, MetroDonateActivity.class); }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Fullscreen flag plus, from API 30, cutout mode ALWAYS so the layout can extend into a
        // display cutout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowManager.LayoutParams a = getWindow().getAttributes();
            a.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(a);
        }
        // Density factor used by px() for every size in this screen.
        dp = getResources().getDisplayMetrics().density;
        bold = MetroStyle.bold(this);
        regular = MetroStyle.regular(this);
        prefs = getSharedPreferences("metro_donate", MODE_PRIVATE);
        // Restores the unfinished payment id so polling resumes if the system recreated this
        // activity while the payment screen was on top.
        if (state != null) pending = state.getString("pending");

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF070707);

        // Background art at 70% alpha under a three-stop vertical scrim that darkens the top and
        // bottom more than the middle.
        ImageView atmos = image("dn_bg", ImageView.ScaleType.CENTER_CROP);
        atmos.setAlpha(0.7f);
        root.addView(atmos, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xC0060606, 0x60060606, 0xD0060606}));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(px(18), px(10), px(18), px(12));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        page.addView(buildTop(), new LinearLayout.LayoutParams(-1, px(54)));

        LinearLayout body = new LinearLayout(this);
        // Weight 1 with zero height makes the body fill everything below the 54dp top bar. Inside
        // it the left column gets 1.08 of 2.08 weight, about 52% of the width left after the 14dp
        // gap.
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(buildLeft(), new LinearLayout.LayoutParams(0, -1, 1.08f));
        View gap = new View(this);
        body.addView(gap, new LinearLayout.LayoutParams(px(14), 1));
        body.addView(buildForm(), new LinearLayout.LayoutParams(0, -1, 1f));

        // Single reusable message bubble driven by say(); it starts fully transparent.
        toast = text("", 15, true, CREAM);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(px(18), px(10), px(18), px(10));
        toast.setBackground(round(0xF0121315, 22, 0x88F2B55C));
        toast.setAlpha(0f);
        toast.setMaxWidth(px(560));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tp.bottomMargin = px(16);
        root.addView(toast, tp);

        // Dim overlay for the thanks card. A tap on the dim area closes it, while the card itself
        // is clickable so taps on it are consumed and do not reach this listener.
        sheet = new FrameLayout(this);
        sheet.setVisibility(View.GONE);
        sheet.setBackgroundColor(0xC8000000);
        sheet.setOnClickListener(v -> closeSheet());
        root.addView(sheet, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        // Started only after the views exist, because the results are posted back to donorsLine,
        // board and recentList.
        loadBoard();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keeps the unfinished payment id across recreation; onCreate reads it back.
        out.putString("pending", pending);
    }

    @Override
    protected void onResume() {
        super.onResume();
        immersive();
        // Restarts polling from attempt 0. onPause already bumped `checks`, so any chain from
        // before the pause stops at its next step.
        if (pending != null) checkPaid(pending, 0);
    }

    @Override
    protected void onPause() {
        // Ends the running status poll; the next resume starts a new one.
        checks++;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the immersive flags when focus returns, since the system can show the bars
        // while the window is unfocused.
        if (hasFocus) immersive();
    }

    @Override
    public void onBackPressed() {
        // Back closes the thanks sheet first and leaves the screen only when no sheet is showing.
        if (sheet.getVisibility() == View.VISIBLE) closeSheet();
        else super.onBackPressed();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Converts dp to whole pixels; for example, at density 2.75 px(18) is round(49.5) = 50.
     */
    private int px(float v) { return Math.round(dp * v); }

    private View buildTop() {
        FrameLayout top = new FrameLayout(this);
        TextView back = text("‹  НАЗАД", 16, true, CREAM);
        back.setGravity(Gravity.CENTER);
        back.setPadding(px(16), 0, px(16), 0);
        back.setBackground(plate(10));
        pressable(back);
        back.setOnClickListener(v -> finish());
        top.addView(back, new FrameLayout.LayoutParams(-2, px(42), Gravity.START | Gravity.CENTER_VERTICAL));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView t = text("ПОДДЕРЖАТЬ ПРОЕКТ", 28, true, CREAM);
        t.setLetterSpacing(0.08f);
        titles.addView(t);
        TextView s = text("Порт Metro 2033 делается на энтузиазме — каждый донат идёт на развитие игры", 12.5f, false, DESC);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(s);
        top.addView(titles, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        return top;
    }

    private GradientDrawable plate(float radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xF02A2B2D, 0xF0141516});
        g.setCornerRadius(px(radius));
        // Math.max keeps the border at least one pixel on low-density screens where px() would
        // round it to 0.
        g.setStroke(Math.max(1, px(1.5f)), 0xFFB98A45);
        return g;
    }

    private View buildLeft() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        board = new BoardView(this);
        // The board takes 1.75 of 2.75 weight, about 64% of the column height, and the supporter
        // list takes the rest minus its 6dp top margin.
        col.addView(board, new LinearLayout.LayoutParams(-1, 0, 1.75f));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(14), px(8), px(14), px(8));
        GradientDrawable wood = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xF02A1A12, 0xF01A100B});
        wood.setCornerRadius(px(10));
        wood.setStroke(Math.max(1, px(1.5f)), 0xFF8A6324);
        list.setBackground(wood);
        TextView head = text("ПОСЛЕДНИЕ СТОРОННИКИ", 13, true, AMBER);
        head.setLetterSpacing(0.12f);
        head.setGravity(Gravity.CENTER);
        list.addView(head);
        donorsLine = text("Загружаю доску почёта…", 12, false, DESC);
        donorsLine.setGravity(Gravity.CENTER);
        donorsLine.setPadding(0, px(2), 0, px(4));
        list.addView(donorsLine);
        ScrollView sc = new ScrollView(this);
        sc.setVerticalScrollBarEnabled(false);
        sc.setFadingEdgeLength(px(14));
        sc.setVerticalFadingEdgeEnabled(true);
        recentList = new LinearLayout(this);
        recentList.setOrientation(LinearLayout.VERTICAL);
        sc.addView(recentList);
        list.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        lp.topMargin = px(6);
        col.addView(list, lp);
        return col;
    }

    private View buildForm() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(16), px(4), px(16), px(12));
        panel.setBackground(round(PANEL, 16, 0x66F2B55C));

        ScrollView sc = new ScrollView(this);
        sc.setVerticalScrollBarEnabled(false);
        sc.setFadingEdgeLength(px(16));
        sc.setVerticalFadingEdgeEnabled(true);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(0, 0, 0, px(6));
        sc.addView(form);
        panel.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        form.addView(label("ВЫБЕРИТЕ СУММУ ПОДДЕРЖКИ"));
        amountsGrid = new LinearLayout(this);
        amountsGrid.setOrientation(LinearLayout.VERTICAL);
        form.addView(amountsGrid);
        // The cells' click handlers use `custom`, which is assigned just below; this works because
        // the handlers run only on a tap, after buildForm has finished.
        buildAmounts();

        custom = field("Своя сумма, ₽", InputType.TYPE_CLASS_NUMBER, 1);
        // Focusing the custom field deselects the preset amounts
        custom.setOnFocusChangeListener((v, has) -> {
            // Setting -1 makes chosen() read the field, and the rebuild leaves every preset
            // unhighlighted because no AMOUNTS value equals -1.
            if (has) { amount = -1; buildAmounts(); updateGo(); }
        });
        custom.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Updates the label only while the field has focus; a preset tap clears this text
            // itself and then calls updateGo on its own.
            public void afterTextChanged(Editable s) { if (custom.hasFocus()) updateGo(); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, px(44));
        cp.topMargin = px(8);
        form.addView(custom, cp);

        form.addView(label("ВАШЕ ИМЯ НА ДОСКЕ"));
        nick = field("Ваше имя или ник — 2–24 знака", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 1);
        nick.setText(prefs.getString("nick", ""));
        // Caps input at 24 characters; donate() checks the lower bound of 2 after trimming.
        nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        form.addView(nick, new LinearLayout.LayoutParams(-1, px(44)));

        form.addView(label("ПОЖЕЛАНИЕ РАЗРАБОТЧИКУ — НЕОБЯЗАТЕЛЬНО"));
        message = field("Что передать разработчику?", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 3);
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(240)});
        message.setGravity(Gravity.TOP | Gravity.START);
        message.setPadding(px(14), px(10), px(14), px(10));
        form.addView(message, new LinearLayout.LayoutParams(-1, px(64)));

        // The label stays empty until the updateGo call at the end of buildForm, because updateGo
        // needs goButton to be assigned.
        goButton = text("", 18, true, AMBER_INK);
        goButton.setGravity(Gravity.CENTER);
        goButton.setLetterSpacing(0.08f);
        goButton.setShadowLayer(0, 0, 0, 0);
        goButton.setBackground(amberButton(10));
        pressable(goButton);
        goButton.setOnClickListener(v -> donate());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, px(50));
        gp.topMargin = px(8);
        // Added to the panel rather than the scrolling form, so the button stays visible while the
        // form scrolls.
        panel.addView(goButton, gp);

        TextView note = text("Добровольное пожертвование, без покупки. Оплата через ЮКассу: карта, СберПэй, Т-Пэй, ЮМани.", 11, false, MUTED);
        note.setPadding(0, px(6), 0, 0);
        note.setGravity(Gravity.CENTER);
        panel.addView(note);
        updateGo();
        return panel;
    }

    private void buildAmounts() {
        // The whole grid is rebuilt on every selection change instead of restyling cells, so
        // highlight state always comes straight from `amount`.
        amountsGrid.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < AMOUNTS.length; i++) {
            // Three amount cells per row
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, px(74));
                rp.topMargin = px(8);
                amountsGrid.addView(row, rp);
            }
            int value = AMOUNTS[i];
            final int idx = i;
            // Only the cell whose value equals `amount` is drawn highlighted, with a brighter
            // fill, a thicker border, lighter text and elevation.
            boolean on = value == amount;
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    on ? new int[]{0xFF4A3414, 0xFF22180C} : new int[]{0xFF232426, 0xFF141516});
            bg.setCornerRadius(px(10));
            bg.setStroke(px(on ? 2.5f : 1.2f), on ? 0xFFFFC560 : 0x55B98A45);
            cell.setBackground(bg);
            if (on) cell.setElevation(px(6));
            ImageView tok = image("dn_tok", ImageView.ScaleType.FIT_CENTER);
            cell.addView(tok, new LinearLayout.LayoutParams(px(36), px(34)));
            TextView v = text(group(value) + " ₽", 16, true, on ? 0xFFFFE2A8 : CREAM);
            v.setPadding(0, px(2), 0, 0);
            v.setGravity(Gravity.CENTER);
            cell.addView(v, new LinearLayout.LayoutParams(-2, -2));
            pressable(cell);
            cell.setOnClickListener(vv -> {
                // Sets the preset before clearing the custom text and focus. That way chosen()
                // already returns the preset by the time the watcher or updateGo runs.
                amount = AMOUNTS[idx];
                custom.setText("");
                custom.clearFocus();
                hideKeyboard(custom);
                buildAmounts();
                updateGo();
                vv.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            // A left margin only on the second and third cells of a row puts the 8dp gaps between
            // cells, not at the row edge.
            if (i % 3 > 0) lp.leftMargin = px(8);
            // `row` is never null here, because index 0 always creates the first row.
            row.addView(cell, lp);
        }
    }

    private int chosen() {
        if (amount > 0) return amount;
        // Returns 0 when the text is empty, not numeric, or beyond int range. For example, "750"
        // gives 750, but "1 500" fails to parse because of the inner space and gives 0.
        try { return Integer.parseInt(custom.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    private void updateGo() {
        int a = chosen();
        // For example, a = 1500 gives the label text plus " · 1 500 ₽"; a = 0 shows the bare
        // label.
        goButton.setText(a > 0 ? "ПОДДЕРЖАТЬ · " + group(a) + " ₽" : "ПОДДЕРЖАТЬ");
    }

    private void loadBoard() {
        // Runs the request off the main thread, which Android forbids for network calls, and posts
        // the result back with runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject b = get("donate");
                runOnUiThread(() -> showBoard(b));
            } catch (Exception e) {
                // Any failure, including a non-JSON reply, leaves the board empty and shows a
                // no-connection line instead.
                runOnUiThread(() -> donorsLine.setText("Нет связи с сайтом — доска почёта появится позже"));
            }
        }, "MetroDonateBoard").start();
    }

    private void showBoard(JSONObject b) {
        JSONObject stats = b.optJSONObject("stats");
        min = b.optInt("min", 50);
        max = b.optInt("max", 50000);
        // A missing "stats" counts as 0 donors. plural() picks the noun form: 1 and 21 take the
        // first form, 3 takes the second, 12 and 25 take the third.
        int donors = stats != null ? stats.optInt("donors") : 0;
        donorsLine.setText(donors == 0 ? "Пока пусто — станьте первым на доске почёта"
                : "Проект поддержали: " + donors + " " + plural(donors, "человек", "человека", "человек"));
        // onDraw reads entries 0 to 2 of this array, and a missing or null "top" becomes an empty
        // array so every frame shows its placeholder.
        board.top = b.optJSONArray("top") != null ? b.optJSONArray("top") : new JSONArray();
        board.invalidate();
        recentList.removeAllViews();
        JSONArray recent = b.optJSONArray("recent");
        // With no "recent" array the list simply stays empty; non-object entries are skipped.
        for (int i = 0; recent != null && i < recent.length(); i++) {
            JSONObject r = recent.optJSONObject(i);
            if (r == null) continue;
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, px(4), 0, px(4));
            line.addView(image("dn_tok", ImageView.ScaleType.FIT_CENTER), new LinearLayout.LayoutParams(px(20), px(20)));
            TextView n = text(r.optString("nick") + " · " + group(r.optInt("rub")) + " ₽", 14, true, CREAM);
            n.setPadding(px(8), 0, px(10), 0);
            line.addView(n);
            String msg = r.optString("message", "");
            // Both an empty message and the literal text "null" are shown as a blank line.
            TextView m = text(msg.isEmpty() || msg.equals("null") ? "" : msg, 13, false, DESC);
            m.setSingleLine(true);
            m.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(m, new LinearLayout.LayoutParams(0, -2, 1));
            recentList.addView(line);
            View rule = new View(this);
            rule.setBackgroundColor(0x22E9DFC6);
            recentList.addView(rule, new LinearLayout.LayoutParams(-1, 1));
        }
    }

    private void donate() {
        int a = chosen();
        String name = nick.getText().toString().trim();
        String wish = message.getText().toString().trim();
        // An unparsable custom amount gives 0 and fails here whenever min is positive. For
        // example, 30 with the defaults is rejected, and the message quotes 50 to 50 000.
        if (a < min || a > max) {
            say("Сумма — от " + min + " до " + group(max) + " ₽");
            return;
        }
        if (name.length() < 2) {
            say("Представьтесь — имя появится на доске почёта");
            nick.requestFocus();
            return;
        }
        // The name is saved before the request, so it prefills the next visit even if the request
        // fails.
        prefs.edit().putString("nick", name).apply();
        hideKeyboard(nick);
        // Disabled so repeated taps cannot start more create requests while one is in flight;
        // every outcome below re-enables it.
        goButton.setEnabled(false);
        say("Создаю платёж…");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("rub", a).put("nick", name).put("message", wish);
                JSONObject r = post("donate", body);
                // call() adds "error" to any HTTP 400+ reply that lacks one, so this branch covers
                // both server rejections and HTTP failures.
                if (r.has("error")) {
                    runOnUiThread(() -> {
                        goButton.setEnabled(true);
                        say(r.optString("error"));
                    });
                    return;
                }
                // Stored before the payment screen opens, so the status poll starts when this
                // activity resumes on return.
                pending = r.optString("id");
                String url = r.optString("url");
                String title = r.optString("title", "Поддержать проект");
                runOnUiThread(() -> {
                    goButton.setEnabled(true);
                    // Hands the returned payment url and title to MetroPayActivity as "url" and
                    // "title" extras.
                    startActivity(new Intent(this, MetroPayActivity.class)
                            .putExtra("url", url).putExtra("title", title));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    goButton.setEnabled(true);
                    say("Нет связи с сайтом — проверьте интернет");
                });
            }
        }, "MetroDonate").start();
    }

    // Polls the payment status every 3 seconds, up to 20 retries, until the screen pauses
    private void checkPaid(String id, int attempt) {
        // Snapshot of the pause counter; each step of this chain compares it with `checks` on the
        // main thread and stops if a pause happened since.
        final int chain = checks;
        new Thread(() -> {
            try {
                JSONObject s = get("donate?v=status&d=" + id);
                String st = s.optString("status");
                runOnUiThread(() -> {
                    // A result that arrives after a pause is dropped, because the resume has
                    // already started a newer chain.
                    if (chain != checks) return;
                    if ("succeeded".equals(st)) {
                        pending = null;
                        showThanks(s);
                        loadBoard();
                    } else if ("canceled".equals(st)) {
                        pending = null;
                        say("Оплата отменена — донат не прошёл");
                    } else if (attempt < 20) {
                        // With attempt counting from 0, a still-pending payment is queried at most
                        // 21 times, about a minute of 3-second waits plus request time.
                        ui.postDelayed(() -> checkPaid(id, attempt + 1), 3000);
                    } else {
                        // `pending` stays set after the last attempt, so the next resume polls the
                        // same id again from attempt 0.
                        say("Оплата ещё не подтвердилась — имя появится на доске, как только она пройдёт");
                    }
                });
            } catch (Exception e) {
                // A failed request retries on the same schedule, but the pause check runs in the
                // posted runnable on the main thread before the next request starts.
                if (attempt < 20) ui.postDelayed(() -> { if (chain == checks) checkPaid(id, attempt + 1); }, 3000);
            }
        }, "MetroDonateStatus").start();
    }

    private void showThanks(JSONObject s) {
        sheet.removeAllViews();
        // The card is 82% of the screen capped at 760dp wide and 330dp tall. For example, a
        // 2400px-wide screen at density 3 gives min(2280, 1968) = 1968px.
        int w = Math.min(px(760), Math.round(getResources().getDisplayMetrics().widthPixels * 0.82f));
        int h = Math.min(px(330), Math.round(getResources().getDisplayMetrics().heightPixels * 0.82f));
        FrameLayout card = new FrameLayout(this);
        clip(card, 18);
        card.setClickable(true);
        card.setElevation(px(12));
        card.setBackground(round(0xFF101113, 18, 0x99F2B55C));
        card.addView(image("dn_thanks", ImageView.ScaleType.CENTER_CROP), new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF2080809, 0xC0080809, 0x00080809}));
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(px(26), px(18), px(16), px(18));
        // A missing "tier" object gives index 0 and an empty title.
        int tierIdx = s.optJSONObject("tier") != null ? s.optJSONObject("tier").optInt("idx") : 0;
        String tierTitle = s.optJSONObject("tier") != null ? s.optJSONObject("tier").optString("title") : "";
        TextView chip = text(tierTitle.toUpperCase(new Locale("ru")), 12, true, 0xFF1E1306);
        chip.setShadowLayer(0, 0, 0, 0);
        chip.setLetterSpacing(0.10f);
        chip.setPadding(px(9), px(2), px(9), px(3));
        // Clamping keeps the index inside TIER; for example, 7 becomes 4 and -2 becomes 0.
        chip.setBackground(round(TIER[Math.max(0, Math.min(4, tierIdx))], 5, 0));
        col.addView(chip, new LinearLayout.LayoutParams(-2, -2));
        TextView t = text("СПАСИБО, " + s.optString("nick").toUpperCase(new Locale("ru")) + "!", 30, true, CREAM);
        t.setPadding(0, px(6), 0, 0);
        col.addView(t);
        int place = s.optInt("place");
        TextView d = text("Донат " + group(s.optInt("rub")) + " ₽ получен. "
                + (place > 0 ? "Вы на доске почёта: место " + place + "." : "Ваше имя — на доске почёта."), 15, false, DESC);
        d.setPadding(0, px(4), 0, px(14));
        col.addView(d);
        TextView ok = text("НА ДОСКУ ПОЧЁТА", 16, true, AMBER_INK);
        ok.setGravity(Gravity.CENTER);
        ok.setShadowLayer(0, 0, 0, 0);
        ok.setLetterSpacing(0.08f);
        ok.setBackground(amberButton(9));
        ok.setPadding(px(22), 0, px(22), 0);
        pressable(ok);
        ok.setOnClickListener(v -> closeSheet());
        col.addView(ok, new LinearLayout.LayoutParams(-2, px(44)));
        // The text column spans 62% of the card width on the left. The shade beneath it fades to
        // transparent toward the right, where the image shows through.
        card.addView(col, new FrameLayout.LayoutParams(Math.round(w * 0.62f), -1));

        sheet.addView(card, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        sheet.setVisibility(View.VISIBLE);
        sheet.setAlpha(0f);
        // The overlay fades in over 200ms while the card grows from 94% with a slight overshoot.
        sheet.animate().alpha(1f).setDuration(200).start();
        card.setScaleX(0.94f);
        card.setScaleY(0.94f);
        card.animate().scaleX(1f).scaleY(1f).setDuration(260)
                .setInterpolator(new OvershootInterpolator(1.4f)).start();
        root.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void closeSheet() {
        // Views are removed only after the 150ms fade ends, so the card stays visible while it
        // fades.
        sheet.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            sheet.setVisibility(View.GONE);
            sheet.removeAllViews();
        }).start();
    }

    // Derives the site API root from the shop API base URL
    private String site() {
        // Cuts the shop base at its first "/api/" and appends "/api/" again. For example, a base
        // path of /store/api/v1 keeps /store and yields /store/api/ on the same host; without a
        // match past index 0, a fixed root is used.
        String shop = new MetroShopApi(this).base;
        int at = shop.indexOf("/api/");
        return (at > 0 ? shop.substring(0, at) : "https://site.example") + "/api/";
    }

    private JSONObject get(String path) throws Exception { return call(path, null); }

    private JSONObject post(String path, JSONObject body) throws Exception { return call(path, body); }

    private JSONObject call(String path, JSONObject body) throws Exception {
        // Each request opens a new connection and recomputes the API root through site().
        HttpURLConnection connection = (HttpURLConnection) new URL(site() + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Reads the error stream for HTTP 400+ so a JSON error body can still be parsed; a
            // null stream is treated as an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while (in != null && (n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                String text = bytes.toString("UTF-8");
                // An empty body becomes an empty object, while a non-JSON body throws, and callers
                // handle that as a lost connection.
                JSONObject r = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                // A server error body that already has "error" keeps its own text; otherwise the
                // status code is quoted in a generic message.
                if (code >= 400 && !r.has("error")) r.put("error", "Ошибка сайта (" + code + ")");
                return r;
            } finally {
                if (in != null) in.close();
            }
        } finally {
            // The outer finally disconnects even when writing, reading or parsing throws.
            connection.disconnect();
        }
    }

    static void openChannel(Context c) {
        try {
            // NEW_TASK lets a non-Activity context start the view; if nothing can handle it, the
            // link is shown in a toast instead.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CHANNEL_URL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(c, CHANNEL_URL, Toast.LENGTH_LONG).show();
        }
    }

    private TextView label(String s) {
        TextView t = text(s, 12, true, AMBER);
        t.setLetterSpacing(0.12f);
        t.setPadding(0, px(12), 0, 0);
        return t;
    }

    private EditText field(String hint, int type, int lines) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setTypeface(bold);
        e.setTextSize(16);
        e.setTextColor(CREAM);
        e.setHintTextColor(MUTED);
        e.setBackground(plate(10));
        e.setPadding(px(14), 0, px(14), 0);
        e.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Single-line fields get one line; multi-line fields can grow from `lines` to lines + 1,
        // so the message box holds 3 to 4 lines.
        if (lines <= 1) e.setSingleLine(true);
        else {
            e.setMinLines(lines);
            e.setMaxLines(lines + 1);
        }
        return e;
    }

    private TextView text(String s, float size, boolean isBold, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTypeface(isBold ? bold : regular);
        t.setTextColor(color);
        // Every label gets a soft drop shadow; callers that want flat text, such as the buttons
        // and the tier chip, clear it afterwards.
        t.setShadowLayer(px(2), 0, px(1), 0xA0000000);
        t.setIncludeFontPadding(false);
        return t;
    }

    private ImageView image(String name, ImageView.ScaleType scale) {
        ImageView v = new ImageView(this);
        v.setScaleType(scale);
        // getIdentifier returns 0 when no drawable has this name, and the image view is then left
        // empty.
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        if (id != 0) v.setImageResource(id);
        return v;
    }

    private GradientDrawable round(int color, float radius, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(radius));
        // A stroke color of 0 means no border, which is how the tier chip is drawn.
        if (stroke != 0) g.setStroke(Math.max(1, px(1)), stroke);
        return g;
    }

    private GradientDrawable amberButton(float radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF6C46E, AMBER, AMBER_DEEP});
        g.setCornerRadius(px(radius));
        g.setStroke(Math.max(1, px(1)), 0xFFFFD993);
        return g;
    }

    private GradientDrawable glowCell() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF6C46E, AMBER, AMBER_DEEP});
        g.setCornerRadius(px(11));
        g.setStroke(Math.max(1, px(2)), 0xFFFFE2A8);
        return g;
    }

    private void clip(View v, float radius) {
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline o) {
                // Recomputed from the current view size, so the rounded clip follows the card's
                // final laid-out dimensions.
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), px(radius));
            }
        });
        // Clipping to the outline makes the full-bleed image follow the card's rounded corners.
        v.setClipToOutline(true);
    }

    // Scales the view down slightly while pressed
    private void pressable(View v) {
        v.setClickable(true);
        v.setOnTouchListener((view, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) view.animate().scaleX(0.965f).scaleY(0.965f).setDuration(90).start();
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // the scale animation starts.
            return false;
        });
    }

    private void hideKeyboard(View v) {
        InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (m != null) m.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Held as a single runnable so say() can cancel a hide that is still waiting.
     */
    private final Runnable hideToast = () -> toast.animate().alpha(0f).setDuration(260).start();

    private void say(String s) {
        toast.setText(s);
        // Cancels a fade-out that is running, so a new message appears at full alpha.
        toast.animate().cancel();
        toast.animate().alpha(1f).setDuration(140).start();
        ui.removeCallbacks(hideToast);
        // Each call restarts the 3.4-second timer. For example, two messages 1 second apart keep
        // the second visible for 3.4 seconds after it appears.
        ui.postDelayed(hideToast, 3400);
    }

    // Russian plural form selection
    private static String plural(int n, String one, String few, String many) {
        // Uses the last two digits so 11 to 14 always take the third form. For example, 111 gives
        // m = 11 (third form), 101 gives d = 1 (first), and 104 gives d = 4 (second).
        int m = Math.abs(n) % 100, d = m % 10;
        if (m >= 11 && m <= 14) return many;
        if (d == 1) return one;
        if (d >= 2 && d <= 4) return few;
        return many;
    }

    // Groups digits by three, separated by spaces
    private static String group(int n) {
        // Inserts a space wherever the count of digits left is a multiple of three. For example,
        // 12345 becomes "12 345" and 500 stays "500"; the value's absolute value is formatted.
        String s = String.valueOf(Math.abs(n));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /**
     * Draws the board bitmap fitted inside the view and overlays the top three supporters on fixed
     * spots scaled to the bitmap.
     */
    private final class BoardView extends View {
        private final Bitmap bmp;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF dst = new RectF();
        // Portrait frames {centerX, centerY, radius} and name plates {left, top, right, bottom}, as fractions of the board image
        private final float[][] frame = {{0.230f, 0.585f, 0.085f}, {0.497f, 0.520f, 0.105f}, {0.770f, 0.585f, 0.085f}};
        private final float[][] plate = {{0.150f, 0.800f, 0.312f, 0.866f}, {0.398f, 0.787f, 0.600f, 0.866f}, {0.688f, 0.800f, 0.850f, 0.866f}};
        // Left to right frames show places 2, 1, 3
        private final int[] order = {1, 0, 2};
        /**
         * Replaced by showBoard with the server's "top" array; index 0 is first place.
         */
        JSONArray top = new JSONArray();

        BoardView(Context c) {
            super(c);
            int id = getResources().getIdentifier("dn_board", "drawable", getPackageName());
            // Decoded once in the constructor; when the drawable is missing this stays null and
            // onDraw draws nothing.
            bmp = id != 0 ? BitmapFactory.decodeResource(getResources(), id) : null;
        }

        @Override
        protected void onDraw(Canvas c) {
            if (bmp == null) return;
            float w = getWidth(), h = getHeight();
            // Uniform fit scaling, centered. For example, a 600x400 view and a 1200x600 bitmap
            // give k = min(0.5, 0.667) = 0.5, a 600x300 image, and y0 = 50.
            float k = Math.min(w / bmp.getWidth(), h / bmp.getHeight());
            float bw = bmp.getWidth() * k, bh = bmp.getHeight() * k;
            float x0 = (w - bw) / 2f, y0 = (h - bh) / 2f;
            dst.set(x0, y0, x0 + bw, y0 + bh);
            c.drawBitmap(bmp, null, dst, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int f = 0; f < 3; f++) {
                int place = order[f];
                // optJSONObject returns null for an index past the end, so fewer than three
                // supporters leave the remaining frames as placeholders.
                JSONObject d = top.optJSONObject(place);
                float cx = x0 + frame[f][0] * bw, cy = y0 + frame[f][1] * bh, r = frame[f][2] * bw;
                float px0 = x0 + plate[f][0] * bw, py0 = y0 + plate[f][1] * bh;
                float px1 = x0 + plate[f][2] * bw, py1 = y0 + plate[f][3] * bh;
                if (d == null) {
                    paint.setTypeface(bold);
                    paint.setColor(0x66E9DFC6);
                    paint.setTextSize(r * 0.9f);
                    c.drawText("?", cx, cy + r * 0.32f, paint);
                    fitText(c, "место свободно", (px0 + px1) / 2f, py0, px1 - px0, py1 - py0, 0xCC2A1A06, regular);
                    continue;
                }
                String name = d.optString("nick");
                // Place 0 is drawn in a gold tone, place 1 in silver and place 2 in bronze.
                int color = place == 0 ? 0xFFF2C14E : place == 1 ? 0xFFDCE3E8 : 0xFFD8945A;
                paint.setTypeface(bold);
                paint.setColor(color);
                paint.setTextSize(r * 0.95f);
                paint.setShadowLayer(r * 0.06f, 0, r * 0.03f, 0xCC000000);
                // The frame shows the uppercased first letter of the nick as a portrait, with the
                // tier title in smaller text below it.
                c.drawText(name.substring(0, 1).toUpperCase(new Locale("ru")), cx, cy + r * 0.28f, paint);
                paint.setTextSize(r * 0.20f);
                paint.setColor(CREAM);
                c.drawText(d.optString("tierTitle").toUpperCase(new Locale("ru")), cx, cy + r * 0.62f, paint);
                // The shadow is cleared before the name plate, and placeholder text never sets
                // one, so plate text stays flat.
                paint.clearShadowLayer();
                fitText(c, name, (px0 + px1) / 2f, py0, px1 - px0, py1 - py0, 0xFF1E1306, bold);
            }
        }

        // Shrinks the text until it fits the plate width, down to 30% of its height
        private void fitText(Canvas c, String s, float cx, float top, float w, float h, int color, Typeface tf) {
            paint.setTypeface(tf);
            paint.setColor(color);
            // Starts at 62% of the plate height and shrinks by 8% per step until the text fits 84%
            // of the width or reaches 30% of the height. For example, h = 40 starts at 24.8 with a
            // floor near 12.
            float size = h * 0.62f;
            paint.setTextSize(size);
            while (paint.measureText(s) > w * 0.84f && size > h * 0.30f) {
                size *= 0.92f;
                paint.setTextSize(size);
            }
            // Shifting the baseline by 35% of the text size puts the glyphs roughly in the
            // vertical middle of the plate.
            c.drawText(s, cx, top + h / 2f + size * 0.35f, paint);
        }
    }
}
