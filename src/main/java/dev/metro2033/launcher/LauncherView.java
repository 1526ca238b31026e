/*
 * Draws and drives the launcher's two screens, a main menu and a paged settings screen, in a fixed
 * design space. onSizeChanged maps that space onto the view with one uniform scale and a centring
 * offset. onDraw fills the padding and then paints the active screen through that matrix, and
 * onTouchEvent maps touches back through the inverse before passing them to mainTouch or
 * settingsTouch. Settings are Item records built once by buildSections and packed into six-slot
 * pages by layoutPages; each Item reads and writes its value through lambdas, and every write
 * calls changed to move the load gauge. While the journal list is non-null, a popup covers either
 * screen and every touch only closes it.
 */
package dev.metro2033.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The custom renderer for the launcher's main menu and settings screen.
 *
 * Everything is drawn in a fixed 1536×1024 design space (the wide backdrops add a 426-px wing
 * on each side) mapped onto the device centred with uniform scale; any padding left around it
 * is filled from the edges of the blurred backdrop. Touch points are mapped back through the
 * inverse matrix.
 */
final class LauncherView extends View {
    /**
     * W and H bound the design space. X is how far each wide backdrop reaches past either side, so
     * those bitmaps are drawn from x = -X. WIDE is their full width, which onDraw uses to turn
     * screen x back into blurred-backdrop columns.
     */
    static final float W = 1536f, H = 1024f, X = 426f, WIDE = 2389f;

    /**
     * Callbacks for everything the view does not do itself. saves and controlsLayoutFile receive
     * the index of the pressed key, and screenSize returns width then height. gpuLine and hints
     * are polled on every main-menu frame.
     */
    interface Host {
        void play();
        void saves(int mode);
        void openSite();
        void openNews();
        void openDonate();
        void openShop();
        void openControlsLayout();
        void controlsLayoutFile(int mode);
        void pickGameFolder();
        void findGameFolder();
        void checkGameFiles();
        void openCommunicationSettings();
        void gamepadTest();
        List<String> vulkanDriverInfo();
        void pickVulkanDriver(boolean custom);
        String gpuLine();
        List<String> hints();
        int[] screenSize();
    }

    // ---- settings model ----------------------------------------------------
    static final int KNOB = 0, SLIDER = 1, TOGGLE = 2, BUTTON = 3, INFO = 4;

    /**
     * One settings control; type decides which optional fields are used. KNOB uses options with
     * getOption/setOption, and SLIDER uses lo, hi, getValue/setValue and valueText with values in
     * 0..1. TOGGLE uses getOn/setOn, BUTTON uses buttons with a parallel actions array, and INFO
     * uses lines. knobAngle is the eased drawn angle, where NaN means snap on the next draw.
     * pressedButton is -1 while no key is held.
     */
    final class Item {
        final String title, desc;
        final int type;
        String[] options, buttons;
        Supplier<List<String>> lines;
        IntSupplier getOption; IntConsumer setOption;
        DoubleSupplier getValue; DoubleConsumer setValue; Supplier<String> valueText;
        String lo, hi;
        BooleanSupplier getOn; Consumer<Boolean> setOn;
        Runnable[] actions;
        float knobAngle = Float.NaN;
        int pressedButton = -1;
        boolean pressed;
        Item(String title, String desc, int type) { this.title = title; this.desc = desc; this.type = type; }
    }

    private final Host host;
    private final LauncherConfig config;
    private final Typeface bold, regular;

    // ---- warm emissive palette ---------------------------------------------
    private static final int CREAM = 0xFFE9DFC6, AMBER = 0xFFF6B24C,
        NAV_TEXT = 0xFFD6CCB0, DARK_TEXT = 0xFF2E2008, DESC = 0xFFA8A491;

    // ---- fire glow ---------------------------------------------------------
    private static final float FIRE_X = 724f, FIRE_Y = 762f;
    // ---- bitmaps -----------------------------------------------------------
    private final Bitmap mainBase, mainBlur, title, settingsBase, settingsBlur, knob, handle, track, toggle;
    /**
     * Index i of both arrays is the plate drawn at PLATE_SPRITE[i]; between states only the lit
     * layer's alpha changes.
     */
    private final Bitmap[] plateLit = new Bitmap[4], plateDim = new Bitmap[4];
    private final Bitmap lampOn, lampOff, buttonDim, buttonLit;
    /**
     * drawShopPlate draws nothing when shopDim is null.
     */
    private Bitmap shopDim, shopLit;
    // social row: Telegram, website, donate
    private Bitmap tgButton, siteButton, donateButton;

    // ---- geometry: menu plates, title, lamps and shop plate ----
    private static final float MENU_MARGIN = 40f;   // gap from the screen's right edge
    /**
     * Shared right edge of every PLATE_SPRITE rect and of SHOP; menuDx is measured from it.
     */
    private static final float MENU_RIGHT = 1524f;  // design x the plates end at
    /**
     * Set in onSizeChanged. drawMain applies it as a canvas translation and mainTouch applies it
     * as x - menuDx, so drawing and hit tests move together.
     */
    private float menuDx;  // extra shift right on wide screens, clamped to the screen
    /**
     * Where each plate bitmap goes before the menuDx shift. Neighbouring rects overlap by one or
     * two units, so the plates join without gaps.
     */
    private static final RectF[] PLATE_SPRITE = {
        new RectF(1022, 326, 1524, 452), new RectF(1022, 450, 1524, 569),
        new RectF(1022, 568, 1524, 688), new RectF(1022, 686, 1524, 808),
    };
    // touch targets sit a margin inside each plate
    private static final RectF[] PLATE_TOUCH = {
        new RectF(1030, 340, 1510, 440), new RectF(1030, 462, 1510, 558),
        new RectF(1030, 580, 1510, 676), new RectF(1030, 698, 1510, 796),
    };
    /**
     * Title art rect; unlike the plates it is not shifted by menuDx.
     */
    private static final RectF TITLE = new RectF(64, 192, 815, 693);
    /**
     * Centres of the four lamp halos, one beside each plate, drawn inside the menuDx translation.
     */
    private static final float[][] LAMPS = { {1053, 386}, {1053, 508}, {1053, 627}, {1053, 745} };
    /**
     * Shop plate below the fourth plate; like the plates it is hit-tested against x - menuDx.
     */
    private static final RectF SHOP = new RectF(1022, 804, 1524, 930);

    /**
     * Shared by every bitmap, shape and gradient draw. Any code that changes its alpha, colour,
     * shader, style or transfer mode puts it back to 255, white, null or fill, so the next draw
     * starts from those defaults.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * label resets every text property on each call, so no text state carries over from one label
     * to the next.
     */
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * toScreen maps design space to view pixels; toDesign is its inverse and is used only for
     * touches.
     */
    private final Matrix toDesign = new Matrix(), toScreen = new Matrix();
    /**
     * Scratch pair for mapping one touch point, reused for every event.
     */
    private final float[] point = new float[2];
    /**
     * Set in onSizeChanged; besides the matrix, these also position the padding fill and the
     * social row.
     */
    private float scale = 1f, offX, offY;

    // ---- state ---------------------------------------------------------------
    private int screen;            // 0 = main menu, 1 = settings
    /**
     * section indexes SECTIONS and sections; page indexes pages, which holds only the current
     * section's layout.
     */
    private int section, page;
    /**
     * Scratch rects for the padding fill.
     */
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    /**
     * Time of the last show call; onDraw fades in from black over the following 260 ms.
     */
    private long fadeStart;
    private float screenFade = 1f;

    /**
     * Popup headline; it is set back to this value whenever the journal opens from the main menu.
     */
    private String journalTitle = "ЖУРНАЛ";
    /**
     * Lines of the open popup; null means no popup. Every drawing and touch path checks it first.
     */
    private List<String> journal;
    // gamepad test running in the popup; cleared when the popup closes
    boolean gamepadTest;
    /**
     * Position, rise speed and radius of each dust particle in design units; the four arrays share
     * one index.
     */
    private final float[] dustX = new float[46], dustY = new float[46],
        dustV = new float[46], dustR = new float[46];
    /**
     * The fixed seed gives the same initial dust layout on every start; the same generator also
     * feeds the flicker dropouts.
     */
    private final Random random = new Random(2033);

    /**
     * Where and when the current settings gesture began; the release compares against these to
     * tell a tap from a drag or swipe.
     */
    private float downX, downY;
    private long downAt;
    /**
     * Slot rect of the dragged item, found once on ACTION_DOWN so moves and the release measure
     * against the same slot.
     */
    private RectF draggingRect;

    // ---- settings model ------------------------------------------------------
    private static final String[] SECTIONS = {
        "Графика", "Эффекты", "Изображение", "Звук", "Управление", "Игра", "Прочее" };
    /**
     * Five real presets followed by the custom entry at index 5, which activePreset returns when
     * nothing matches.
     */
    private static final String[] PRESETS = {
        "Минимум", "Экономно", "Баланс", "Высоко", "Максимум", "Свой" };
    // preset names used in the automatic pick's report
    private static final String[] PRESET_TITLES = {
        "Минимум", "Экономно", "Баланс", "Высоко", "Максимум" };
    // lit overlays for the preset keys and the section rows
    private final Bitmap[] presetLit = new Bitmap[6];
    /**
     * One lit band per section row, indexed like SECTIONS.
     */
    private final Bitmap[] navLit = new Bitmap[7];
    // section rows' y ranges and preset keys' x ranges in design space
    private static final int[][] NAV = {
        {251, 333}, {335, 430}, {431, 523}, {524, 615}, {617, 707}, {710, 799}, {801, 891} };
    /**
     * Horizontal extents of the six preset keys. Vertically, touches use 183..285 and the lit
     * sprite covers 177..291.
     */
    private static final int[][] PRESET_X = {
        {434, 547}, {559, 666}, {685, 786}, {800, 913}, {927, 1039}, {1053, 1157} };
    /**
     * The six item slots of a page. Indexes 0 and 1 are the top row, 2 and 3 the middle row, and 4
     * and 5 the shorter bottom row, which layoutPages fills with toggles and buttons first.
     */
    private static final RectF[] SLOTS = {
        new RectF(416, 340, 893, 572), new RectF(917, 340, 1496, 572),
        new RectF(416, 588, 898, 792), new RectF(917, 588, 1497, 792),
        new RectF(416, 811, 893, 970), new RectF(917, 811, 1497, 970),
    };
    // what each preset sets: resolution fraction of display height, quality, sun range, af
    private static final double[] PRESET_RES = { .60, .75, .85, 1.0, 1.0 };
    /**
     * Indexed by preset like PRESET_RES; activePreset needs all four arrays to match before it
     * reports a preset as selected.
     */
    private static final int[] PRESET_Q = { 0, 1, 2, 3, 3 };
    private static final int[] PRESET_SUN = { 8, 12, 16, 16, 32 };
    private static final int[] PRESET_AF = { 0, 0, 1, 1, 1 };

    /**
     * One item list per section, in SECTIONS order, filled once by buildSections.
     */
    private final List<List<Item>> sections = new ArrayList<>();
    /**
     * Pages of the current section only. Each page is a six-entry array indexed like SLOTS, with
     * null for an empty slot; layoutPages replaces the whole list.
     */
    private List<Item[]> pages = new ArrayList<>();

    /**
     * Cleared on each settings frame before the items draw, and set by drawKnob while a knob is
     * still turning, so onDraw asks for more frames only while some knob moves.
     */
    private boolean animating;

    /**
     * Decodes every bitmap up front, seeds the dust and builds the settings model. The needle
     * starts at the current load so the gauge does not sweep on first show.
     */
    LauncherView(Context context, Host host, LauncherConfig config) {
        super(context);
        this.host = host;
        this.config = config;
        bold = context.getResources().getFont(R.font.pt_sans_narrow_bold);
        regular = context.getResources().getFont(R.font.pt_sans_narrow);

        mainBase = bitmap(R.drawable.launcher_main_wide);
        mainBlur = bitmap(R.drawable.launcher_main_blur);
        title = bitmap(R.drawable.launcher_title);
        settingsBase = bitmap(R.drawable.launcher_settings_wide);
        settingsBlur = bitmap(R.drawable.launcher_settings_blur);
        knob = bitmap(R.drawable.launcher_knob);
        handle = bitmap(R.drawable.launcher_slider_handle);
        track = bitmap(R.drawable.launcher_slider_track);
        toggle = bitmap(R.drawable.launcher_toggle);
        lampOn = bitmap(R.drawable.launcher_lamp_on);
        lampOff = bitmap(R.drawable.launcher_lamp_off);
        buttonDim = bitmap(R.drawable.launcher_button_dim);
        buttonLit = bitmap(R.drawable.launcher_button_lit);
        shopDim = bitmap(R.drawable.launcher_shop_dim);
        shopLit = bitmap(R.drawable.launcher_shop_lit);
        // Looked up by name, so a missing drawable leaves the field null. drawSocial then skips
        // that key and closes up the row.
        tgButton = optional("launcher_btn_tg");
        siteButton = optional("launcher_btn_site");
        donateButton = optional("launcher_btn_donate");
        int[] lit = { R.drawable.launcher_plate0_lit, R.drawable.launcher_plate1_lit,
            R.drawable.launcher_plate2_lit, R.drawable.launcher_plate3_lit };
        int[] dim = { R.drawable.launcher_plate0_dim, R.drawable.launcher_plate1_dim,
            R.drawable.launcher_plate2_dim, R.drawable.launcher_plate3_dim };
        // The resource arrays here and below are in index order, so bitmap i always matches rect
        // i.
        for (int i = 0; i < 4; i++) { plateLit[i] = bitmap(lit[i]); plateDim[i] = bitmap(dim[i]); }
        int[] nav = { R.drawable.launcher_nav0_lit, R.drawable.launcher_nav1_lit,
            R.drawable.launcher_nav2_lit, R.drawable.launcher_nav3_lit, R.drawable.launcher_nav4_lit,
            R.drawable.launcher_nav5_lit, R.drawable.launcher_nav6_lit };
        for (int i = 0; i < 7; i++) navLit[i] = bitmap(nav[i]);
        int[] pr = { R.drawable.launcher_preset0_lit, R.drawable.launcher_preset1_lit,
            R.drawable.launcher_preset2_lit, R.drawable.launcher_preset3_lit,
            R.drawable.launcher_preset4_lit, R.drawable.launcher_preset5_lit };
        for (int i = 0; i < 6; i++) presetLit[i] = bitmap(pr[i]);

        for (int i = 0; i < dustX.length; i++) {
            // Spread across the whole wide backdrop, from -X to -X + WIDE, not only the centre.
            dustX[i] = -X + random.nextFloat() * WIDE;
            dustY[i] = random.nextFloat() * H;
            // Rise speeds range from 4 to 14. drawMain moves a particle by dustV/60 every frame,
            // so its real speed depends on the frame rate.
            dustV[i] = 4f + random.nextFloat() * 10f;
            dustR[i] = 1.2f + random.nextFloat() * 2.2f;
        }
        text.setTypeface(bold);
        buildSections();
        // Since needle already equals its target, the first settings frame shows the gauge at
        // rest.
        needle = needleTarget = load();
        setHapticFeedbackEnabled(true);
    }

    /**
     * Replaces any open popup. A line longer than 62 characters breaks at its last space at or
     * before index 62, or is cut hard at 62 if that space lies before index 20. For example, a
     * 90-character line whose last such space is at 50 becomes a 50-character line plus a trimmed
     * 39-character rest with a three-space indent.
     */
    void popup(String headline, List<String> body) {
        List<String> wrapped = new ArrayList<>();
        for (String line : body) {
            while (line.length() > 62) {
                int cut = line.lastIndexOf(' ', 62);
                if (cut < 20) cut = 62;
                wrapped.add(line.substring(0, cut));
                // The indent counts toward the 62 limit. Its own spaces sit below index 20, so
                // they can never become the break point.
                line = "   " + line.substring(cut).trim();
            }
            wrapped.add(line);
        }
        journalTitle = headline;
        journal = wrapped;
        invalidate();
    }

    /**
     * True while the journal list is set, on either screen.
     */
    boolean popupOpen() { return journal != null; }

    /**
     * The recommended preset for a GPU renderer string ("Adreno (TM) 740", "Mali-G68") and the
     * device's total RAM in MiB; low RAM caps the tier whatever the GPU.
     */
    static int recommendedPreset(String gpu, long totalRamMiB) {
        // A null renderer string becomes empty and matches no pattern, leaving tier 0; the RAM
        // check can only lower the tier.
        String g = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        int tier = 0; // 0 = Минимум, 1 = Экономно, 2 = Баланс
        Matcher m;
        // The patterns are tried in order and the first family that matches decides. In this one a
        // three-digit model of 730 or higher gives tier 2, 640..729 gives tier 1, and anything
        // lower gives tier 0; for example 740 gives 2.
        if ((m = Pattern.compile("adreno[^0-9]*(\\d{3})").matcher(g)).find()) {
            int n = Integer.parseInt(m.group(1));
            tier = n >= 730 ? 2 : n >= 640 ? 1 : 0;
        } else if (g.contains("immortalis")) {
            tier = 2;
        } else if ((m = Pattern.compile("mali-g(\\d+)").matcher(g)).find()) {
            int n = Integer.parseInt(m.group(1));
            // Model numbers from 715 up give tier 2, and a fixed list of older numbers gives tier
            // 1. Every other number gives 0, so 710 gives 1 but 712 gives 0.
            tier = n >= 715 ? 2 : n == 76 || n == 77 || n == 78 || n == 610 || n == 615 || n == 710 ? 1 : 0;
        } else if ((m = Pattern.compile("xclipse[^0-9]*(\\d{3})").matcher(g)).find()) {
            // Any three-digit number in this family gives at least tier 1; 920 and up give tier 2.
            tier = Integer.parseInt(m.group(1)) >= 920 ? 2 : 1;
        }
        // Zero or negative RAM counts as unknown and caps nothing. Below 4500 MiB the tier is
        // forced to 0, and below 6500 MiB it is capped at 1, so tier 2 with 6000 MiB returns 1.
        if (totalRamMiB > 0) {
            if (totalRamMiB < 4500) tier = 0;
            else if (totalRamMiB < 6500) tier = Math.min(tier, 1);
        }
        return tier;
    }

    /** Detect the GPU and RAM, apply the recommended preset and report the choice. */
    List<String> autoPreset() {
        // Total RAM comes from the system memory info in bytes; shifting right by 20 converts it
        // to MiB.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        long ramMiB = info.totalMem >> 20;
        // The renderer string is read from preferences, not queried live. When it is empty, no
        // pattern matches and only the RAM caps apply.
        String gpu = MetroComms.prefs(getContext()).getString("gpu_renderer", "");
        int tier = recommendedPreset(gpu, ramMiB);
        // reload runs before applyPreset, the same order show uses before it reads settings.
        config.reload();
        applyPreset(tier);
        List<String> lines = new ArrayList<>();
        lines.add("Видеокарта: " + (gpu.isEmpty() ? "не определена" : gpu)
            + ", память " + Math.round(ramMiB / 1024f) + " ГБ");
        lines.add("Выбран пресет «" + PRESET_TITLES[tier] + "».");
        lines.add("Если игра идёт ровно — попробуйте пресет выше, если тормозит — ниже.");
        lines.add("Кадры в секунду видно на экране: «Игра» → «Счётчик кадров».");
        return lines;
    }

    /**
     * Each factory fills only the fields its Item type uses and leaves the rest null.
     */
    Item knob(String title, String desc, String[] options,
            IntSupplier get, IntConsumer set) {
        Item i = new Item(title, desc, KNOB);
        i.options = options; i.getOption = get; i.setOption = set; return i;
    }

    Item slider(String title, String desc, String lo, String hi,
            DoubleSupplier get, DoubleConsumer set, Supplier<String> value) {
        Item i = new Item(title, desc, SLIDER);
        i.lo = lo; i.hi = hi; i.getValue = get; i.setValue = set; i.valueText = value; return i;
    }

    Item toggle(String title, String desc, BooleanSupplier get, Consumer<Boolean> set) {
        Item i = new Item(title, desc, TOGGLE);
        i.getOn = get; i.setOn = set; return i;
    }

    /**
     * actions must match buttons one to one, because settingsTouch runs actions[b] for the key b
     * the finger is released on.
     */
    Item button(String title, String desc, String[] buttons, Runnable... actions) {
        Item i = new Item(title, desc, BUTTON);
        i.buttons = buttons; i.actions = actions; return i;
    }

    /**
     * INFO items get an empty desc, so drawItem skips the description line.
     */
    Item info(String title, Supplier<List<String>> lines) {
        Item i = new Item(title, "", INFO);
        i.lines = lines; return i;
    }

    /**
     * Decodes without density scaling so bitmap pixel sizes equal asset sizes. The pixel source
     * rects in drawJournal and in the padding fill depend on this.
     */
    private Bitmap bitmap(int id) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false; // decode at native size, no density scaling
        return BitmapFactory.decodeResource(getResources(), id, o);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The uniform scale fits the whole design area, and the other axis gets equal padding. For
        // a 2400×1080 view, scale = min(1.5625, 1.0547) = 1.0547, offX = (2400 − 1620) / 2 = 390
        // and offY = 0.
        scale = Math.min((float) w / W, (float) h / H);
        offX = (w - scale * W) / 2f;
        offY = (h - scale * H) / 2f;
        // Where the right edge of the screen lands in design coordinates; the plates shift
        // right to stay MENU_MARGIN from it.
        float rightEdge = Math.min(W + X, (w - offX) / scale);
        menuDx = Math.max(0, rightEdge - MENU_MARGIN - MENU_RIGHT);
        // The scale is applied before the translation, so design point (x, y) lands at (x·scale +
        // offX, y·scale + offY).
        toScreen.reset();
        toScreen.postScale(scale, scale);
        toScreen.postTranslate(offX, offY);
        toScreen.invert(toDesign);
    }

    // =======================================================================
    // drawing
    // =======================================================================
    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Fade factor, from 0 right after show to 1 once 260 ms have passed.
        float fade = Math.min(1f, (now - fadeStart) / 260f);

        Bitmap blur = screen == 0 ? mainBlur : settingsBlur;
        // Physical extents of the wide backdrop. Anything outside them, or above and below the
        // design area, is padding and is filled from the blurred bitmap.
        float stripL = offX - scale * X;         // physical screen x of the wide base's left edge
        float stripR = offX + scale * (W + X);   // …and of its right edge
        // In the 2400×1080 example stripL ≈ 390 − 449 < 0 and offY = 0, so no padding is drawn at
        // all.
        if (stripL > 0.5f || offY > 0.5f) {
            int bw = blur.getWidth(), bh = blur.getHeight();
            paint.setAlpha(255);
            // stretch the blurred backdrop's edge columns over the side padding, then darken it
            if (stripL > 0.5f) {
                // Only a 3-pixel column from each edge of the blur is stretched across the side
                // padding, so the fill continues the backdrop's edge colours.
                src.set(0, 0, 3, bh);
                dst.set(0, offY, stripL, offY + scale * H);
                canvas.drawBitmap(blur, src, dst, paint);
                src.set(bw - 3, 0, bw, bh);
                dst.set(stripR, offY, getWidth(), offY + scale * H);
                canvas.drawBitmap(blur, src, dst, paint);

                // Each gradient runs from near-opaque black at the outer screen edge to light
                // shading where the backdrop begins.
                paint.setShader(new LinearGradient(0, 0, stripL, 0,
                    0xF0000000, 0x40000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, stripL, getHeight(), paint);
                paint.setShader(new LinearGradient(getWidth(), 0, stripR, 0,
                    0xF0000000, 0x40000000, Shader.TileMode.CLAMP));
                canvas.drawRect(stripR, 0, getWidth(), getHeight(), paint);
                paint.setShader(null);
            }
            if (offY > 0.5f) {
                // stretch the edge rows over the top/bottom padding across the visible width
                float topL = Math.max(0, stripL), topR = Math.min(getWidth(), stripR);
                // Maps the visible horizontal span back to blur-bitmap columns, treating the
                // bitmap as WIDE design units starting at stripL. sourceR stays at least one
                // column past sourceL so the source rect is never empty.
                int sourceL = Math.round((topL - stripL) / (scale * WIDE) * bw);
                int sourceR = Math.max(sourceL + 1, Math.round((topR - stripL) / (scale * WIDE) * bw));
                src.set(sourceL, 0, sourceR, 3);
                dst.set(topL, 0, topR, offY);
                canvas.drawBitmap(blur, src, dst, paint);
                src.set(sourceL, bh - 3, sourceR, bh);
                dst.set(topL, getHeight() - offY, topR, getHeight());
                canvas.drawBitmap(blur, src, dst, paint);
                paint.setShader(new LinearGradient(0, 0, 0, offY,
                    0xF0000000, 0x40000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, getWidth(), offY, paint);
                paint.setShader(new LinearGradient(0, getHeight(), 0, getHeight() - offY,
                    0xF0000000, 0x40000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, getHeight() - offY, getWidth(), getHeight(), paint);
                paint.setShader(null);
            }
            // Back to opaque white for the design-space draws that follow.
            paint.setColor(0xFFFFFFFF);
        }

        canvas.save();
        canvas.concat(toScreen);
        // clip to the extent of the wide backdrops
        canvas.clipRect(-X, 0, W + X, H);
        if (screen == 0) drawMain(canvas, now);
        else drawSettings(canvas, now);
        if (fade < 1f) {
            // The black overlay's alpha falls from 255 to 0 over the course of the fade.
            paint.setColor(rgba(0, 0, 0, Math.round((1f - fade) * 255)));
            canvas.drawRect(-X, 0, W + X, H, paint);
            paint.setColor(0xFFFFFFFF);
        }
        canvas.restore();

        // Frames keep coming while the main menu is up, because its fire, lamps and dust always
        // move. They also continue during a fade, while the needle is more than 0.002 from its
        // target, or while a knob turns; otherwise only invalidate redraws.
        if (screen == 0 || fade < 1f || Math.abs(needle - needleTarget) > .002f || animating) postInvalidateOnAnimation();
    }

    /**
     * Packs ARGB with alpha in the top byte. Channels are not clamped, so each must already be in
     * 0..255.
     */
    private static int rgba(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Draws b stretched into r at the given alpha, then sets alpha back to 255.
     */
    private void sprite(Canvas c, Bitmap b, RectF r, int alpha) {
        paint.setAlpha(alpha);
        c.drawBitmap(b, null, r, paint);
        paint.setAlpha(255);
    }

    /**
     * Sets face, size, colour and alignment on every call; shadow adds a dark drop shadow two
     * units below the text.
     */
    private void label(Canvas c, String s, float x, float y, float size, int color,
            Typeface face, Paint.Align align, boolean shadow) {
        text.setTypeface(face);
        text.setTextSize(size);
        text.setColor(color);
        text.setTextAlign(align);
        if (shadow) text.setShadowLayer(3f, 0, 2f, 0xC0000000);
        else text.clearShadowLayer();
        c.drawText(s, x, y, text);
    }

    // --- main menu -----------------------------------------------------------
    private void drawMain(Canvas c, long now) {
        // The wide backdrop starts at -X so that its centre section lines up with the design area.
        c.drawBitmap(mainBase, -X, 0, paint);
        float t = now / 1000f;

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        // flickering warm glow of the fire
        float pulse = (float) (0.55 + 0.25 * Math.sin(t * 7.3) * Math.sin(t * 3.1 + 1)
            + 0.1 * random.nextFloat());
        // A new gradient is built each frame because its colour depends on the pulse; additive
        // mode brightens the backdrop rather than covering it.
        paint.setShader(new RadialGradient(FIRE_X, FIRE_Y, 150,
            new int[] { rgba(255, 150, 60, Math.round(90 * pulse)), 0 }, null, Shader.TileMode.CLAMP));
        c.drawCircle(FIRE_X, FIRE_Y, 150, paint);
        paint.setShader(null);
        paint.setXfermode(null);
        c.drawBitmap(title, null, TITLE, paint);

        // menu plates: dim base, with the lit layer flickering on the first and the pressed plate
        c.save();
        // Plates, lamps and the shop plate shift together by menuDx; the title, dust, social row
        // and labels do not.
        c.translate(menuDx, 0);
        for (int i = 0; i < 4; i++) {
            // Plate 0 is always lit; any other plate lights only while it is pressed.
            boolean active = i == 0 || i == pressedPlate;
            sprite(c, plateDim[i], PLATE_SPRITE[i], 255);
            if (active) {
                float litAlpha = i == pressedPlate ? 1f
                    : (float) (0.82 + 0.18 * Math.sin(t * 2.2)) - (random.nextFloat() < 0.015f ? 0.45f : 0f);
                sprite(c, plateLit[i], PLATE_SPRITE[i], Math.round(255 * Math.max(0, Math.min(1, litAlpha))));
            }
        }
        // An extra additive pass at alpha 90 brightens the pressed plate beyond its fully lit
        // layer.
        if (pressedPlate >= 0) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            sprite(c, plateLit[pressedPlate], PLATE_SPRITE[pressedPlate], 90);
            paint.setXfermode(null);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        for (int i = 0; i < 4; i++) {
            // Each lamp has its own speed (i + 5) and phase so they never flicker in step, and a 1
            // % chance each frame subtracts 0.4.
            float flicker = (float) (0.75 + 0.25 * Math.sin((i + 5) * t + i * 1.7))
                + (random.nextFloat() < .01f ? -0.4f : 0f);
            paint.setShader(new RadialGradient(LAMPS[i][0], LAMPS[i][1], 46,
                new int[] { rgba(255, 170, 70, Math.round(70 * flicker)), 0 }, null, Shader.TileMode.CLAMP));
            c.drawCircle(LAMPS[i][0], LAMPS[i][1], 46, paint);
        }
        paint.setShader(null);
        paint.setXfermode(null);

        drawShopPlate(c, t);
        c.restore();

        // slow warm dust rising through the hall
        for (int i = 0; i < dustX.length; i++) {
            // Each particle moves a fixed step per frame, not per elapsed time.
            dustY[i] -= dustV[i] / 60f;
            dustX[i] += (float) Math.sin(i + t) * 0.25f;
            // A particle that leaves the top re-enters just below the bottom, at a new random x
            // across the wide backdrop.
            if (dustY[i] < -10) { dustY[i] = H + 10; dustX[i] = -X + random.nextFloat() * WIDE; }
            // Each particle's alpha is fixed between 40 and 99 by its index.
            paint.setColor(rgba(255, 220, 170, 40 + (i * 37 % 60)));
            c.drawCircle(dustX[i], dustY[i], dustR[i], paint);
        }
        paint.setColor(0xFFFFFFFF);

        drawSocial(c, t);

        // GPU line at the bottom, hints at the top
        label(c, host.gpuLine(), 42, 972, 24, 0xFFD8D0BE, regular, Paint.Align.LEFT, true);
        List<String> hints = host.hints();
        for (int i = 0; i < hints.size() && i < 2; i++)
            label(c, hints.get(i), 42, 44 + i * 34, 24, AMBER, regular, Paint.Align.LEFT, true);

        // The popup is drawn last so it covers the entire main menu.
        if (journal != null) drawJournal(c);
    }

    private void drawJournal(Canvas c) {
        // Darkens the whole wide area before the panel is drawn.
        paint.setColor(0xC8000000);
        c.drawRect(-X, 0, W + X, H, paint);
        RectF box = new RectF(268, 232, 1268, 792);
        // the popup's panel is cut from the settings backdrop
        c.drawBitmap(settingsBase, new Rect(1343, 340, 1922, 572), box, paint);
        label(c, journalTitle, box.left + 48, box.top + 70, 46, CREAM, bold, Paint.Align.LEFT, true);
        float y = box.top + 130;
        // More than eight lines switch to smaller type and tighter spacing, and lines past the
        // twelfth are not drawn.
        boolean compact = journal.size() > 8;
        int shown = 0;
        for (String line : journal) {
            if (++shown > 12) break;
            label(c, line, box.left + 48, y, compact ? 25 : 30, DESC, regular, Paint.Align.LEFT, true);
            y += compact ? 34 : 48;
        }
        label(c, "Коснитесь, чтобы закрыть", box.right - 48, box.bottom - 36, 24, 0xFF8E8A78, regular, Paint.Align.RIGHT, true);
        paint.setColor(0xFFFFFFFF);
    }

    // --- settings screen ----------------------------------------------------
    // the gauge needle eases toward the load estimate
    private float needle = 0.3f, needleTarget = 0.3f;

    private void drawSettings(Canvas c, long now) {
        c.drawBitmap(settingsBase, -X, 0, paint);
        // With a popup open, only the backdrop and the popup are drawn, not the controls
        // underneath.
        if (journal != null) { drawJournal(c); return; }

        // --- section list: one lit band for the active or pressed row ---
        for (int i = 0; i < SECTIONS.length; i++) {
            // A row lights while it is the current section or while a finger is down on it.
            boolean active = i == section || i == pressedNav;
            if (active) {
                sprite(c, navLit[i], new RectF(28, NAV[i][0] - 2, 378, NAV[i][1] + 2), 255);
            }
            // The label baseline is the row's vertical centre plus 14; lit rows use dark text
            // without a shadow.
            label(c, SECTIONS[i], 143, 14 + (NAV[i][0] + NAV[i][1]) / 2f, 40,
                active ? DARK_TEXT : NAV_TEXT, bold, Paint.Align.LEFT, !active);
        }
        label(c, "ПРЕСЕТЫ ГРАФИКИ", 443, 148, 41, 0xFFDCD2B8, bold, Paint.Align.LEFT, true);
        // Recomputed every frame from stored settings, so it follows changes made through any knob
        // or slider.
        int active = activePreset();
        for (int i = 0; i < PRESETS.length; i++) {
            boolean on = i == active || i == pressedPreset;
            if (on) {
                sprite(c, presetLit[i], new RectF(PRESET_X[i][0] - 6, 177, PRESET_X[i][1] + 6, 291), 255);
            }
            label(c, PRESETS[i], (PRESET_X[i][0] + PRESET_X[i][1]) / 2f, 245, 25,
                on ? 0xFF3A2507 : 0xFFE3D9C0, bold, Paint.Align.CENTER, !on);
        }
        // Shown only when the section spans more than one page; settingsTouch treats the area
        // around it as back and forward arrows.
        if (pages.size() > 1) {
            label(c, "‹   " + (page + 1) + " / " + pages.size() + "   ›", 1166, 146, 32, AMBER, bold, Paint.Align.RIGHT, true);
        }

        // ---- load gauge ----
        needle += (needleTarget - needle) * 0.12f;
        label(c, "0%", 1240, 274, 22, 0xFF2B2A24, bold, Paint.Align.LEFT, false);
        label(c, "50%", 1360, 182, 22, 0xFF2B2A24, bold, Paint.Align.CENTER, false);
        label(c, "100%", 1478, 274, 22, 0xFF2B2A24, bold, Paint.Align.RIGHT, false);
        // The needle sweeps from 160° at zero load to 20° at full load. A load of 0.48 points at
        // 160 − 67 ≈ 93°, just left of vertical.
        double ang = Math.toRadians(160 - needle * 140);
        float nx = 1360, ny = 300, nLen = 128;
        paint.setColor(0xFF8E1B10);
        paint.setStrokeWidth(4.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The sine is subtracted because canvas y grows downward.
        c.drawLine(nx, ny, nx + (float) Math.cos(ang) * nLen, ny - (float) Math.sin(ang) * nLen, paint);
        paint.setColor(0xFF1E1D1A);
        // A half-disc hub over the needle's pivot. Starting at 180° and sweeping 180° draws the
        // upper half.
        c.drawArc(new RectF(nx - 26, ny - 26, nx + 26, ny + 26), 180, 180, true, paint);
        paint.setColor(0xFFFFFFFF);
        // Cleared before the items draw; any knob still turning sets it again.
        animating = false;

        if (page < pages.size()) {
            Item[] slots = pages.get(page);
            // Empty slots are null and left blank.
            for (int s = 0; s < slots.length; s++)
                if (slots[s] != null) drawItem(c, slots[s], SLOTS[s]);
        }
    }

    private void drawItem(Canvas c, Item item, RectF r) {
        label(c, item.title, r.left + 40, r.top + 42, 31, CREAM, bold, Paint.Align.LEFT, true);
        if (!item.desc.isEmpty())
            label(c, item.desc, r.left + 40, r.top + 68, 21, DESC, regular, Paint.Align.LEFT, true);
        switch (item.type) {
            case KNOB: drawKnob(c, item, r); break;
            case SLIDER: drawSlider(c, item, r); break;
            case TOGGLE: drawToggle(c, item, r); break;
            case BUTTON: drawButtons(c, item, r); break;
            default:
                // INFO lines come from their supplier on every frame and are spaced 31 units
                // apart.
                float y = r.top + 104;
                for (String line : item.lines.get()) {
                    label(c, line, r.left + 40, y, 23, DESC, regular, Paint.Align.LEFT, true);
                    y += 31;
                }
        }
    }

    // ---- rotary knob: turns to point at the selected option ----
    private float knobCx(RectF r) { return r.left + 132; }
    private float knobCy(RectF r) { return r.top + r.height() * .64f; }
    /**
     * Option labels are centred vertically on the knob, 35 units apart. With four options they sit
     * at −52.5, −17.5, 17.5 and 52.5 from knobCy.
     */
    private float optionY(Item item, RectF r, int i) {
        return knobCy(r) + (i - (item.options.length - 1) / 2f) * 35;
    }

    private void drawKnob(Canvas c, Item item, RectF r) {
        float cx = knobCx(r), cy = knobCy(r), lx = cx + 120;
        int selected = item.getOption.getAsInt();
        // The knob aims at the short tick 8 units above the chosen label's baseline at x = lx.
        // With four options and the last one selected, the offset is (120, 44.5), about 20° below
        // horizontal.
        float target = (float) Math.toDegrees(Math.atan2(optionY(item, r, selected) - 8 - cy, lx - cx));
        // NaN snaps straight to the target, so a newly shown or reset knob does not spin into
        // place.
        if (Float.isNaN(item.knobAngle)) item.knobAngle = target;
        // Moves a quarter of the remaining angle each frame and keeps asking for frames while more
        // than 0.3° remains.
        item.knobAngle += (target - item.knobAngle) * 0.25f;
        if (Math.abs(target - item.knobAngle) > 0.3f) animating = true;

        paint.setColor(0xD0D9CDAE);
        paint.setStrokeWidth(2.2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Ticks every 20° from −150° to 150°; subtracting 90 makes 0° point straight up.
        for (int a = -150; a <= 150; a += 20) { // ticks between the -150..150 travel
            double ar = Math.toRadians(a - 90);
            c.drawLine(cx + (float) Math.cos(ar) * 66, cy + (float) Math.sin(ar) * 66,
                cx + (float) Math.cos(ar) * 76, cy + (float) Math.sin(ar) * 76, paint);
        }
        paint.setColor(0xFFFFFFFF);
        c.save();
        c.rotate(item.knobAngle + 40, cx, cy);
        c.drawBitmap(knob, null, new RectF(cx - 60, cy - 60, cx + 60, cy + 60), paint);
        c.restore();
        for (int i = 0; i < item.options.length; i++) {
            float y = optionY(item, r, i);
            boolean sel = i == selected;
            paint.setColor(sel ? AMBER : 0xFFCFC5AA);
            paint.setStrokeWidth(2.5f);
            c.drawLine(lx - 26, y - 8, lx - 12, y - 8, paint);
            label(c, item.options[i], lx, y, 25, sel ? AMBER : CREAM, bold, Paint.Align.LEFT, true);
        }
        paint.setColor(0xFFFFFFFF);
    }

    // ---- slider: track, handle and a glow around the handle -----
    private RectF trackRect(RectF r) {
        // The track is 60 units tall, centred at 53 % of the slot height and inset 40 on each
        // side. setSlider and the touch tests use this same rect.
        float ty = r.top + r.height() * .53f;
        return new RectF(r.left + 40, ty - 30, r.right - 40, ty + 30);
    }

    private void drawSlider(Canvas c, Item item, RectF r) {
        RectF t = trackRect(r);
        c.drawBitmap(track, null, t, paint);
        // The stored value is clamped for drawing only. The handle travels between points 34 units
        // in from each end, matching the inverse mapping in setSlider.
        float v = (float) Math.max(0, Math.min(1, item.getValue.getAsDouble()));
        float hx = t.left + 34 + (t.width() - 68) * v;
        float cy = t.centerY();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        paint.setShader(new LinearGradient(hx - 120, 0, hx + 120, 0,
            new int[] { 0, 0xC0FF5A10, 0xFFFF7A20, 0xC0FF5A10, 0 }, null, Shader.TileMode.CLAMP));
        paint.setStrokeWidth(5f);
        // glow clamped to the ends of the track
        c.drawLine(Math.max(t.left + 20, hx - 120), cy + 2, Math.min(t.right - 20, hx + 120), cy + 2, paint);
        paint.setShader(null);
        paint.setXfermode(null);
        c.drawBitmap(handle, null, new RectF(hx - 34, cy - 36, hx + 34, cy + 32), paint);
        label(c, item.lo, t.left + 4, t.bottom + 34, 25, CREAM, bold, Paint.Align.LEFT, true);
        label(c, item.hi, t.right - 4, t.bottom + 34, 25, CREAM, bold, Paint.Align.RIGHT, true);
        // valueText is optional; when set, it is drawn right-aligned on the title line.
        if (item.valueText != null)
            label(c, item.valueText.get(), r.right - 40, r.top + 42, 27, AMBER, bold, Paint.Align.RIGHT, true);
    }

    // ---- toggle: the switch, mirrored when off, plus a lamp ---------------------
    private void drawToggle(Canvas c, Item item, RectF r) {
        boolean on = item.getOn.getAsBoolean();
        float cx = r.left + 147, cy = r.bottom - 50;
        RectF tr = new RectF(cx - 63, cy - 38, cx + 63, cy + 38);
        // Off draws the same bitmap mirrored about its centre.
        if (on) c.drawBitmap(toggle, null, tr, paint);
        else { c.save(); c.scale(-1, 1, cx, cy); c.drawBitmap(toggle, null, tr, paint); c.restore(); }
        // The word for the current state is amber; the other word is cream.
        label(c, "Выкл.", r.left + 224, cy + 9, 25, on ? CREAM : AMBER, bold, Paint.Align.LEFT, true);
        c.drawBitmap(on ? lampOn : lampOff, null, new RectF(r.left + 282, cy - 24, r.left + 330, cy + 24), paint);
        label(c, "Вкл.", r.left + 341, cy + 9, 25, on ? AMBER : CREAM, bold, Paint.Align.LEFT, true);
    }

    // ---- buttons: a row of keys along the slot's bottom --------------
    private RectF buttonRect(RectF r, int i, int count) {
        // Keys share the slot width minus 40 on each side and 20 between keys, up to 210 each, and
        // sit 18 units above the slot bottom. A 580-wide slot with three keys gives (580 − 80 −
        // 40) / 3 ≈ 153 per key; a single key gets 210.
        float bw = Math.min(210, (r.width() - 80 - (count - 1) * 20) / count), bh = 62;
        float by = r.bottom - 18 - bh, bx = r.left + 40 + i * (bw + 20);
        return new RectF(bx, by, bx + bw, by + bh);
    }

    private void drawButtons(Canvas c, Item item, RectF r) {
        for (int i = 0; i < item.buttons.length; i++) {
            RectF b = buttonRect(r, i, item.buttons.length);
            // Only the key that is currently held lights.
            boolean lit = item.pressedButton == i;
            c.drawBitmap(lit ? buttonLit : buttonDim, null, b, paint);
            label(c, item.buttons[i], b.centerX(), b.centerY() + 9, 25,
                lit ? MetroStyle.BUTTON_TEXT_LIT : MetroStyle.BUTTON_TEXT, bold, Paint.Align.CENTER, !lit);
        }
    }

    // =======================================================================
    // input
    // =======================================================================
    private void design(MotionEvent e) {
        // Reads the event's primary pointer only and writes the design-space result into point.
        point[0] = e.getX();
        point[1] = e.getY();
        toDesign.mapPoints(point);
    }

    private void haptic() { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }

    /**
     * Index of the plate a finger went down on and is still over, or -1.
     */
    private int pressedPlate = -1;
    private boolean shopPressed;   // the shop shares the main screen's hit path

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches are mapped once here, so both handlers receive design coordinates.
        design(e);
        float x = point[0], y = point[1];
        int action = e.getActionMasked();
        // Both handlers return true, so the view keeps every gesture, including ones that start
        // over nothing.
        if (screen == 0) return mainTouch(action, x, y);
        else return settingsTouch(action, x, y);
    }

    private void drawShopPlate(Canvas c, float t) {
        if (shopDim == null) return;
        // a pressed plate shrinks slightly toward its centre
        float s = shopPressed ? 0.97f : 1f;
        float hw = s * SHOP.width() / 2, hh = s * SHOP.height() / 2;
        RectF r = new RectF(SHOP.centerX() - hw, SHOP.centerY() - hh,
            SHOP.centerX() + hw, SHOP.centerY() + hh);
        sprite(c, shopDim, r, 255);
        // the lit layer flickers, with a rare dropout
        float litAlpha = shopPressed ? 1f
            : (float) (0.7 + 0.3 * Math.sin(t * 1.6 + 1.3)) - (random.nextFloat() < .01f ? 0.35f : 0f);
        // Idle lit alpha is 0.4..1.0, with a 1 % chance each frame of a 0.35 dip. The clamp keeps
        // a dip below zero from producing a negative alpha.
        sprite(c, shopLit, r, Math.round(255 * Math.max(0, Math.min(1, litAlpha))));
        // lamp halo at the plate's left end
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        // The halo is positioned from the unshrunk SHOP rect, so pressing the plate does not move
        // it.
        float lx = SHOP.left + 31, ly = SHOP.centerY() - 4;
        float flare = (float) (0.75 + 0.25 * Math.sin(t * 9 + 4.1));
        paint.setShader(new RadialGradient(lx, ly, 46,
            new int[] { rgba(255, 170, 70, Math.round(70 * flare)), 0 }, null, Shader.TileMode.CLAMP));
        c.drawCircle(lx, ly, 46, paint);
        paint.setShader(null);
        if (shopPressed) sprite(c, shopLit, r, 90); // extra glow while pressed
        paint.setXfermode(null);
    }

    /**
     * getIdentifier returns 0 for an unknown name, which gives null instead of a decode.
     */
    private Bitmap optional(String name) {
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        return id == 0 ? null : bitmap(id);
    }
    /**
     * Index of the social key being held, or -1.
     */
    private int rowPressed = -1;
    /**
     * Filled in drawSocial. socialTouch tests against the rects from the last frame, and skips
     * rects that are still empty before the first draw or for a missing key.
     */
    private final RectF[] rowRect = { new RectF(), new RectF(), new RectF() };
    /**
     * Row geometry in design units: keys 92 tall, starting at y 828, with a gap of 14.
     */
    private static final float ROW_Y = 828, ROW_H = 92, ROW_GAP = 14, ROW_X = 40;

    private void drawSocial(Canvas c, float t) {
        // the three keys are scaled to one common height
        Bitmap[] bm = { tgButton, siteButton, donateButton };
        // the row starts ROW_X from the visible left edge, but never right of ROW_X in design space
        float x = Math.min(ROW_X, Math.max(-X, -offX / scale) + ROW_X);
        // −offX / scale is the design x of the view's left edge, limited to −X. In the 2400×1080
        // example that is −370, so the row starts at −330; when the design area fills the width it
        // is 0 and the row starts at 40. A missing key is skipped without advancing x.
        for (int i = 0; i < 3; i++) {
            if (bm[i] == null) continue;
            // Width keeps the bitmap's aspect ratio at height ROW_H; a 300×120 bitmap becomes 230
            // wide.
            float w = bm[i].getWidth() * ROW_H / bm[i].getHeight();
            rowRect[i].set(x, ROW_Y, x + w, ROW_Y + ROW_H);
            x += ROW_GAP + w;
            RectF r = rowRect[i];
            if (i == 2) {
                // pulsing warm rim, donate key only
                float p = 0.55f + 0.45f * (float) Math.sin(t * 2.4);
                paint.setStyle(Paint.Style.STROKE);
                // Four outlines, each wider, farther out and fainter. At full pulse their alphas
                // are 60, 47, 34 and 21, and the pulse itself ranges from 0.1 to 1.0.
                for (int g = 0; g < 4; g++) {
                    paint.setStrokeWidth(4 + g * 5);
                    paint.setColor(rgba(255, 170, 60, Math.round((60 - g * 13) * p)));
                    float e = 2 + g * 2;
                    c.drawRoundRect(r.left - e, r.top - e, r.right + e, r.bottom + e, 16 + g * 2, 16 + g * 2, paint);
                }
                // Style, stroke width and colour go back to what the other users of paint expect.
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(0);
                paint.setColor(0xFFFFFFFF);
            }
            // A held key shrinks to 96 % about its centre.
            float hw = r.width() * (rowPressed == i ? .96f : 1) / 2, hh = r.height() * (rowPressed == i ? .96f : 1) / 2;
            sprite(c, bm[i], new RectF(r.centerX() - hw, r.centerY() - hh, r.centerX() + hw, r.centerY() + hh), 255);
        }
    }

    private boolean socialTouch(int action, float x, float y) {
        int at = -1;
        for (int i = 0; i < 3; i++) if (!rowRect[i].isEmpty() && rowRect[i].contains(x, y)) at = i;
        // Returns false, letting mainTouch try the shop and the plates, only when the finger is
        // over no key and no key is held. Once a key is held, the rest of the gesture stays here.
        if (at < 0 && rowPressed < 0) return false;
        if (action == MotionEvent.ACTION_DOWN) { rowPressed = at; haptic(); }
        else if (action == MotionEvent.ACTION_UP) {
            // Fires only when the finger lifts over the same key it went down on.
            if (rowPressed == at) {
                if (at == 0) host.openNews();
                else if (at == 1) host.openSite();
                else if (at == 2) host.openDonate();
            }
            rowPressed = -1;
        } else if (action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_MOVE && at != rowPressed))
            rowPressed = -1;
        invalidate();
        return true;
    }

    private boolean mainTouch(int action, float x, float y) {
        // An open popup takes every event; lifting the finger closes it and also clears
        // gamepadTest.
        if (journal != null) {
            if (action == MotionEvent.ACTION_UP) { journal = null; gamepadTest = false; invalidate(); }
            return true;
        }
        if (socialTouch(action, x, y)) return true;
        // Plates and the shop are laid out unshifted, so the touch is shifted back by menuDx
        // instead.
        float lx = x - menuDx;
        // once pressed, the shop plate keeps the gesture until it ends
        if (SHOP.contains(lx, y) || shopPressed) {
            if (action == MotionEvent.ACTION_DOWN) { shopPressed = true; haptic(); }
            else if (action == MotionEvent.ACTION_UP) {
                // Fires only if the press began on the shop and ends inside it.
                boolean fire = shopPressed && SHOP.contains(lx, y);
                shopPressed = false;
                if (fire) host.openShop();
            } else if (action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_MOVE && !SHOP.contains(lx, y)))
                shopPressed = false;
            invalidate();
            return true;
        }
        int hit = -1;
        // Touch rects are inset from the sprites, so the strips where sprites overlap belong to no
        // plate.
        for (int i = 0; i < 4; i++)
            if (PLATE_TOUCH[i].contains(lx, y)) hit = i;
        if (action == MotionEvent.ACTION_DOWN) {
            pressedPlate = hit;
            if (hit >= 0) haptic();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Sliding off the pressed plate cancels it for the rest of the gesture; sliding back
            // does not press it again.
            if (hit != pressedPlate) pressedPlate = -1;
        } else if (action == MotionEvent.ACTION_UP) {
            // A plate fires only if the finger lifts over the plate it went down on.
            int chosen = pressedPlate == hit ? hit : -1;
            pressedPlate = -1;
            if (chosen == 0) host.play();
            else if (chosen == 1) show(1);
            else if (chosen == 2) host.openControlsLayout();
            else if (chosen == 3) {
                journalTitle = "ЖУРНАЛ";
                // lastSession receives a callback. When it fires, the refresh is posted to the
                // view's thread and replaces the list only if the popup is still open.
                journal = config.lastSession(() -> post(() -> {
                    if (journal != null) { journal = config.lastSession(null); invalidate(); }
                }));
            }
        } else if (action == MotionEvent.ACTION_CANCEL)
            pressedPlate = -1;
        invalidate();
        return true;
    }

    private boolean settingsTouch(int action, float x, float y) {
        if (journal != null) {
            if (action == MotionEvent.ACTION_UP) { journal = null; gamepadTest = false; invalidate(); }
            return true;
        }
        // On down, the start point is recorded and the section row, preset key and item under the
        // finger are each noted. Their actions wait for the release.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x; downY = y; downAt = SystemClock.uptimeMillis();
            dragging = null; pressedNav = -1; pressedPreset = -1;
            for (int i = 0; i < NAV.length; i++)
                if (x >= 40 && x <= 375 && y >= NAV[i][0] && y <= NAV[i][1]) { pressedNav = i; haptic(); }
            for (int i = 0; i < PRESET_X.length; i++)
                if (x >= PRESET_X[i][0] && x <= PRESET_X[i][1] && y >= 183 && y <= 285)
                    { pressedPreset = i; haptic(); }
            Item item = itemAt(x, y);
            if (item != null) {
                dragging = item;
                draggingRect = slotOf(item);
                // A press directly on a slider's track jumps the value there. A press elsewhere in
                // the slot changes nothing until the finger moves.
                if (item.type == SLIDER && trackRect(draggingRect).contains(x, y)) {
                    setSlider(item, draggingRect, x);
                    haptic();
                }
                if (item.type == BUTTON)
                    for (int i = 0; i < item.buttons.length; i++)
                        if (buttonRect(draggingRect, i, item.buttons.length).contains(x, y)) {
                            item.pressedButton = i; haptic();
                        }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A slider follows the finger's x even after the finger leaves the slot.
            if (dragging != null && dragging.type == SLIDER) setSlider(dragging, draggingRect, x);
            if (dragging != null && dragging.type == KNOB) {
                // A knob drag picks the option whose tick is nearest the finger's y. It writes
                // only once the finger has moved more than 12 units vertically and the pick
                // differs from the stored option.
                int n = dragging.options.length, best = 0;
                float bd = Float.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    float d = Math.abs(optionY(dragging, draggingRect, i) - 8 - y);
                    if (d < bd) { bd = d; best = i; }
                }
                if (Math.abs(y - downY) > 12 && best != dragging.getOption.getAsInt()) {
                    dragging.setOption.accept(best); haptic(); changed();
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // A tap means under 24 units of travel and under 600 ms.
            boolean tap = Math.hypot(x - downX, y - downY) < 24
                && SystemClock.uptimeMillis() - downAt < 600;
            // The section switches only if the finger lifts inside the same row; the new section
            // opens on its first page.
            if (pressedNav >= 0 && x >= 40 && x <= 375
                && y >= NAV[pressedNav][0] && y <= NAV[pressedNav][1]) {
                section = pressedNav; page = 0; layoutPages();
            }
            // The preset applies when the finger lifts within the key's x range; y is not checked
            // on release.
            if (pressedPreset >= 0 && x >= PRESET_X[pressedPreset][0] && x <= PRESET_X[pressedPreset][1])
                applyPreset(pressedPreset);
            // a tap on the top-left area returns to the main menu
            if (tap && x >= 60 && x <= 375 && y >= 105 && y <= 230) show(0);
            // Arrows around the page indicator: a tap left of x 1090 goes back, anything else goes
            // forward, and both wrap. With three pages, going back from page 0 gives (0 + 3 − 1) %
            // 3 = 2.
            if (tap && pages.size() > 1 && y >= 105 && y <= 165 && x >= 1000 && x <= 1180)
                { page = (x < 1090 ? page + pages.size() - 1 : page + 1) % pages.size(); haptic(); }
            boolean onTrack = dragging != null && dragging.type == SLIDER
                && trackRect(draggingRect).contains(downX, downY);
            // A swipe needs more than 120 units of horizontal travel, more horizontal than
            // vertical movement, a start right of the section list, and no drag that began on a
            // slider track. Swiping left moves forward, and unlike the arrows it stops at the
            // first and last pages.
            if (!tap && !onTrack && Math.abs(x - downX) > 120 && Math.abs(x - downX) > Math.abs(y - downY)
                    && pages.size() > 1 && downX > 400) {
                page = x < downX ? Math.min(pages.size() - 1, page + 1) : Math.max(0, page - 1);
                haptic();
            }
            // Item actions run on a tap. Slider, knob and key gestures also end here whatever their
            // length, so their change is recorded and a held key is let go.
            if (dragging != null && (tap || dragging.type == SLIDER || dragging.type == KNOB || dragging.type == BUTTON)) {
                Item item = dragging;
                if (tap && item.type == TOGGLE) { item.setOn.accept(!item.getOn.getAsBoolean()); haptic(); changed(); }
                // A tap within 18 units of an option's tick, right of the knob centre + 90,
                // selects that option. A tap anywhere else in the slot cycles to the next option,
                // wrapping from last to first.
                if (tap && item.type == KNOB) {
                    int pick = -1;
                    for (int i = 0; i < item.options.length; i++)
                        if (x > knobCx(draggingRect) + 90
                            && Math.abs(optionY(item, draggingRect, i) - 8 - y) < 18)
                            pick = i;
                    item.setOption.accept(pick >= 0 ? pick
                        : (item.getOption.getAsInt() + 1) % item.options.length);
                    haptic(); changed();
                }
                // A key fires only if the release is still inside the key that was pressed.
                if (item.type == BUTTON && item.pressedButton >= 0) {
                    int b = item.pressedButton;
                    item.pressedButton = -1;
                    if (buttonRect(draggingRect, b, item.buttons.length).contains(x, y))
                        item.actions[b].run();
                }
                // Slider values were written during the drag; the gauge is updated once here.
                if (item.type == SLIDER) changed();
            }
            dragging = null;
            pressedNav = -1; pressedPreset = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture fires nothing and releases any held key.
            if (dragging != null) dragging.pressedButton = -1;
            dragging = null; pressedNav = -1; pressedPreset = -1;
        }
        invalidate();
        return true;
    }

    private int pressedNav = -1, pressedPreset = -1;
    private Item dragging;

    /**
     * Inverse of the handle placement in drawSlider, clamped to 0..1. For slot 0 the track spans
     * 456..853, so the usable width is 397 − 68 = 329, and x = 620 gives (620 − 490) / 329 ≈ 0.40.
     */
    private void setSlider(Item item, RectF r, float x) {
        RectF t = trackRect(r);
        double v = Math.max(0, Math.min(1, (x - t.left - 34) / (t.width() - 68)));
        item.setValue.accept(v);
    }

    /**
     * Returns null when the point lies in no filled slot of the current page.
     */
    private Item itemAt(float x, float y) {
        if (page >= pages.size()) return null;
        Item[] slots = pages.get(page);
        for (int s = 0; s < slots.length; s++)
            if (slots[s] != null && SLOTS[s].contains(x, y)) return slots[s];
        return null;
    }

    /**
     * Falls back to slot 0 when the item is not on the current page.
     */
    private RectF slotOf(Item item) {
        Item[] slots = pages.get(page);
        for (int s = 0; s < slots.length; s++) if (slots[s] == item) return SLOTS[s];
        return SLOTS[0];
    }

    // =======================================================================
    // model
    // =======================================================================
    void show(int which) {
        // Opening settings reloads the config, lays out the current section again and retargets
        // the needle, so values changed elsewhere show up. Every switch restarts the fade.
        if (which == 1) { config.reload(); layoutPages(); needleTarget = load(); }
        screen = which;
        fadeStart = SystemClock.uptimeMillis();
        haptic();
        invalidate();
    }

    /** Handles the back action; returns true when the view consumed it. */
    boolean back() {
        // Back closes the popup first, then leaves settings. Only on the main menu with no popup
        // does it leave the action to the caller.
        if (journal != null) { journal = null; gamepadTest = false; invalidate(); return true; }
        if (screen == 1) { show(0); return true; }
        return false;
    }

    /**
     * Called after every setting write from the view; the needle then eases toward the new
     * estimate over the next frames.
     */
    private void changed() {
        needleTarget = load();
        invalidate();
    }

    /**
     * Knobs, sliders and info lists are tall and use slots 0..3; toggles and buttons are short. A
     * short item first takes a free bottom slot on any earlier page, then any free slot on the
     * current page in the order 4, 5, 0..3. A tall item checks only slots 0..3 of the current
     * page. When nothing fits, a new page starts with the item in slot 0 or 4.
     */
    private void layoutPages() {
        pages = new ArrayList<>();
        Item[] cur = null;
        for (Item item : sections.get(section)) {
            boolean tall = item.type == KNOB || item.type == SLIDER || item.type == INFO;
            boolean placed = false;
            // short items first fill the bottom slots of any earlier page
            if (!tall) for (Item[] p : pages) {
                for (int s : new int[] { 4, 5 }) if (p[s] == null) { p[s] = item; placed = true; break; }
                if (placed) break;
            }
            if (placed) continue;
            if (cur != null) {
                // In the effects section, three sliders fill slots 0..2 and two toggles take 4 and
                // 5. The third toggle, with no bottom slot left, lands in slot 3.
                for (int s : tall ? new int[] { 0, 1, 2, 3 } : new int[] { 4, 5, 0, 1, 2, 3 }) {
                    if (cur[s] == null) { cur[s] = item; placed = true; break; }
                }
            }
            if (!placed) {
                cur = new Item[6];
                pages.add(cur);
                cur[tall ? 0 : 4] = item;
            }
        }
        // An empty section still gets one blank page, so pages is never empty after layout.
        if (pages.isEmpty()) pages.add(new Item[6]);
        // Keeps page in range when the new layout has fewer pages.
        page = Math.min(page, pages.size() - 1);
    }

    // render size for a fraction of the screen: even, and at least 320×180
    private int[] screenRes(double fraction) {
        // Both sides are rounded, made even by clearing the low bit, then raised to at least
        // 320×180. A 2400×1080 screen at 0.85 gives 2040×918; at 0.1 it would give 240×108, which
        // is raised to 320×180.
        int[] s = host.screenSize(); int w = (int) Math.round(s[0] * fraction) & ~1, h = (int) Math.round(s[1] * fraction) & ~1;
        return new int[] { Math.max(320, w), Math.max(180, h) };
    }
    // fraction of the display height the render gets, read back from r_res_vert
    private double resFraction() {
        int[] s = host.screenSize();
        // The fraction comes from r_res_vert alone, defaulting to full height. It is clamped
        // between the config's minimum fraction for this height and 1.
        double f = (double) config.cfgFloat("r_res_vert", s[1]) / s[1];
        return Math.max(LauncherConfig.minResFraction(s[1]), Math.min(1.0, f));
    }
    private void setRes(double fraction) {
        int[] r = screenRes(fraction);
        config.setCfg("r_res_hor", String.valueOf(r[0]));
        config.setCfg("r_res_vert", String.valueOf(r[1]));
    }

    /**
     * Rounded and clamped to 0..3, the range of the quality knob's four options; 2 when unset.
     */
    private int quality() { return Math.max(0, Math.min(3, Math.round(config.cfgFloat("r_quality_level", 2f)))); }
    /**
     * Any value other than exactly 1, including unset, reads as 0.
     */
    private int anisotropy() { return config.cfgFloat("r_af_level", 0f) == 1f ? 1 : 0; }
    float sharpen() {
        // METRO_PRESENT_SHARPEN holds 0..1000; returned as 0..1
        double v = Math.max(0, Math.min(1000, Float.parseFloat(config.env("METRO_PRESENT_SHARPEN", "600"))));
        // The default 600 reads as 0.6; values outside 0..1000 are clamped before dividing.
        return (float) (v / 1000);
    }
    /**
     * 16 when unset.
     */
    private float sunRange() { return config.cfgFloat("r_sun_near_range", 16f); }

    /** Rough load estimate for the gauge: pixels, quality, sun range and sharpening. */
    private float load() {
        // Relative cost: pixel share (fraction squared) times a quality factor of 0.22..0.76 times
        // a sun factor that is 1 at range 8, plus up to 0.04 for sharpening, clamped to
        // 0.03..0.98. At fraction 0.85, quality 2, range 16 and sharpen 0.6 this gives 0.7225 ×
        // 0.58 × 1.083 + 0.024 ≈ 0.48.
        double frac = resFraction();
        double pixels = frac * frac;
        double q = 0.22 + 0.18 * quality();
        double shafts = 1.0 + (sunRange() - 8) / 96.0;
        return (float) Math.max(0.03, Math.min(0.98, q * pixels * shafts + 0.04 * sharpen()));
    }

    /** The preset matching the current settings, or 5 («Свой») when none does. */
    private int activePreset() {
        // Returns the first preset whose quality, anisotropy and rounded sun range match and whose
        // fraction is within 0.03. Presets 3 and 4 differ only in sun range.
        for (int p = 0; p < 5; p++)
            if (quality() == PRESET_Q[p] && anisotropy() == PRESET_AF[p]
                && Math.abs(resFraction() - PRESET_RES[p]) < 0.03
                && Math.round(sunRange()) == PRESET_SUN[p]) return p;
        return 5; // «Свой»
    }

    /** Writes quality, anisotropy, resolution and sun range of preset p; 5 («Свой») changes nothing. */
    private void applyPreset(int p) {
        // Index 5, the custom entry, and anything higher write nothing.
        if (p >= 5) return;
        config.setCfg("r_quality_level", String.valueOf(PRESET_Q[p]));
        config.setCfg("r_af_level", String.valueOf(PRESET_AF[p]));
        setRes(PRESET_RES[p]);
        // Written with a trailing decimal point, so 16 is stored as the text 16 followed by a dot.
        config.setCfg("r_sun_near_range", PRESET_SUN[p] + ".");
        // Only section 0 is reset, because the preset's quality and anisotropy knobs live there.
        for (Item item : sections.get(0)) item.knobAngle = Float.NaN; // knobs snap to the new values
        changed();
    }

    /**
     * Rounds a 0..1 value to a whole percentage; 0.456 gives 46%.
     */
    private String percent(double v) { return Math.round(100 * v) + "%"; }

    /**
     * Builds the seven sections once, in SECTIONS order. Getters run again on every draw, so the
     * stored values always show through.
     */
    private void buildSections() {
        // Controls settings go through this wrapper over config.controls rather than config keys.
        SharedControls shared = new SharedControls(config);

        // ---- Графика ----
        List<Item> g = new ArrayList<>();
        // The knob index is written straight to r_quality_level as 0..3.
        g.add(knob("Качество графики",
            "Детали, свет и тени — общий уровень",
            new String[] { "Низкое", "Среднее", "Высокое", "Очень высокое" },
            this::quality, v -> config.setCfg("r_quality_level", String.valueOf(v))));
        // The option index, 0 or 1, is written to r_af_level, which anisotropy reads back.
        g.add(knob("Фильтрация текстур",
            "Чёткость текстур под углом",
            new String[] { "Анизотропная ×4", "Анизотропная ×16" },
            this::anisotropy, v -> config.setCfg("r_af_level", String.valueOf(v))));
        // Slider position 0..1 spans from the minimum fraction m up to full height. With m = 0.5,
        // a stored fraction of 0.75 shows at position 0.5, and dragging to 1 writes full
        // resolution.
        g.add(slider("Разрешение кадра",
            "Меньше — быстрее, больше — чётче",
            "Быстрее", "Чётче",
            () -> { double m = LauncherConfig.minResFraction(host.screenSize()[1]); return (resFraction() - m) / (1 - m); },
            v -> { double m = LauncherConfig.minResFraction(host.screenSize()[1]); setRes(m + v * (1 - m)); },
            () -> { int[] r = screenRes(resFraction()); return Math.round(resFraction() * 100) + "% · " + r[0] + "×" + r[1]; }));
        // The 0..1 position is stored as a whole number 0..1000 in the environment entry that
        // sharpen reads.
        g.add(slider("Резкость изображения",
            "Подчёркивает мелкие детали после масштабирования",
            "Мягко", "Резко",
            this::sharpen, v -> config.setEnv("METRO_PRESENT_SHARPEN", String.valueOf(Math.round(v * 1000))),
            () -> Math.round(sharpen() * 100) + "%"));
        g.add(toggle("Вертикальная синхронизация",
            "Ровная смена кадров без разрывов",
            () -> config.cfgBool("r_vsync", true),
            v -> config.setCfgBool("r_vsync", v, true)));
        g.add(toggle("Ускорения Вулкана",
            "Кэш наборов текстур и пакетные запросы",
            config::speedups, config::setSpeedups));
        sections.add(g);

        // ---- Эффекты ----
        List<Item> fx = new ArrayList<>();
        // These three sliders store the 0..1 position directly and show it as a percentage.
        fx.add(slider("Размытие в движении",
            "Смазывание кадра при резком повороте",
            "Нет", "Сильно",
            () -> (double) config.cfgFloat("sick_mblur", 0f),
            v -> config.setCfgFloat("sick_mblur", (float) v, 2),
            () -> percent(config.cfgFloat("sick_mblur", 0f))));
        fx.add(slider("Тряска камеры",
            "Покачивание при ходьбе и взрывах",
            "Нет", "Сильно",
            () -> (double) config.cfgFloat("sick_camera", 0f),
            v -> config.setCfgFloat("sick_camera", (float) v, 2),
            () -> percent(config.cfgFloat("sick_camera", 0f))));
        fx.add(slider("Замедление при ударе",
            "Эффект замедления в опасные моменты",
            "Нет", "Сильно",
            () -> (double) config.cfgFloat("sick_slowmo", 0f),
            v -> config.setCfgFloat("sick_slowmo", (float) v, 2),
            () -> percent(config.cfgFloat("sick_slowmo", 0f))));
        fx.add(toggle("Лазерный целеуказатель",
            "Луч у оружия с лазером",
            () -> config.cfgBool("g_laser", true),
            v -> config.setCfgBool("g_laser", v, false)));
        fx.add(toggle("Расширенная физика",
            "Больше обломков и частиц",
            () -> config.cfgBool("ph_advanced_physX", false),
            v -> config.setCfgBool("ph_advanced_physX", v, false)));
        // Stored as the environment text 1 or 0 rather than as a config key.
        fx.add(toggle("Совместимость текстур",
            "Декодировать на CPU при пропаже текстур. Требует больше памяти.",
            () -> "1".equals(config.env("METRO_TEXTURE_COMPAT", "0")),
            v -> config.setEnv("METRO_TEXTURE_COMPAT", v ? "1" : "0")));
        sections.add(fx);

        // ---- Изображение ----
        List<Item> im = new ArrayList<>();
        // Gamma spans 0.6..1.4: position 0.5 writes 1.0, and the default 1.0 reads back as 0.5.
        im.add(slider("Яркость",
            "Гамма изображения",
            "Темнее", "Светлее",
            () -> (config.cfgFloat("r_gamma", 1f) - 0.6) / 0.8,
            v -> config.setCfgFloat("r_gamma", (float) (0.6 + v * 0.8), 2),
            () -> String.format(Locale.ROOT, "%.2f", config.cfgFloat("r_gamma", 1f))));
        // Field of view spans 40..70: position 0.5 writes 55, and the default 45 reads back as
        // about 0.17.
        im.add(slider("Поле зрения",
            "Сколько видно по сторонам",
            "Узко", "Широко",
            () -> (config.cfgFloat("sick_fov", 45f) - 40) / 30.0,
            v -> config.setCfgFloat("sick_fov", (float) (40 + v * 30), 0),
            () -> Math.round(config.cfgFloat("sick_fov", 45f)) + "°"));
        im.add(toggle("Прицел на экране",
            "Перекрестие в центре",
            () -> config.cfgBool("g_show_crosshair", true),
            v -> config.setCfgBool("g_show_crosshair", v, true)));
        im.add(toggle("Оружие в кадре",
            "Показывать руки и оружие",
            () -> config.cfgBool("r_hud_weapon", true),
            v -> config.setCfgBool("r_hud_weapon", v, true)));
        im.add(toggle("Подсказки",
            "Короткие подсказки по управлению",
            () -> config.cfgBool("g_quick_hints", true),
            v -> config.setCfgBool("g_quick_hints", v, false)));
        im.add(toggle("Субтитры",
            "Текст реплик внизу экрана",
            () -> config.cfgBool("_show_subtitles", true),
            v -> config.setCfgBool("_show_subtitles", v, false)));
        sections.add(im);

        // ---- Звук ----
        List<Item> snd = new ArrayList<>();
        snd.add(slider("Общая громкость",
            "Все звуки игры",
            "Тише", "Громче",
            () -> (double) config.cfgFloat("s_master_volume", 0.5f),
            v -> config.setCfgFloat("s_master_volume", (float) v, 2),
            () -> percent(config.cfgFloat("s_master_volume", 0.5f))));
        snd.add(slider("Музыка",
            "Громкость музыки",
            "Тише", "Громче",
            () -> (double) config.cfgFloat("s_music_volume", 0.5f),
            v -> config.setCfgFloat("s_music_volume", (float) v, 2),
            () -> percent(config.cfgFloat("s_music_volume", 0.5f))));
        // Any stored value other than en reads as option 0.
        snd.add(knob("Язык озвучки",
            "Нужен архив sounds.ru или sounds.us",
            new String[] { "Русский", "Английский" },
            () -> config.cfg("lang_sound", "ru").equals("en") ? 1 : 0,
            v -> config.setCfg("lang_sound", v == 1 ? "en" : "ru")));
        snd.add(knob("Язык текста",
            "Меню, записи и субтитры",
            new String[] { "Русский", "Английский" },
            () -> config.cfg("lang_text", "ru").equals("en") ? 1 : 0,
            v -> config.setCfg("lang_text", v == 1 ? "en" : "ru")));
        sections.add(snd);

        // ---- Управление ----
        List<Item> c = new ArrayList<>();
        // Controls sliders convert between the 0..1 position and a stored integer range, here
        // 30..300. The default 100 sits at (100 − 30) / 270 ≈ 0.26, and position 1 stores 300.
        c.add(slider("Чувствительность обзора",
            "Поворот камеры пальцем",
            "Медленно", "Быстро",
            () -> (shared.getInt("look_sens", 100) - 30) / 270.0,
            v -> shared.putInt("look_sens", (int) Math.round(30 + v * 270)),
            () -> shared.getInt("look_sens", 100) + "%"));
        // The stored integer is used directly as the option index, with 1 as the default.
        c.add(knob("Гироскоп",
            "Камера поворачивается вместе с телефоном",
            new String[] { "Выключен", "В прицеле", "Всегда" },
            () -> shared.getInt("gyro_mode", 1),
            v -> shared.putInt("gyro_mode", v)));
        // Range 20..300; the default 100 sits at about 0.29.
        c.add(slider("Чувствительность гироскопа",
            "Насколько сильно поворот телефона",
            "Слабо", "Сильно",
            () -> (shared.getInt("gyro_sens", 100) - 20) / 280.0,
            v -> shared.putInt("gyro_sens", (int) Math.round(20 + v * 280)),
            () -> shared.getInt("gyro_sens", 100) + "%"));
        // Range 10..100; the default 60 sits at about 0.56.
        c.add(slider("Сила помощи в прицеливании",
            "Притормаживание и доводка у противника",
            "Слабо", "Сильно",
            () -> (shared.getInt("assist_str", 60) - 10) / 90.0,
            v -> shared.putInt("assist_str", (int) Math.round(10 + v * 90)),
            () -> shared.getInt("assist_str", 60) + "%"));
        c.add(toggle("Помощь в прицеливании",
            "Управление всегда остаётся у вас",
            () -> shared.getBool("assist_on", true),
            v -> shared.putBool("assist_on", v)));
        c.add(button("Раскладка кнопок",
            "Расставить кнопки и задать их размер",
            new String[] { "Расставить" },
            host::openControlsLayout));
        // Each key stores a scheme index and opens a popup describing it; the third key reuses
        // scheme 0 and also sets size to 75.
        c.add(button("Готовые раскладки",
            "Два пальца, четыре пальца или планшет",
            new String[] { "2 пальца", "4 пальца", "Планшет" },
            () -> { shared.putInt("scheme", 0); popup("РАСКЛАДКА", Arrays.asList(
                "Выбрана «Тактика» — под два больших пальца.",
                "Огонь и прицел справа, джойстик слева.")); },
            () -> { shared.putInt("scheme", 1); popup("РАСКЛАДКА", Arrays.asList(
                "Выбран «Штурм» — хват четырьмя пальцами.",
                "Второй огонь и присед — под левым указательным, прицел и прыжок — под правым.")); },
            () -> { shared.putInt("scheme", 0); shared.putInt("size", 75);
                    popup("РАСКЛАДКА", Arrays.asList(
                "Выбрана «Тактика» с мелкими кнопками (75 %) — для планшета.",
                "Размер меняется ползунком «Размер кнопок».")); }));
        // Passes the key index 0, 1 or 2 to the host.
        c.add(button("Раскладка в файле",
            "Поделиться своей расстановкой или вернуть исходную",
            new String[] { "В файл", "Из файла", "Сброс" },
            () -> host.controlsLayoutFile(0), () -> host.controlsLayoutFile(1), () -> host.controlsLayoutFile(2)));
        // Range 70..150; the default 100 sits at 0.375.
        c.add(slider("Размер кнопок",
            "Все кнопки разом",
            "Меньше", "Больше",
            () -> (shared.getInt("size", 100) - 70) / 80.0,
            v -> shared.putInt("size", (int) Math.round(70 + v * 80)),
            () -> shared.getInt("size", 100) + "%"));
        // Range 30..100; the default 90 sits at about 0.86.
        c.add(slider("Непрозрачность кнопок",
            "Насколько кнопки заметны на экране",
            "Прозрачнее", "Плотнее",
            () -> (shared.getInt("opacity", 90) - 30) / 70.0,
            v -> shared.putInt("opacity", (int) Math.round(30 + v * 70)),
            () -> shared.getInt("opacity", 90) + "%"));
        c.add(toggle("Левый курок",
            "Стрелять, не убирая палец с джойстика",
            () -> shared.getBool("left_fire", true),
            v -> shared.putBool("left_fire", v)));
        c.add(toggle("Отдача вибрацией",
            "Выстрелы и попадания по вам — в руку, с геймпадом — вибрация самой игры",
            () -> shared.getBool("haptics", true),
            v -> shared.putBool("haptics", v)));
        c.add(toggle("Ускорение обзора",
            "Быстрый взмах поворачивает дальше",
            () -> shared.getBool("look_accel", true),
            v -> shared.putBool("look_accel", v)));
        c.add(toggle("Притухание кнопок",
            "Без касаний кнопки становятся тусклее",
            () -> shared.getBool("auto_dim", true),
            v -> shared.putBool("auto_dim", v)));
        // On writes 1 and off passes null; only the exact text 1 reads as on.
        c.add(toggle("Геймпад как клавиатура",
            "Прежний режим: кнопки геймпада — клавиши и мышь",
            () -> "1".equals(config.env("METRO_GAMEPAD_KEYS", "")),
            v -> config.setEnv("METRO_GAMEPAD_KEYS", v ? "1" : null)));
        c.add(toggle("Инверсия гироскопа",
            "Наклон вверх — взгляд вниз",
            () -> shared.getBool("gyro_inv_y", false),
            v -> shared.putBool("gyro_inv_y", v)));
        sections.add(c);

        // ---- Игра ----
        List<Item> game = new ArrayList<>();
        // Rounded and clamped to the three options, with 1 as the default.
        game.add(knob("Сложность",
            "Урон противников и запас патронов",
            new String[] { "Лёгкая", "Обычная", "Сложная" },
            () -> Math.max(0, Math.min(2, Math.round(config.cfgFloat("g_game_difficulty", 1f)))),
            v -> config.setCfg("g_game_difficulty", String.valueOf(v))));
        // Only the exact texts 60, 45 and 30 map to options 1..3. Anything else, including unset,
        // reads as option 0, and choosing option 0 passes null.
        game.add(knob("Предел кадров",
            "Меньше кадров — меньше нагрев",
            new String[] { "Нет", "60", "45", "30" },
            () -> { String v = config.env("DXVK_FRAME_RATE", ""); return "60".equals(v) ? 1 : "45".equals(v) ? 2 : "30".equals(v) ? 3 : 0; },
            v -> config.setEnv("DXVK_FRAME_RATE", v == 1 ? "60" : v == 2 ? "45" : v == 3 ? "30" : null)));
        // Reads as on whenever the entry contains fps anywhere; turning it off passes null for the
        // whole entry.
        game.add(toggle("Счётчик кадров",
            "Кадры в секунду в углу экрана",
            () -> config.env("DXVK_HUD", "").contains("fps"),
            v -> config.setEnv("DXVK_HUD", v ? "fps" : null)));
        // Turning on saves the current preset and frame cap, caps frames at 45 if they were
        // unlimited or 60, and drops one preset unless it was already the lowest or custom.
        // Turning off undoes each step only while it still holds: the cap is restored while it is
        // still 45, and the preset while the lowered one is still active.
        game.add(toggle("Меньше нагрева",
            "Предел 45 кадров и графика на ступень ниже",
            () -> MetroComms.prefs(getContext()).getBoolean("cool_mode", false),
            v -> {
                SharedPreferences sp = MetroComms.prefs(getContext());
                if (v) {
                    int p = activePreset();
                    String prevFps = config.env("DXVK_FRAME_RATE", "");
                    sp.edit().putBoolean("cool_mode", true)
                        .putInt("cool_prev_preset", p).putString("cool_prev_fps", prevFps).apply();
                    if (prevFps.isEmpty() || prevFps.equals("60")) config.setEnv("DXVK_FRAME_RATE", "45");
                    if (p >= 1 && p <= 4) applyPreset(p - 1);   // one preset lower
                } else {
                    int prev = sp.getInt("cool_prev_preset", 5);
                    String prevFps = sp.getString("cool_prev_fps", "");
                    sp.edit().putBoolean("cool_mode", false).apply();
                    // Puts back the saved cap, or passes null when none was saved.
                    if ("45".equals(config.env("DXVK_FRAME_RATE", ""))) config.setEnv("DXVK_FRAME_RATE", prevFps.isEmpty() ? null : prevFps);
                    // restore only while the lowered preset is still in place
                    if (prev >= 1 && prev <= 4 && activePreset() == prev - 1) applyPreset(prev);
                }
            }));
        game.add(toggle("Автоподбор",
            "Патроны и предметы подбираются сами",
            () -> config.cfgBool("g_autopickup", true),
            v -> config.setCfgBool("g_autopickup", v, true)));
        game.add(toggle("Быстрая смена оружия",
            "Без анимации смены",
            () -> config.cfgBool("fast_wpn_change", false),
            v -> config.setCfgBool("fast_wpn_change", v, false)));
        game.add(toggle("Инверсия обзора",
            "Мышь и геймпад: вверх — вниз",
            () -> config.cfgBool("invert_y_axis", false),
            v -> config.setCfgBool("invert_y_axis", v, true)));
        sections.add(game);

        // ---- Прочее ----
        List<Item> other = new ArrayList<>();
        other.add(info("Устройство", () -> {
            List<String> lines = new ArrayList<>();
            lines.add(host.gpuLine());
            int[] s = host.screenSize();
            lines.add("Экран: " + s[0] + "×" + s[1]);
            // Evaluated on every frame, so this line changes as soon as the profile appears.
            lines.add(config.profileExists()
                ? "Профиль игры найден" : "Профиль появится после первого запуска");
            return lines;
        }));
        other.add(info("Папка игры", () -> {
            List<String> lines = new ArrayList<>();
            String tree = config.gameTree();
            // Shows the last path segment of the chosen tree with its percent-encoding decoded.
            lines.add(tree == null ? "Не выбрана: используются данные приложения"
                : "Выбрана: " + Uri.decode(tree.substring(tree.lastIndexOf('/') + 1)));
            lines.add("Нужна полная папка игры на устройстве");
            // The warning lines appear only while this marker file exists in the app's files
            // directory.
            File warn = new File(getContext().getFilesDir(), "archive-warning.txt");
            if (warn.isFile()) {
                lines.add("Внимание: архивы игры в незнакомом формате — похоже на Redux или перепаковку, игра может падать.");
                lines.add("Нужна оригинальная Metro 2033 (2010) из GOG или Steam.");
            }
            return lines;
        }));
        other.add(info("Последний запуск", () -> {
            // The callback only requests a redraw, which fetches the list again; at most the first
            // four lines are shown.
            List<String> lines = config.lastSession(() -> postInvalidate());
            return lines.size() > 4 ? lines.subList(0, 4) : lines;
        }));
        other.add(info("О сборке", () -> {
            List<String> lines = new ArrayList<>();
            // If package info cannot be read, the version line is simply left out.
            try {
                lines.add("Версия " + getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName);
            } catch (Exception ignored) { }
            lines.add("Журнал разработки пишется каждую секунду");
            lines.add("Шрифт ПТ Санс Нэрроу — открытая лицензия");
            return lines;
        }));
        // METRO_BC_ETC2: unset = auto, "1" = on, "0" = off
        other.add(knob("Сжатие текстур",
            "Меньше памяти, но возможны рывки",
            new String[] { "Авто", "Вкл", "Выкл" },
            () -> { String v = config.env("METRO_BC_ETC2", ""); return "1".equals(v) ? 1 : "0".equals(v) ? 2 : 0; },
            v -> config.setEnv("METRO_BC_ETC2", v == 1 ? "1" : v == 2 ? "0" : null)));
        other.add(button("Папка игры",
            "Поиск по устройству или выбор вручную",
            new String[] { "Найти", "Выбрать" },
            host::findGameFolder, host::pickGameFolder));
        other.add(button("Проверка файлов игры",
            "Чего не хватает и что можно удалить",
            new String[] { "Проверить" },
            host::checkGameFiles));
        other.add(button("Сохранения",
            "Список, копия в файл и возврат",
            new String[] { "Список", "Копия", "Вернуть" },
            () -> host.saves(0), () -> host.saves(1), () -> host.saves(2)));
        other.add(button("Геймпад",
            "Проверка кнопок и стиков",
            new String[] { "Проверить" },
            host::gamepadTest));
        // Applies the chosen preset at once and shows its report in a popup.
        other.add(button("Автоподбор графики",
            "Пресет под видеокарту и память телефона",
            new String[] { "Подобрать" },
            () -> popup("НАСТРОЙКИ ПОДОБРАНЫ", autoPreset())));
        other.add(info("Драйвер Вулкана", host::vulkanDriverInfo));
        other.add(button("Свой драйвер",
            "Turnip и другие сборки Mesa (.so или .zip)",
            new String[] { "Выбрать", "Системный" },
            () -> host.pickVulkanDriver(true), () -> host.pickVulkanDriver(false)));
        other.add(button("Уведомления и диагностика",
            "Новости, обновления и отправка журналов",
            new String[] { "Открыть" },
            host::openCommunicationSettings));
        other.add(button("Сброс управления",
            "Чувствительность, гироскоп, помощь в наведении, размер кнопок",
            new String[] { "Сбросить" },
            () -> {
                // Removing the keys makes every controls getter fall back to its default; changed
                // then redraws with those defaults.
                for (String k : new String[] { "look_sens", "gyro_mode", "gyro_sens", "assist_str",
                        "assist_on", "size", "opacity", "left_fire", "haptics", "look_accel",
                        "auto_dim", "gyro_inv_y" }) shared.remove(k);
                changed();
            }));
        sections.add(other);
    }

    // --- the controls preference store --------------
    static final class SharedControls {
        /**
         * Thin wrapper over config.controls; each put or remove opens its own edit and applies it,
         * so a reset applies one edit per key.
         */
        private final LauncherConfig config;
        SharedControls(LauncherConfig config) { this.config = config; }
        int getInt(String k, int d) { return config.controls.getInt(k, d); }
        boolean getBool(String k, boolean d) { return config.controls.getBoolean(k, d); }
        void putInt(String k, int v) { config.controls.edit().putInt(k, v).apply(); }
        void putBool(String k, boolean v) { config.controls.edit().putBoolean(k, v).apply(); }
        void remove(String k) { config.controls.edit().remove(k).apply(); }
    }
}
