/*
 * Builds a full-screen, immersive shop screen entirely in code. A rail on the left holds category
 * tabs and a back button, and a top bar holds the token balance. Below them a scrolling content
 * area shows the promo showcase, the backpack, or a grid for one category. Prices and the wallet
 * are fetched on worker threads, and each result is swapped into the shared fields (prices,
 * limits, packs, backpack, orders, balance) on the main thread before the views are rebuilt by
 * render() and buildTabs(). Item details and top-up open as a centered panel on a dimmed sheet
 * layer, and short messages appear in a fading toast at the bottom.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetroShopActivity extends Activity {
	/**
	 * Colour constants are packed ARGB ints used for every background, stroke and text colour
	 * below.
	 */
	private static final int PANEL=0xff101113, CARD=0xff141518, LINE=0x33e9dfc6;
	private static final int CREAM=0xffe9dfc6, MUTED=0xff8a8270, DESC=0xffb9b29c;
	private static final int AMBER=0xfff2b55c, AMBER_DEEP=0xffb86e1c, AMBER_INK=0xff2a1a06, RED=0xffb3261e;
	private static final String BACKPACK="backpack", SHOWCASE="showcase";
	// порядок задаёт номер картинки категории: shop_ic_0, shop_ic_1, …
	private static final String[] ICON_ORDER={SHOWCASE,BACKPACK,"ammo","gear","throw","melee",
		"pistol","rifle","shotgun","air"};

	/**
	 * Server price per catalog slot, filled only by refresh(). A missing key means the price is
	 * not known yet: the card shows "…" and the item sheet disables its buy button.
	 */
	private final Map<Integer,Integer> prices=new HashMap<>();
	/**
	 * Maximum quantity per purchase for each slot. A slot with no entry is treated as 1, and the
	 * quantity stepper only appears when the limit is above 1.
	 */
	private final Map<Integer,Integer> limits=new HashMap<>();
	/**
	 * Replaced wholesale on the main thread by refresh() and refreshBalance(), and swapped for an
	 * empty array when the server omits them, so readers never see null.
	 */
	private JSONArray packs=new JSONArray(), backpack=new JSONArray(), orders=new JSONArray();
	/**
	 * The custom top-up bounds keep these defaults until the price response carries a "custom"
	 * object. A balance of -1 means "not loaded yet" and shows as "…".
	 */
	private int customMin=50, customMax=15_000, balance=-1;
	/**
	 * Key of the tab currently shown: SHOWCASE, BACKPACK or a catalog category key. It is the only
	 * UI state kept across recreation, and payNote replaces the default payment line in the top-up
	 * sheet when it is not empty.
	 */
	private String category=SHOWCASE, payNote="";
	/**
	 * Display density set in onCreate. px() multiplies by it, so any px() call made before it is
	 * assigned yields 0.
	 */
	private float dp;
	private MetroShopApi api;
	private MetroShopCatalog catalog;
	private Typeface bold, regular;

	private FrameLayout root;
	private LinearLayout tabs, content;
	private ScrollView contentScroll;
	private TextView titleView, subtitleView, balanceView, toast;
	/**
	 * Dimmed full-screen overlay that holds at most one panel; openSheet removes any previous
	 * panel first.
	 */
	private FrameLayout sheetLayer;
	private Showcase showcase;
	/**
	 * Rebuild callback for the open sheet, run after a price refresh lands. Only the top-up sheet
	 * sets it; closeSheet clears it.
	 */
	private Runnable sheetRefresh;
	/**
	 * Main-thread handler shared by the toast auto-hide and the showcase auto-advance timer.
	 */
	private final Handler ui=new Handler(Looper.getMainLooper());
	/**
	 * Fades the toast out. It is only posted by say(), which runs after onCreate has created the
	 * toast.
	 */
	private final Runnable hideToast=()->toast.animate().alpha(0).setDuration(260).start();

	/**
	 * View construction must finish before buildTabs(), render() and refresh() run, because those
	 * write into tabs, content, titleView and balanceView.
	 */
	@Override protected void onCreate(Bundle saved){
		super.onCreate(saved);
		// On API 30 and above, the window is made non-translucent unless the stored "gpu_renderer"
		// preference contains one specific renderer name.
		if(Build.VERSION.SDK_INT>=30
				&& !MetroComms.prefs(this).getString("gpu_renderer","")
				.contains("PowerVR"))setTranslucent(false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Lets the layout extend into the display cutout on every edge, matching the full-screen
		// flags.
		if(Build.VERSION.SDK_INT>=30){
			WindowManager.LayoutParams lp=getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			getWindow().setAttributes(lp);
		}
		// Must come before the first px() call below; every size in the layout depends on it.
		dp=getResources().getDisplayMetrics().density;
		api=new MetroShopApi(this);
		catalog=MetroShopCatalog.get(this);
		bold=MetroStyle.bold(this); regular=MetroStyle.regular(this);
		// Restores the last tab after recreation and falls back to the showcase.
		if(saved!=null)category=saved.getString("category",SHOWCASE);

		root=new FrameLayout(this);
		root.setBackgroundColor(0xff07080a);
		// The background art sits at 55% opacity, with a left-to-right dark gradient laid over it.
		ImageView scene=image("shop_bg",ImageView.ScaleType.CENTER_CROP);
		scene.setAlpha(0.55f); root.addView(scene,new FrameLayout.LayoutParams(-1,-1));
		View shade=new View(this);
		shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xf0060708,0xb0060708,0xc8060708}));
		root.addView(shade,new FrameLayout.LayoutParams(-1,-1));

		LinearLayout page=new LinearLayout(this);
		root.addView(page,new FrameLayout.LayoutParams(-1,-1));

		// The rail width is computed before any layout pass, so screenW() falls back to the
		// display metrics width here.
		page.addView(buildRail(),new LinearLayout.LayoutParams(railWidth(),-1));

		LinearLayout main=new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setPadding(px(16),px(10),px(16),0);
		main.addView(buildTop(),new LinearLayout.LayoutParams(-1,px(56)));
		contentScroll=new ScrollView(this);
		contentScroll.setVerticalScrollBarEnabled(false);
		contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		contentScroll.setVerticalFadingEdgeEnabled(true);
		contentScroll.setFadingEdgeLength(px(20));
		content=new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0,px(6),0,px(18));
		// Stops cards and rows inside the scroll from taking focus, so none of them can claim
		// focus while the list is rebuilt.
		content.setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);
		contentScroll.addView(content);
		// A zero height with weight 1 makes the scroll fill everything below the 56dp top bar.
		main.addView(contentScroll,new LinearLayout.LayoutParams(-1,0,1));
		page.addView(main,new LinearLayout.LayoutParams(0,-1,1));

		toast=new TextView(this);
		toast.setTypeface(bold); toast.setTextSize(15); toast.setTextColor(CREAM);
		toast.setGravity(Gravity.CENTER); toast.setPadding(px(18),px(10),px(18),px(10));
		// The toast starts fully transparent; say() fades it in and hideToast fades it out again.
		toast.setBackground(round(0xf0121315,22,0x88f2b55c)); toast.setAlpha(0);
		toast.setMaxWidth(px(560));
		FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		tp.bottomMargin=px(16); root.addView(toast,tp);

		// Added last, so it draws above the page and the toast. A tap on the dimmed area closes
		// the sheet, while panels are clickable and absorb taps inside them.
		sheetLayer=new FrameLayout(this);
		sheetLayer.setVisibility(View.GONE);
		sheetLayer.setBackgroundColor(0xb8000000);
		sheetLayer.setOnClickListener(v->closeSheet());
		root.addView(sheetLayer,new FrameLayout.LayoutParams(-1,-1));

		setContentView(root);
		// The first render uses empty prices and an empty wallet; refresh() then loads both
		// asynchronously and redraws.
		buildTabs();
		render();
		refresh();
	}

	/**
	 * Only the category survives recreation; prices and the wallet are fetched again.
	 */
	@Override protected void onSaveInstanceState(Bundle out){
		super.onSaveInstanceState(out); out.putString("category",category);
	}
	/**
	 * Runs on every return to the screen, for example after the payment activity. It restores the
	 * immersive flags, reloads the wallet so a top-up shows up, and restarts the carousel timer.
	 */
	@Override protected void onResume(){
		super.onResume(); immersive(); refreshBalance();
		if(showcase!=null)showcase.resume();
	}
	/**
	 * Stops the carousel auto-advance while the screen is not in the foreground.
	 */
	@Override protected void onPause(){ super.onPause(); if(showcase!=null)showcase.pause(); }
	@Override public void onWindowFocusChanged(boolean focus){
		super.onWindowFocusChanged(focus); if(focus)immersive();
	}
	/**
	 * Back first closes an open sheet, then returns from any other tab to the showcase, and only
	 * leaves the screen from the showcase.
	 */
	@Override public void onBackPressed(){
		if(sheetLayer.getVisibility()==View.VISIBLE)closeSheet();
		else if(!SHOWCASE.equals(category))select(SHOWCASE);
		else super.onBackPressed();
	}

	/**
	 * Sticky immersive mode hides the status and navigation bars. It is reapplied on resume and on
	 * focus gain so the bars hide again after the system shows them.
	 */
	private void immersive(){
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
	/**
	 * Converts dp to whole pixels. For example, at density 2.75, px(16) = round(44.0) = 44.
	 */
	private int px(float v){ return Math.round(v*dp); }
	/**
	 * Before the first layout the root reports width 0, so the display metrics width is used
	 * instead; screenH() does the same for height.
	 */
	private int screenW(){ return root!=null&&root.getWidth()>0?root.getWidth()
		:getResources().getDisplayMetrics().widthPixels; }
	private int screenH(){ return root!=null&&root.getHeight()>0?root.getHeight()
		:getResources().getDisplayMetrics().heightPixels; }
	/**
	 * The rail is 21% of the screen width, clamped between 168dp and 220dp. At density 2 and width
	 * 2400px: 2400·0.21 = 504, which is clamped to px(220) = 440.
	 */
	private int railWidth(){ return Math.max(px(168),Math.min(px(220),Math.round(screenW()*0.21f))); }
	/**
	 * Subtracts the rail and the 16dp horizontal padding on each side of the main column.
	 * Continuing the example: 2400 − 440 − 64 = 1896px.
	 */
	private int contentWidth(){ return screenW()-railWidth()-px(32); }

	/**
	 * Builds the left rail: a logo row, a rule, a scrolling tab container that stays empty until
	 * buildTabs() fills it, and a back button pinned at the bottom.
	 */
	private View buildRail(){
		LinearLayout rail=new LinearLayout(this);
		rail.setOrientation(LinearLayout.VERTICAL);
		rail.setPadding(px(10),px(10),px(10),px(10));
		rail.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xf2090a0b,0xe00c0d0f}));
		LinearLayout logo=new LinearLayout(this);
		logo.setGravity(Gravity.CENTER_VERTICAL);
		logo.setPadding(px(4),0,0,px(8));
		logo.addView(image("shop_coin",ImageView.ScaleType.FIT_CENTER),
			new LinearLayout.LayoutParams(px(34),px(34)));
		TextView mark=text("МАГАЗИН",23,true,CREAM); mark.setLetterSpacing(0.10f);
		mark.setPadding(px(8),0,0,0);
		logo.addView(mark); rail.addView(logo,new LinearLayout.LayoutParams(-1,px(48)));
		View rule=new View(this);
		rule.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0x99f2b55c,0x00f2b55c}));
		LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,px(1));
		rp.bottomMargin=px(8); rail.addView(rule,rp);

		ScrollView scroll=new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroll.setVerticalFadingEdgeEnabled(true);
		scroll.setFadingEdgeLength(px(28));
		// buildTabs() writes into this container, so it must exist before the first buildTabs()
		// call in onCreate.
		tabs=new LinearLayout(this);
		tabs.setOrientation(LinearLayout.VERTICAL); scroll.addView(tabs);
		rail.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));

		LinearLayout back=new LinearLayout(this);
		back.setGravity(Gravity.CENTER);
		back.setBackground(round(0xcc17181b,10,LINE));
		TextView ic=text("‹",26,true,AMBER); ic.setPadding(0,0,px(8),px(3)); back.addView(ic);
		back.addView(text("НАЗАД",16,true,CREAM)); pressable(back);
		// Finishes the screen at once, without the sheet and category steps that onBackPressed
		// takes.
		back.setOnClickListener(v->finish());
		LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,px(44)); bp.topMargin=px(8);
		rail.addView(back,bp); return rail;
	}

	/**
	 * Builds the title block and the balance pill, and assigns titleView, subtitleView and
	 * balanceView, which render() and showBalance() update later.
	 */
	private View buildTop(){
		LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout titles=new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
		titleView=text("",24,true,CREAM); titleView.setLetterSpacing(0.08f); titles.addView(titleView);
		subtitleView=text("",13,false,DESC); subtitleView.setSingleLine(true);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END); titles.addView(subtitleView);
		top.addView(titles,new LinearLayout.LayoutParams(0,-2,1));

		// баланс и кнопка «пополнить»
		LinearLayout pill=new LinearLayout(this); pill.setGravity(Gravity.CENTER_VERTICAL);
		pill.setPadding(px(8),0,px(4),0);
		pill.setBackground(round(0xe00d0e10,22,0x77f2b55c));
		pill.addView(image("shop_coin",ImageView.ScaleType.FIT_CENTER),
			new LinearLayout.LayoutParams(px(28),px(28)));
		balanceView=text("…",20,true,CREAM); balanceView.setPadding(px(8),0,px(10),0);
		pill.addView(balanceView);
		TextView plus=text("+",28,true,AMBER_INK); plus.setGravity(Gravity.CENTER);
		plus.setPadding(0,0,0,px(2)); plus.setBackground(amberButton(17));
		pill.addView(plus,new LinearLayout.LayoutParams(px(34),px(34)));
		// The whole pill, not just the plus sign, opens the top-up sheet.
		pressable(pill); pill.setOnClickListener(v->topup());
		top.addView(pill,new LinearLayout.LayoutParams(-2,px(44))); return top;
	}

	// ── каталог ────────────────────────────────────────────────────────
	private void buildTabs(){
		// Rebuilds every tab from scratch, so the highlight and counts always match the current
		// category, backpack and orders. It is called on tab changes and after every wallet
		// reload.
		tabs.removeAllViews();
		// The backpack badge counts the "n" of every backpack entry plus one per order flagged
		// "equip". For example, entries with n=2 and n=1 plus one equip order give 4.
		int inPack=0;
		for(int i=0;i<backpack.length();i++)inPack+=backpack.optJSONObject(i).optInt("n");
		for(int i=0;i<orders.length();i++){ JSONObject o=orders.optJSONObject(i);
			if(o!=null&&o.optBoolean("equip"))inPack++; }
		// A LinkedHashMap keeps insertion order, so the showcase and backpack tabs always come
		// first, followed by the catalog categories. A catalog key equal to either one would only
		// replace that label and keep its position.
		LinkedHashMap<String,String> all=new LinkedHashMap<>();
		all.put(SHOWCASE,"Витрина"); all.put(BACKPACK,"Рюкзак"); all.putAll(catalog.categories);
		for(Map.Entry<String,String> c:all.entrySet()){
			boolean on=c.getKey().equals(category);
			LinearLayout tab=new LinearLayout(this); tab.setGravity(Gravity.CENTER_VERTICAL);
			tab.setPadding(px(10),0,px(10),0);
			if(on){
				GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[]{0x88b86e1c,0x22b86e1c});
				g.setCornerRadius(px(9)); g.setStroke(px(1),0x88f2b55c);
				tab.setBackground(g);
			}
			// The icon is picked by the key's position in ICON_ORDER, so a category missing from
			// that list gets icon 0.
			ImageView icon=image(iconName(c.getKey()),ImageView.ScaleType.FIT_CENTER);
			icon.setColorFilter(on?AMBER:CREAM); icon.setAlpha(on?1f:0.72f);
			tab.addView(icon,new LinearLayout.LayoutParams(px(26),px(26)));
			TextView label=text(c.getValue().toUpperCase(new Locale("ru")),
				15,true,on?AMBER:CREAM); label.setAlpha(on?1f:0.82f);
			label.setPadding(px(10),0,0,0); label.setMaxLines(1);
			// The label is capped at one line and shrinks from 15sp down to 11sp, so long names
			// fit the rail width.
			label.setAutoSizeTextTypeUniformWithConfiguration(11,15,1,TypedValue.COMPLEX_UNIT_SP);
			label.setGravity(Gravity.CENTER_VERTICAL);
			tab.addView(label,new LinearLayout.LayoutParams(0,-1,1));
			// The backpack tab shows the pack count and the showcase tab shows nothing. Every
			// other tab shows how many enabled items it has; a zero count adds no badge.
			int count=BACKPACK.equals(c.getKey())?inPack:
				SHOWCASE.equals(c.getKey())?0:itemsOf(c.getKey()).size();
			if(count>0){
				TextView n=text(String.valueOf(count),12,true,
					BACKPACK.equals(c.getKey())?AMBER_INK:MUTED);
				if(BACKPACK.equals(c.getKey())){
					n.setBackground(amberButton(9)); n.setPadding(px(6),0,px(6),0);
				}
				n.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(-2,-2);
				np.leftMargin=px(6); tab.addView(n,np);
			}
			pressable(tab); tab.setOnClickListener(v->select(c.getKey()));
			LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,px(44));
			p.bottomMargin=px(4); tabs.addView(tab,p);
		}
	}

	/**
	 * Tapping the active tab only scrolls back to the top. Otherwise the tabs and content are
	 * rebuilt, the scroll jumps to the top, and the content slides in.
	 */
	private void select(String key){
		if(key.equals(category)){ contentScroll.smoothScrollTo(0,0);return; }
		category=key; buildTabs(); render(); contentScroll.scrollTo(0,0);
		content.setAlpha(0); content.setTranslationY(px(10));
		content.animate().alpha(1).translationY(0).setDuration(180).start();
	}

	/**
	 * The old showcase is paused before its reference is dropped, so its auto-advance callback is
	 * removed from the shared handler.
	 */
	private void render(){
		content.removeAllViews();
		if(showcase!=null){ showcase.pause(); showcase=null; }
		String[] head=heading(category);
		titleView.setText(head[0]); subtitleView.setText(head[1]);
		if(SHOWCASE.equals(category))renderShowcase();
		else if(BACKPACK.equals(category))renderBackpack();
		else grid(itemsOf(category));
	}

	/**
	 * Known keys get fixed titles and subtitles. Any other key falls back to its catalog name in
	 * upper case with an empty subtitle, or to empty strings when the catalog lacks the key.
	 */
	private String[] heading(String key){
		switch(key){
			case SHOWCASE: return new String[]{"ВИТРИНА","Лучшее из лавки на одном экране"};
			case BACKPACK: return new String[]{"РЮКЗАК","Купленное оружие ждёт здесь — берите в игру, когда нужно"};
			case "ammo": return new String[]{"ПАТРОНЫ","Пачки приходят прямо в подсумок"};
			case "gear": return new String[]{"СНАРЯЖЕНИЕ","Аптечки, фильтры и всё, чтобы вернуться с поверхности"};
			case "throw": return new String[]{"ГРАНАТЫ И НОЖИ","Метательное — сразу в подсумок"};
			case "melee": return new String[]{"БЛИЖНИЙ БОЙ","Когда патроны на исходе"};
			case "pistol": return new String[]{"РЕВОЛЬВЕРЫ","Оружие ложится в рюкзак, в игру — одним касанием"};
			case "rifle": return new String[]{"АВТОМАТЫ","Оружие ложится в рюкзак, в игру — одним касанием"};
			case "shotgun": return new String[]{"ДРОБОВИКИ","Оружие ложится в рюкзак, в игру — одним касанием"};
			case "air": return new String[]{"ПНЕВМАТИКА","Бесшумно и без пороха. Оружие ложится в рюкзак"};
		}
		String n=catalog.categories.get(key);
		return new String[]{n==null?"":n.toUpperCase(new Locale("ru")),""};
	}

	/**
	 * The carousel height is 30% of the content width, clamped to 200–270dp. At density 2 with
	 * 1896px of content: 569 is clamped to 540.
	 */
	private void renderShowcase(){
		showcase=new Showcase();
		int h=Math.max(px(200),Math.min(px(270),Math.round(contentWidth()*0.30f)));
		LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,h); sp.bottomMargin=px(14);
		// Starts the auto-advance timer right after the carousel is attached.
		content.addView(showcase,sp); showcase.resume();
		// Hand-picked slot lists. Any slot the catalog does not know or has disabled simply drops
		// out of the row.
		section("ХИТЫ","Чаще всего берут на станциях",null,
			slots(1,5,6,28,38,35,7,10,30));
		section("ЛУЧШЕЕ ОРУЖИЕ","Довоенное и самое мощное самодельное",
			"rifle",slots(31,33,37,41,39,36,29,25));
		section("ПАТРОНЫ","Военные патроны — валюта метро и самый сильный выстрел",
			"ammo",itemsOf("ammo"));
		// itemsOf returns a new list, so throwables can be appended to the gear list. The "all"
		// link still leads to the gear tab only.
		List<MetroShopCatalog.Item> gear=itemsOf("gear"); gear.addAll(itemsOf("throw"));
		section("СНАРЯЖЕНИЕ И МЕТАТЕЛЬНОЕ","Без противогаза на поверхность не выйти",
			"gear",gear);
	}
	/**
	 * Keeps the argument order, skipping slots that bySlot does not resolve or whose item is
	 * disabled.
	 */
	private List<MetroShopCatalog.Item> slots(int... slotIds){
		List<MetroShopCatalog.Item> out=new ArrayList<>();
		for(int s:slotIds){ MetroShopCatalog.Item i=catalog.bySlot(s); if(i!=null&&i.enabled)out.add(i); }
		return out;
	}
	/**
	 * Linear scan in catalog order over enabled items of one category, returning a fresh list on
	 * each call.
	 */
	private List<MetroShopCatalog.Item> itemsOf(String key){
		List<MetroShopCatalog.Item> out=new ArrayList<>();
		for(MetroShopCatalog.Item i:catalog.items)
			if(i.enabled&&i.category.equals(key))out.add(i);
		return out;
	}

	/**
	 * An empty list adds nothing, so no header appears without cards. A null link omits the "all"
	 * link.
	 */
	private void section(String title,String sub,String link,List<MetroShopCatalog.Item> items){
		if(items.isEmpty())return;
		LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.BOTTOM);
		View bar=new View(this); bar.setBackground(round(AMBER,2,0));
		LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(px(4),px(20));
		bl.rightMargin=px(8); bl.bottomMargin=px(3); head.addView(bar,bl);
		TextView t=text(title,18,true,CREAM); t.setLetterSpacing(0.06f); head.addView(t);
		TextView s=text(sub,12,false,MUTED); s.setPadding(px(10),0,0,px(3));
		s.setSingleLine(true); s.setEllipsize(TextUtils.TruncateAt.END);
		head.addView(s,new LinearLayout.LayoutParams(0,-2,1));
		if(link!=null){
			TextView all=text("Все ›",15,true,AMBER);
			all.setPadding(px(10),px(4),0,px(2)); all.setOnClickListener(v->select(link));
			head.addView(all);
		}
		LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.bottomMargin=px(8);
		content.addView(head,hp);
		HorizontalScrollView row=new HorizontalScrollView(this);
		row.setHorizontalScrollBarEnabled(false); row.setOverScrollMode(View.OVER_SCROLL_NEVER);
		row.setClipToPadding(false);
		LinearLayout strip=new LinearLayout(this); row.addView(strip);
		// показываем чуть больше, чтобы было видно что лента уходит вправо
		float cols=Math.max(3.4f,(float)contentWidth()/px(170));
		// Columns are fractional (content width over 170dp, at least 3.4), so the last visible
		// card is cut off. At density 2 with 1896px: cols = 5.576, and w = (1896 − 20·4.576)/5.576
		// ≈ 324px.
		int w=cardWidth(cols);
		for(int i=0;i<items.size();i++){
			LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,-2);
			if(i>0)p.leftMargin=px(10);
			strip.addView(card(items.get(i),w),p);
		}
		LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); rp.bottomMargin=px(16);
		content.addView(row,rp);
	}

	/**
	 * Splits the content width into equal cards after removing a 10dp gap between each neighbour.
	 * For example, 3 columns over 1000px at density 2 give (1000 − 40)/3 = 320.
	 */
	private int cardWidth(float columns){
		return Math.round((contentWidth()-px(10)*(columns-1))/columns);
	}

	/**
	 * Whole columns from content width over 148dp, clamped to 3..6. At 1896px and density 2,
	 * 1896/296 = 6. The first item always opens a row, so row is set before it is used.
	 */
	private void grid(List<MetroShopCatalog.Item> items){
		int cols=Math.max(3,Math.min(6,contentWidth()/px(148)));
		int w=cardWidth(cols);
		LinearLayout row=null;
		for(int i=0;i<items.size();i++){
			if(i%cols==0){
				row=new LinearLayout(this);
				LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
				p.bottomMargin=px(10); content.addView(row,p);
			}
			LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,-2);
			if(i%cols>0)p.leftMargin=px(10);
			row.addView(card(items.get(i),w),p);
		}
	}

	/**
	 * A fixed-width product card clipped to 12dp corners, with the border drawn as a foreground
	 * over the art. The art height is 72% of the width, and a tap opens the item sheet.
	 */
	private View card(MetroShopCatalog.Item item,int width){
		FrameLayout frame=new FrameLayout(this); clip(frame,12);
		frame.setBackgroundColor(CARD);
		frame.setForeground(round(0,12,LINE));
		LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);

		FrameLayout art=new FrameLayout(this);
		art.addView(itemArt(item),new FrameLayout.LayoutParams(-1,-1));
		View fade=new View(this);
		// The first two gradient stops have a zero alpha byte, so the upper art stays clear and
		// only the bottom third blends into the card colour.
		fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0x141518,0x141518,CARD}));
		art.addView(fade,new FrameLayout.LayoutParams(-1,-1));
		// Badges starting with "×" show the ammo pack size, in a dark chip at the top end. All
		// other badges are red and sit at the top start.
		String badge=badge(item);
		if(badge!=null){
			TextView b=text(badge,11,true,badge.startsWith("×")?CREAM:0xfffff3e0);
			b.setLetterSpacing(0.06f); b.setPadding(px(7),px(1),px(7),px(2));
			b.setBackground(round(badge.startsWith("×")?0xcc0d0e10:RED,5,
				badge.startsWith("×")?LINE:0));
			FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,-2,
				Gravity.TOP|(badge.startsWith("×")?Gravity.END:Gravity.START));
			bp.setMargins(px(7),px(7),px(7),0); art.addView(b,bp);
		}
		box.addView(art,new LinearLayout.LayoutParams(-1,Math.round(width*0.72f)));

		LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
		info.setPadding(px(10),px(2),px(10),px(9));
		TextView name=text(item.name,15,true,CREAM);
		// две строки ВСЕГДА — иначе короткое название прилипает к цене,
		// а цена уезжает вниз, и ряд карт теряет общую линию
		name.setMaxLines(2); name.setMinLines(2);
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setLineSpacing(0,0.92f); info.addView(name);
		// A null price (not loaded or not sold) renders as a muted "…".
		info.addView(priceRow(prices.get(item.slot),17,20),
			new LinearLayout.LayoutParams(-1,px(26)));
		box.addView(info);

		frame.addView(box); pressable(frame);
		frame.setOnClickListener(v->showItem(item)); return frame;
	}

	/**
	 * Fixed slot sets get marketing labels. Any other slot shows "×unit" only when item.ammo() is
	 * true, and null (no badge) otherwise.
	 */
	private String badge(MetroShopCatalog.Item item){
		switch(item.slot){
			case 1: case 5: case 28: return "ХИТ";
			case 30: case 31: case 32: case 33: return "ДОВОЕННОЕ";
			case 37: case 40: case 41: return "РЕДКОЕ";
			default: return item.ammo()?"×"+item.unit:null;
		}
	}

	/**
	 * The coin is always child 0 and the amount TextView is always child 1. showItem and Showcase
	 * reach the text through getChildAt(1), so this order must not change.
	 */
	private LinearLayout priceRow(Integer price,float size,int coinPx){
		LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(image("shop_coin",ImageView.ScaleType.FIT_CENTER),
			new LinearLayout.LayoutParams(px(coinPx),px(coinPx)));
		TextView t=text(price==null?"…":group(price),size,true,price==null?MUTED:AMBER);
		t.setPadding(px(6),0,0,0); row.addView(t); return row;
	}

	/**
	 * Tries the per-slot art named with a two-digit slot, for example slot 5 → "shop_it_05". When
	 * no such drawable exists, it falls back to the tinted, padded category icon.
	 */
	private ImageView itemArt(MetroShopCatalog.Item item){
		ImageView art=image(String.format(Locale.ROOT,"shop_it_%02d",item.slot),ImageView.ScaleType.CENTER_CROP);
		if(art.getDrawable()==null){
			art=image(iconName(item.category),ImageView.ScaleType.CENTER_INSIDE);
			art.setColorFilter(0x55e9dfc6); art.setPadding(px(24),px(24),px(24),px(24));
		}
		return art;
	}

	// ── карточка товара (шторка) ───────────────────────────────────────
	private void showItem(MetroShopCatalog.Item item){
		// The item sheet is 80% of the screen width, capped at 780dp, with the art on the left and
		// the details and buy controls on the right.
		LinearLayout panel=sheetPanel(Math.min(px(780),Math.round(screenW()*0.80f)));
		panel.setOrientation(LinearLayout.HORIZONTAL);

		FrameLayout art=new FrameLayout(this);
		art.addView(itemArt(item),new FrameLayout.LayoutParams(-1,-1));
		View bleed=new View(this);
		bleed.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0x101113,0x101113,PANEL}));
		art.addView(bleed,new FrameLayout.LayoutParams(-1,-1));
		// The art gets weight 1.15 against 1 for the side column, so it is slightly wider.
		panel.addView(art,new LinearLayout.LayoutParams(0,-1,1.15f));

		LinearLayout side=new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL);
		side.setPadding(px(6),px(16),px(18),px(16));
		TextView cat=text(groupName(item).toUpperCase(new Locale("ru")),12,true,AMBER);
		cat.setLetterSpacing(0.12f); side.addView(cat);
		TextView name=text(item.name,24,true,CREAM); name.setLineSpacing(0,0.90f);
		side.addView(name);
		// длинное описание под крупное название — в своей прокрутке,
		// иначе на маленьком экране вытесняет кнопку
		TextView about=text(describe(item),14,false,DESC);
		about.setPadding(0,px(6),0,0); about.setLineSpacing(0,1.05f);
		android.widget.ScrollView aboutScroll=new android.widget.ScrollView(this);
		aboutScroll.setVerticalScrollBarEnabled(false);
		aboutScroll.addView(about);
		// The description scroll takes whatever height is left, so the facts, price row and button
		// stay visible.
		side.addView(aboutScroll,new LinearLayout.LayoutParams(-1,0,1));
		TextView facts=text(facts(item),13,true,CREAM);
		facts.setPadding(0,px(6),0,px(8)); facts.setAlpha(0.85f); side.addView(facts);

		// счётчик количества — только если можно взять больше одного
		final int[] qty={1};
		// The price is read once when the sheet opens, and this sheet registers no refresh
		// callback. A later price change only surfaces as a 409 from confirm().
		final Integer price=prices.get(item.slot);
		// Without a server limit, one unit is the maximum, and the stepper is never added.
		int limit=limits.containsKey(item.slot)?limits.get(item.slot):1;
		LinearLayout buyRow=new LinearLayout(this); buyRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView count=text("1",22,true,CREAM); count.setGravity(Gravity.CENTER);
		LinearLayout total=priceRow(price,22,24);
		// Updates the count and the total as quantity × price. For example, 3 × 120 shows "360".
		Runnable show=()->{ count.setText(String.valueOf(qty[0]));
			((TextView)total.getChildAt(1)).setText(price==null?"…":group(qty[0]*price)); };
		if(limit>1){
			LinearLayout stepper=new LinearLayout(this); stepper.setGravity(Gravity.CENTER_VERTICAL);
			stepper.setBackground(round(0xff0b0c0d,10,LINE));
			TextView minus=stepKey("−"); TextView plusKey=stepKey("+");
			minus.setOnClickListener(v->{ if(qty[0]>1){ qty[0]--; show.run(); v.performHapticFeedback(
				android.view.HapticFeedbackConstants.CLOCK_TICK); } });
			plusKey.setOnClickListener(v->{ if(qty[0]<limit){ qty[0]++; show.run();
				v.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK); } });
			stepper.addView(minus,new LinearLayout.LayoutParams(px(40),px(40)));
			stepper.addView(count,new LinearLayout.LayoutParams(px(44),-2));
			stepper.addView(plusKey,new LinearLayout.LayoutParams(px(40),px(40)));
			LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-2,-2);
			sp.rightMargin=px(14); buyRow.addView(stepper,sp);
		}
		buyRow.addView(total,new LinearLayout.LayoutParams(0,-2,1));
		side.addView(buyRow,new LinearLayout.LayoutParams(-1,px(44)));
		// With no price, the button is grey and not pressable, and the click handler checks the
		// price again before doing anything.
		TextView buy=bigButton(price==null?"НЕТ В ПРОДАЖЕ":"КУПИТЬ",price!=null);
		// The sheet closes first. Then confirm() receives the quantity and the price the user saw,
		// which lets the server reject a stale price.
		buy.setOnClickListener(v->{ if(price!=null){ closeSheet();confirm(item,qty[0],price); } });
		LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,px(48)); bp.topMargin=px(10);
		side.addView(buy,bp);
		panel.addView(side,new LinearLayout.LayoutParams(0,-1,1));
		// The sheet height is 84% of the screen height, capped at 340dp. show.run() afterwards
		// fills in the initial count and total.
		openSheet(panel,Math.min(px(340),Math.round(screenH()*0.84f)),null);
		show.run();
	}

	/**
	 * Stepper key: a large amber sign with the press animation.
	 */
	private TextView stepKey(String sign){
		TextView t=text(sign,24,true,AMBER); t.setGravity(Gravity.CENTER);
		t.setPadding(0,0,0,px(3)); pressable(t); return t;
	}
	private String groupName(MetroShopCatalog.Item item){
		String n=catalog.categories.get(item.category); return n==null?"":n;
	}
	/**
	 * Ammo reports its pack size, items with a weapon group report their slot and go to the
	 * backpack, and everything else is a single piece.
	 */
	private String facts(MetroShopCatalog.Item item){
		if(item.ammo())return "В пачке: "+item.unit+" шт. · приходит в подсумок";
		if(item.group()!=null)return "Слот: "+slotName(item.group())+" · ложится в рюкзак";
		return "1 шт. · приходит в подсумок";
	}
	/**
	 * Any group other than pistol, rifle or heavy is labelled as the knife slot.
	 */
	private static String slotName(String group){
		switch(group){ case "pistol":return "револьвер"; case "rifle":return "автомат";
			case "heavy":return "тяжёлое"; default:return "нож"; }
	}
	/**
	 * Description text keyed by slot. Paired slots share a text and append a suffix for the
	 * variant; slots 15–25 share one text, and any other slot falls back to its name.
	 */
	private static String describe(MetroShopCatalog.Item i){
		switch(i.slot){
			case 0:return "Грязные патроны станционного производства. Дёшево и сердито — "
				+"основное питание для «Калашей» и «Ублюдка».";
			case 1:return "Довоенные военные патроны 5,45: бьют заметно сильнее грязных. "
				+"В метро ими же и расплачиваются — тратить жалко, но в тяжёлом бою они решают.";
			case 2:return "Крупнокалиберные патроны .44 для револьверов. Медленно, но "
				+"каждый выстрел — весомый.";
			case 3:return "Патроны 12×70 с дробью для «Дуплета», «Убойничега» и «Абзаца». "
				+"На близкой дистанции равных нет.";
			case 4:return "Стальные шарики для «Тихаря» и стрелы для «Хельсинга» — "
				+"пневматике не нужен порох, только давление.";
			case 5:return "Армейская аптечка: быстро восстанавливает здоровье. Лишней не бывает — "
				+"особенно на поверхности.";
			case 6:return "Сменный фильтр противогаза — несколько минут чистого воздуха. "
				+"Следите за часами на руке.";
			case 7:return "Панорамный противогаз. Без него наверху не выжить; треснувшее "
				+"стекло — повод поменять маску.";
			case 8:return "Прибор ночного видения: тёмные тоннели становятся видны как днём. "
				+"Нужна зарядка.";
			case 9:return "Ручное зарядное устройство «динамо»: подзаряжает фонарь и прибор "
				+"ночного видения.";
			case 10:return "Самодельная граната из динамитных шашек. Поджёг — бросил — отбежал.";
			case 11:return "Липкая граната: пристаёт к цели и взрывается через пару секунд. "
				+"Против монстров — то, что надо.";
			case 12:return "Светошумовая граната ослепляет и оглушает людей и тварей — "
				+"хватает, чтобы уйти или добить.";
			case 13:return "Метательный нож — тихо и насмерть. Ножи можно подобрать и бросить снова.";
			case 14:return "Тяжёлый нож для ближнего боя: бесшумно и без патронов.";
			case 30: case 31:return "Довоенный автомат 2012 года: точный, скорострельный, "
				+"ухоженный." + (i.slot==31?" С прицелом — лучший выбор для дальних дистанций.":"");
			case 34:return "Обрез-двустволка: два выстрела дробью почти в упор. "
				+"Просто и страшно.";
			case 35: case 36:return "Револьверный дробовик на шесть патронов — главный довод "
				+"на станциях." + (i.slot==36?" Со штыком для ближнего боя.":"");
			case 32: case 33:return "Бесшумный автомат спецназа со встроенным глушителем — идеален "
				+"для скрытного прохождения." + (i.slot==33?" С оптическим прицелом.":"");
			case 39: case 38:return "Пневматическая винтовка: бесшумно стреляет стальными шариками. "
				+"Накачайте давление — и бейте точно."
				+(i.slot==39?" С оптикой — для дальних целей.":"");
			case 41: case 40:return "Пневматический арбалет: метает стальные стрелы, пробивающие "
				+"насквозь. Стрелы можно подобрать."+(i.slot==41?" С оптикой.":"");
			case 37:return "Самодельный автоматический дробовик с барабаном. Сметает всё "
				+"в узком тоннеле — редкая и очень мощная вещь.";
			case 29: case 28:return "Старый добрый «Калаш»: надёжный, ремонтопригодный, привычный."
				+(i.slot==29?" С оптическим прицелом.":"");
			case 26: case 27:return "Станционный автомат из того, что нашлось. Неточный, зато дешёвый "
				+"и злой." + (i.slot==27?" С глушителем — бьёт тихо.":"");
			default:
				if(i.slot>=15&&i.slot<=25){
					return "Самодельный револьвер крупного калибра. Мощный и "
						+"надёжный; обвес меняет точность и шум: приклад — устойчивость, "
						+"глушитель — тишину, ЛЦУ и оптика — точность.";
				}
				return i.name+".";
		}
	}

	// ── рюкзак ─────────────────────────────────────────────────────────
	private void renderBackpack(){
		// Shows a hint banner, then in-transit orders first, then backpack contents, in the same
		// column grid as the categories. An empty-state block appears when nothing was placed.
		LinearLayout hint=new LinearLayout(this); hint.setGravity(Gravity.CENTER_VERTICAL);
		hint.setPadding(px(12),px(10),px(14),px(10));
		hint.setBackground(round(0xd0121315,10,0x55f2b55c));
		ImageView ic=image(iconName(BACKPACK),ImageView.ScaleType.FIT_CENTER);
		ic.setColorFilter(AMBER); hint.addView(ic,new LinearLayout.LayoutParams(px(30),px(30)));
		TextView ht=text("В игре в каждом слоте один ствол. Возьмёте новый — прежний из "
			+"этого слота вернётся сюда, в рюкзак. Ничего не потеряется.",14,false,DESC);
		ht.setPadding(px(12),0,0,0); hint.addView(ht,new LinearLayout.LayoutParams(0,-2,1));
		LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.bottomMargin=px(12);
		content.addView(hint,hp);

		// Same column count and card width as grid(), so backpack cards match the category cards.
		int cols=Math.max(3,Math.min(6,contentWidth()/px(148))), w=cardWidth(cols);
		int shown=0; LinearLayout row=null;
		List<View> cards=new ArrayList<>();
		// сначала то, что уже в пути в игру — такой заказ можно отменить
		for(int i=0;i<orders.length();i++){
			JSONObject o=orders.optJSONObject(i);
			// Only orders flagged "equip" are shown here. They pass a count of 0 because their
			// chip reads "in transit" instead of a count.
			if(o==null||!o.optBoolean("equip"))continue;
			MetroShopCatalog.Item item=catalog.bySlot(o.optInt("slot"));
			// The order id is kept on the card so its cancel button can name the order.
			if(item!=null)cards.add(backpackCard(item,0,o.optString("id"),w));
		}
		// потом содержимое рюкзака
		for(int i=0;i<backpack.length();i++){
			// Null entries and slots the catalog does not resolve are skipped.
			JSONObject b=backpack.optJSONObject(i); if(b==null)continue;
			MetroShopCatalog.Item item=catalog.bySlot(b.optInt("slot"));
			if(item!=null)cards.add(backpackCard(item,b.optInt("n"),null,w));
		}
		// Wraps the collected cards into rows of cols; shown counts the placed cards and decides
		// the left margins.
		for(View card:cards){
			if(shown%cols==0){
				row=new LinearLayout(this);
				LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
				p.bottomMargin=px(10); content.addView(row,p);
			}
			LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,-2);
			if(shown%cols>0)p.leftMargin=px(10);
			row.addView(card,p); shown++;
		}
		// When no card was placed, an empty-state block appears, and its button jumps to the rifle
		// tab.
		if(shown==0){
			LinearLayout empty=new LinearLayout(this); empty.setOrientation(LinearLayout.VERTICAL);
			empty.setGravity(Gravity.CENTER); empty.setPadding(0,px(26),0,px(10));
			ImageView big=image(iconName(BACKPACK),ImageView.ScaleType.FIT_CENTER);
			big.setColorFilter(CREAM); big.setAlpha(0.35f);
			empty.addView(big,new LinearLayout.LayoutParams(px(64),px(64)));
			TextView t=text("Рюкзак пуст",20,true,CREAM);
			t.setPadding(0,px(8),0,px(2)); t.setGravity(Gravity.CENTER); empty.addView(t);
			TextView e=text("Оружие из разделов лавки попадает сюда.",14,false,DESC);
			e.setGravity(Gravity.CENTER); empty.addView(e);
			TextView go=bigButton("К ОРУЖИЮ",true);
			go.setPadding(px(26),0,px(26),0); go.setOnClickListener(v->select("rifle"));
			LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-2,px(44));
			gp.topMargin=px(14); empty.addView(go,gp);
			content.addView(empty,new LinearLayout.LayoutParams(-1,-2));
		}
	}

	/**
	 * A non-null order id turns the card into an in-transit card with an amber border, an "in
	 * transit" chip and a cancel button. Otherwise it shows "×count" and a button that sends the
	 * item into the game.
	 */
	private View backpackCard(MetroShopCatalog.Item item,int count,String travellingOrder,int width){
		FrameLayout frame=new FrameLayout(this); clip(frame,12);
		frame.setBackgroundColor(CARD);
		frame.setForeground(round(0,12,travellingOrder!=null?0x99f2b55c:LINE));
		LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);

		FrameLayout art=new FrameLayout(this);
		art.addView(itemArt(item),new FrameLayout.LayoutParams(-1,-1));
		View fade=new View(this);
		fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0x141518,0x141518,CARD}));
		art.addView(fade,new FrameLayout.LayoutParams(-1,-1));
		TextView chip=text(travellingOrder!=null?"В ПУТИ":"×"+count,12,true,
			travellingOrder!=null?AMBER_INK:CREAM);
		chip.setPadding(px(7),px(1),px(7),px(2));
		chip.setBackground(travellingOrder!=null?amberButton(5):round(0xcc0d0e10,5,LINE));
		FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.END);
		cp.setMargins(0,px(7),px(7),0); art.addView(chip,cp);
		// The art is 62% of the width, shorter than the shop card's 72%, to leave room for the
		// action button.
		box.addView(art,new LinearLayout.LayoutParams(-1,Math.round(width*0.62f)));

		LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
		info.setPadding(px(10),px(2),px(10),px(10));
		TextView name=text(item.name,15,true,CREAM);
		name.setMaxLines(2); name.setMinLines(2);
		name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name);
		TextView action=travellingOrder!=null?outlineButton("ОТМЕНИТЬ"):bigButton("В ИГРУ",true);
		action.setTextSize(15); action.setOnClickListener(v->{
			if(travellingOrder!=null)cancelTake(item,travellingOrder);else take(item); });
		LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,px(38));
		ap.topMargin=px(6); info.addView(action,ap);
		box.addView(info); frame.addView(box); return frame;
	}

	// ── действия ───────────────────────────────────────────────────────
	private void take(MetroShopCatalog.Item item){
		// The request runs on a worker thread and every UI update goes back through runOnUiThread.
		// Both success and a server error reload the wallet so the backpack and orders redraw; any
		// other exception only shows the no-connection toast.
		say("Отправляю в игру…");
		new Thread(()->{
			try{
				api.take(item.slot);
				runOnUiThread(()->{ say(item.name+" придёт в игру. Прежний ствол из этого слота ляжет в рюкзак."); refreshBalance(); });
			}catch(MetroShopApi.ApiError e){
				runOnUiThread(()->{ say("Не удалось ("+e.status+")."); refreshBalance(); });
			}catch(Exception e){ runOnUiThread(()->say("Нет связи с сервером магазина.")); }
		},"MetroShopTake").start();
	}

	/**
	 * Any failure, server errors included, shows the no-connection toast. On success the wallet
	 * reload brings the item back into the backpack list.
	 */
	private void cancelTake(MetroShopCatalog.Item item,String order){
		new Thread(()->{
			try{ api.cancel(order);
				runOnUiThread(()->{ say(item.name+" возвращён в рюкзак."); refreshBalance(); });
			}catch(Exception e){ runOnUiThread(()->say("Нет связи с сервером магазина.")); }
		},"MetroShopCancel").start();
	}

	/**
	 * Sends slot, quantity and the unit price the user saw. The new balance is taken from the
	 * response, falling back to the current value, and the presence of "stored" decides between
	 * the "in backpack" and "arrives in game" messages.
	 */
	private void confirm(MetroShopCatalog.Item item,int qty,int price){
		say("Покупка…");
		new Thread(()->{
			try{
				JSONObject r=api.buy(item.slot,qty,price);
				boolean stored=r.has("stored");
				runOnUiThread(()->{ balance=r.optInt("balance",balance); showBalance(); refreshBalance();
					say("Куплено: "+item.name+(qty>1?" ×"+qty:"")+
						(stored?" — лежит в рюкзаке":" — придёт в игру")); });
			}catch(MetroShopApi.ApiError e){
				runOnUiThread(()->{
					// Status 402 opens the top-up sheet right after the message. Status 409 stores
					// the server's price from the error body, or keeps the sent one when the body
					// has none, and re-renders so the cards show it before the user buys again.
					if(e.status==402){ say("Не хватает жетонов — пополните счёт");topup(); }
					else if(e.status==409){ prices.put(item.slot,e.body.optInt("price",price));render();
						say("Цена изменилась — проверьте и купите снова"); }
					else say("Покупка не прошла ("+e.status+")"); });
			}catch(Exception e){ runOnUiThread(()->say("Нет связи с сервером магазина. Проверьте интернет.")); }
		},"MetroShopBuy").start();
	}

	/**
	 * New maps are built entirely on the worker and swapped in on the main thread, so the UI never
	 * reads a half-filled map. A malformed item makes getJSONObject or getInt throw, which keeps
	 * the old data and shows the connection toast. A wallet reload is also started in parallel.
	 */
	private void refresh(){
		new Thread(()->{
			try{
				JSONObject p=api.prices(); JSONArray items=p.optJSONArray("items");
				Map<Integer,Integer> newPrices=new HashMap<>();
				Map<Integer,Integer> newLimits=new HashMap<>();
				for(int i=0;items!=null&&i<items.length();i++){
					JSONObject o=items.getJSONObject(i);
					newPrices.put(o.getInt("slot"),o.getInt("price"));
					// A missing "max" means one unit per purchase.
					newLimits.put(o.getInt("slot"),o.optInt("max",1));
				}
				JSONObject custom=p.optJSONObject("custom"), pay=p.optJSONObject("pay");
				runOnUiThread(()->{ prices.clear(); prices.putAll(newPrices);
					limits.clear(); limits.putAll(newLimits);
					packs=p.optJSONArray("packs")!=null?p.optJSONArray("packs"):new JSONArray();
					if(custom!=null){
						customMin=custom.optInt("min",50); customMax=custom.optInt("max",15_000);
					}
					payNote=pay!=null?pay.optString("note",""):"";
					// The scroll position is read before render() rebuilds the content, then
					// reapplied in a post so it lands after the new views are laid out.
					int y=contentScroll.getScrollY(); render(); contentScroll.post(()->contentScroll.scrollTo(0,y));
					// Lets an open top-up sheet rebuild with the packs and limits that just
					// arrived.
					if(sheetRefresh!=null)sheetRefresh.run(); });
			}catch(Exception e){ runOnUiThread(()->say("Нет связи с сервером магазина. Проверьте интернет.")); }
		},"MetroShopPrices").start(); refreshBalance();
	}

	/**
	 * Any failure is swallowed and the previous wallet data stays. On success the tabs are rebuilt
	 * for the new backpack count, and the content is re-rendered only while the backpack tab is
	 * showing.
	 */
	private void refreshBalance(){
		new Thread(()->{
			try{
				JSONObject w=api.wallet();
				// A wallet response without "balance" shows 0 rather than the "…" placeholder.
				int b=w.optInt("balance",0);
				JSONArray bp=w.optJSONArray("backpack");
				JSONArray os=w.optJSONArray("orders");
				runOnUiThread(()->{ balance=b; backpack=bp!=null?bp:new JSONArray();
					orders=os!=null?os:new JSONArray();
					showBalance(); buildTabs();
					if(BACKPACK.equals(category))render(); });
			}catch(Exception ignored){}
		},"MetroShopWallet").start();
	}

	/**
	 * Spaces out the thousands, or shows "…" while the balance is still -1.
	 */
	private void showBalance(){ balanceView.setText(balance<0?"…":group(balance)); }

	// ── пополнение ─────────────────────────────────────────────────────
	private void topup(){
		// The panel content lives in fill[0] so it can be run now and handed to openSheet as
		// sheetRefresh, and each run clears and rebuilds the whole panel. After a price refresh
		// this replaces the "loading" text with pack cards.
		LinearLayout panel=sheetPanel(Math.min(px(820),Math.round(screenW()*0.86f)));
		panel.setPadding(px(20),px(14),px(20),px(14));
		final Runnable[] fill={null};
		fill[0]=()->{
			panel.removeAllViews();
			LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
			head.addView(image("shop_coin",ImageView.ScaleType.FIT_CENTER),
				new LinearLayout.LayoutParams(px(30),px(30)));
			TextView t=text("ПОПОЛНЕНИЕ ЖЕТОНОВ",22,true,CREAM); t.setLetterSpacing(0.06f);
			t.setPadding(px(10),0,0,0); head.addView(t,new LinearLayout.LayoutParams(0,-2,1));
			TextView x=text("✕",20,true,MUTED); x.setPadding(px(10),0,px(4),0);
			x.setOnClickListener(v->closeSheet()); head.addView(x); panel.addView(head);
			TextView sub=text("1 ₽ = 1 жетон. В больших пачках — жетоны в подарок. На счету: "
				+(balance<0?"…":group(balance)),13,false,DESC);
			sub.setPadding(0,px(2),0,px(10)); panel.addView(sub);
			LinearLayout row=new LinearLayout(this);
			int n=Math.max(1,packs.length());
			for(int i=0;i<packs.length();i++){ JSONObject pack=packs.optJSONObject(i);
				if(pack==null)continue;
				// The pack is identified to pay() by its position in the server's array, not by
				// its amounts.
				final int packIndex=i, rub=pack.optInt("rub"), tokens=pack.optInt("tokens");
				LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1);
				if(i>0)p.leftMargin=px(10);
				row.addView(packCard(i,rub,tokens,()->pay(true,packIndex)),p);
			}
			// With no packs loaded yet, a placeholder takes the row until sheetRefresh rebuilds
			// the panel.
			if(packs.length()==0)row.addView(text("Загружаю пачки…",15,false,MUTED));
			panel.addView(row,new LinearLayout.LayoutParams(-1,0,1));
			LinearLayout custom=new LinearLayout(this);
			custom.setGravity(Gravity.CENTER_VERTICAL); custom.setPadding(0,px(10),0,0);
			EditText amount=new EditText(this); amount.setInputType(InputType.TYPE_CLASS_NUMBER);
			amount.setHint("Своя сумма, "+customMin+"–"+group(customMax)+" ₽");
			amount.setTypeface(bold); amount.setTextSize(17); amount.setTextColor(CREAM);
			amount.setHintTextColor(MUTED); amount.setBackground(round(0xff0b0c0d,10,LINE));
			amount.setPadding(px(14),0,px(14),0);
			amount.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
			amount.setSingleLine(true); custom.addView(amount,new LinearLayout.LayoutParams(0,px(44),1));
			TextView go=bigButton("ОПЛАТИТЬ",true); go.setPadding(px(22),0,px(22),0);
			// Empty, non-numeric, overflowing or out-of-range input all end in
			// NumberFormatException and the range toast. With bounds 50..15000, "40" is rejected
			// and "500" closes the sheet and starts a 500 ₽ payment.
			Runnable payCustom=()->{
				try{
					int entered=Integer.parseInt(amount.getText().toString().trim());
					if(entered<customMin||entered>customMax)throw new NumberFormatException();
					hideKeyboard(amount); closeSheet(); pay(false,entered);
				}catch(NumberFormatException e){
					say("Сумма от "+customMin+" до "+group(customMax)+" ₽");
				}
			};
			go.setOnClickListener(v->payCustom.run());
			// The keyboard's done action runs the same check and always consumes the event.
			amount.setOnEditorActionListener((v,a,e)->{ payCustom.run(); return true; });
			LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-2,px(44)); gp.leftMargin=px(10);
			custom.addView(go,gp); panel.addView(custom);
			// The server note replaces the default payment line when it is not empty, and the
			// wallet short code is always appended.
			TextView note=text((payNote.isEmpty()?"Оплата через ЮКассу.":payNote)+" · Код кошелька "
				+api.shortCode(),12,false,MUTED);
			note.setPadding(0,px(8),0,0); panel.addView(note);
		};
		fill[0].run();
		openSheet(panel,Math.min(px(360),Math.round(screenH()*0.90f)),fill[0]);
	}

	/**
	 * The pack at index 2 gets a brighter border and a "best value" chip. Art names cap at 4, so
	 * index 0 uses shop_pk_1 and index 5 reuses shop_pk_4.
	 */
	private View packCard(int index,int rub,int tokens,Runnable action){
		FrameLayout frame=new FrameLayout(this); clip(frame,12);
		frame.setBackgroundColor(CARD);
		frame.setForeground(round(0,12,index==2?0xaaf2b55c:LINE));
		ImageView art=image("shop_pk_"+Math.min(4,index+1),ImageView.ScaleType.CENTER_CROP);
		frame.addView(art,new FrameLayout.LayoutParams(-1,-1));
		View fade=new View(this);
		fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0x141518,0x40141518,0xf0141518,CARD}));
		frame.addView(fade,new FrameLayout.LayoutParams(-1,-1));
		// The bonus percentage is (tokens − rub)·100/rub, rounded, and is shown only when tokens
		// exceed rub. For example, 1000 ₽ for 1200 tokens gives "+20%".
		if(tokens>rub){
			TextView bonus=text("+"+Math.round((tokens-rub)*100f/rub)+"%",13,true,0xfffff3e0);
			bonus.setPadding(px(7),px(1),px(7),px(2)); bonus.setBackground(round(RED,5,0));
			FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.START);
			bp.setMargins(px(8),px(8),0,0); frame.addView(bonus,bp);
		}
		if(index==2){
			TextView best=text("ВЫГОДНО",11,true,AMBER_INK);
			best.setPadding(px(7),px(1),px(7),px(2)); best.setBackground(amberButton(5));
			FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.END);
			bp.setMargins(0,px(8),px(8),0); frame.addView(best,bp);
		}
		LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
		info.setGravity(Gravity.CENTER_HORIZONTAL); info.setPadding(px(8),0,px(8),px(10));
		LinearLayout amount=priceRow(tokens,22,22); amount.setGravity(Gravity.CENTER);
		info.addView(amount);
		TextView sub=text(tokens>rub?rub+" + "+(tokens-rub)+" в подарок":"жетонов",
			12,false,DESC); sub.setGravity(Gravity.CENTER); info.addView(sub);
		TextView price=bigButton(group(rub)+" ₽",true); price.setTextSize(17);
		LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,px(38)); pp.topMargin=px(6);
		// The price button and the whole card do the same thing: close the sheet, then run the
		// pack's payment action.
		info.addView(price,pp); price.setOnClickListener(v->{ closeSheet(); action.run(); });
		frame.addView(info,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
		pressable(frame); frame.setOnClickListener(v->{ closeSheet(); action.run(); });
		return frame;
	}

	/**
	 * Hides the soft keyboard before the sheet closes, so it does not stay open over the shop.
	 */
	private void hideKeyboard(View field){
		InputMethodManager m=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if(m!=null)m.hideSoftInputFromWindow(field.getWindowToken(),0);
	}

	/**
	 * The flag chooses between pack and custom-amount payment. The response must carry "url", or
	 * getString throws and the generic connection toast shows. The URL and an optional title go to
	 * MetroPayActivity, and status 503 gets its own message.
	 */
	private void pay(boolean pack,int value){
		say("Создаю платёж…");
		new Thread(()->{
			try{
				JSONObject r=pack?api.topupPack(value):api.topupRub(value);
				String url=r.getString("url");
				runOnUiThread(()->{ say("После оплаты жетоны зачислятся в течение минуты");
					startActivity(new Intent(this,MetroPayActivity.class)
						.putExtra("url",url).putExtra("title",
						r.optString("title","Оплата жетонов"))); });
			}catch(MetroShopApi.ApiError e){
				runOnUiThread(()->say(e.status==503?"Оплата скоро заработает":
					"Платёж не создан ("+e.status+")"));
			}catch(Exception e){ runOnUiThread(()->say("Нет связи с сервером магазина. Проверьте интернет.")); }
		},"MetroShopTopup").start();
	}

	// ── шторка ─────────────────────────────────────────────────────────
	private LinearLayout sheetPanel(int w){
		// The width is stored in the tag because openSheet reads it from there for the layout
		// params. Being clickable stops taps inside the panel from reaching sheetLayer's close
		// listener.
		LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackground(round(PANEL,16,0x66f2b55c)); clip(panel,16);
		panel.setElevation(px(12)); panel.setClickable(true); panel.setTag(w); return panel;
	}
	/**
	 * Replaces any panel already on the layer, records the rebuild callback (null for sheets
	 * without one), then fades in the dimming and scales the panel up from 96%.
	 */
	private void openSheet(LinearLayout panel,int height,Runnable refresh){
		sheetLayer.removeAllViews(); sheetRefresh=refresh;
		sheetLayer.addView(panel,new FrameLayout.LayoutParams((Integer)panel.getTag(),height,Gravity.CENTER));
		sheetLayer.setVisibility(View.VISIBLE); sheetLayer.setAlpha(0);
		sheetLayer.animate().alpha(1).setDuration(160).start();
		panel.setScaleX(0.96f); panel.setScaleY(0.96f); panel.setTranslationY(px(14));
		panel.animate().scaleX(1).scaleY(1).translationY(0).setDuration(200)
			.setInterpolator(new DecelerateInterpolator()).start();
	}
	/**
	 * Does nothing when no sheet is visible. The refresh callback is dropped immediately, while
	 * the panel is removed only once the fade-out ends.
	 */
	private void closeSheet(){
		if(sheetLayer.getVisibility()!=View.VISIBLE)return; sheetRefresh=null;
		sheetLayer.animate().alpha(0).setDuration(140).withEndAction(()->{
			sheetLayer.setVisibility(View.GONE); sheetLayer.removeAllViews(); }).start();
	}

	/**
	 * Any running fade is cancelled and the hide timer restarted, so each new message stays fully
	 * visible for 3.2 seconds.
	 */
	private void say(String m){
		toast.setText(m); toast.animate().cancel(); toast.animate().alpha(1).setDuration(140).start();
		ui.removeCallbacks(hideToast); ui.postDelayed(hideToast,3200);
	}

	// ── кирпичики ──────────────────────────────────────────────────────
	private TextView text(String value,float size,boolean isBold,int color){
		// Every label shares the two fonts, a soft drop shadow, and no extra font padding, which
		// keeps the fixed-height rows aligned.
		TextView t=new TextView(this); t.setText(value); t.setTextSize(size);
		t.setTypeface(isBold?bold:regular); t.setTextColor(color);
		t.setShadowLayer(px(2),0,px(1),0xa0000000); t.setIncludeFontPadding(false); return t;
	}
	/**
	 * Looks up a drawable by name at runtime; getIdentifier returns 0 when no such resource
	 * exists.
	 */
	private int res(String name){ return getResources().getIdentifier(name,"drawable",getPackageName()); }
	private ImageView image(String name,ImageView.ScaleType scale){
		ImageView view=new ImageView(this); view.setScaleType(scale); setArt(view,name); return view;
	}
	/**
	 * A missing resource clears the image. itemArt relies on the resulting null drawable to pick
	 * its fallback.
	 */
	private void setArt(ImageView view,String name){
		int id=res(name); if(id!=0)view.setImageResource(id); else view.setImageDrawable(null);
	}
	/**
	 * Returns "shop_ic_" plus the key's index in ICON_ORDER; for example, "rifle" gives
	 * "shop_ic_7". Unknown keys get "shop_ic_0".
	 */
	private static String iconName(String category){
		for(int i=0;i<ICON_ORDER.length;i++)if(ICON_ORDER[i].equals(category))return "shop_ic_"+i;
		return "shop_ic_0";
	}
	/**
	 * A stroke colour of 0 means no border. The border is at least 1px wide even on low-density
	 * screens.
	 */
	private GradientDrawable round(int color,float radius,int stroke){
		GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(px(radius));
		if(stroke!=0)g.setStroke(Math.max(1,px(1)),stroke); return g;
	}
	private GradientDrawable amberButton(float radius){
		GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0xfff6c46e,AMBER,AMBER_DEEP});
		g.setCornerRadius(px(radius)); g.setStroke(Math.max(1,px(1)),0xffffd993); return g;
	}
	/**
	 * An inactive button gets muted text on a grey fill and no press animation. Its shadow is
	 * removed so the label stays flat on the amber gradient.
	 */
	private TextView bigButton(String label,boolean active){
		TextView b=text(label,17,true,active?AMBER_INK:MUTED);
		b.setGravity(Gravity.CENTER); b.setLetterSpacing(0.08f); b.setShadowLayer(0,0,0,0);
		b.setBackground(active?amberButton(9):round(0xff1b1c1f,9,LINE));
		if(active)pressable(b); return b;
	}
	private TextView outlineButton(String label){
		TextView b=text(label,16,true,AMBER); b.setGravity(Gravity.CENTER);
		b.setLetterSpacing(0.08f); b.setBackground(round(0,9,0x99f2b55c)); pressable(b); return b;
	}
	/**
	 * Rounds the view's clipping outline, so child art is cut to the corner radius. The outline is
	 * measured from the view's current size each time it is needed.
	 */
	private void clip(View view,float radius){
		view.setOutlineProvider(new ViewOutlineProvider(){
			@Override public void getOutline(View v,Outline outline){
				outline.setRoundRect(0,0,v.getWidth(),v.getHeight(),px(radius));
			} });
		view.setClipToOutline(true);
	}
	/**
	 * Adds a shrink-and-haptic press effect. The touch listener returns false, so normal click
	 * handling still runs afterwards.
	 */
	private void pressable(View view){
		view.setClickable(true); view.setOnTouchListener((v,e)->{
			int a=e.getActionMasked();
			if(a==MotionEvent.ACTION_DOWN){v.animate().scaleX(0.965f).scaleY(0.965f).setDuration(90).start();v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);}
			else if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL)v.animate().scaleX(1).scaleY(1).setDuration(140).start();
			return false;
		});
	}
	/**
	 * Inserts a space before every group of three digits counted from the right, for example 15000
	 * → "15 000" and 1234567 → "1 234 567". Negative values get a leading minus sign.
	 */
	private static String group(int n){
		String s=String.valueOf(Math.abs(n)); StringBuilder b=new StringBuilder();
		for(int i=0;i<s.length();i++){if(i>0&&(s.length()-i)%3==0)b.append(' ');b.append(s.charAt(i));}
		return (n<0?"−":"")+b;
	}

	// ── промо-карусель ─────────────────────────────────────────────────
	private final class Promo{
		/**
		 * One carousel slide. A slot of -1 means no catalog item and no price, and a null action
		 * means tapping opens the item sheet for slot.
		 */
		final String art,badge,title,text,button;
		final int slot; final Runnable action;
		Promo(String art,String badge,String title,String text,int slot,String button,Runnable action){
			this.art=art;this.badge=badge;this.title=title;this.text=text;this.slot=slot;this.button=button;this.action=action;
		}
	}

	/**
	 * Auto-rotating banner with two stacked image layers for crossfades, a text block with price
	 * and button, and page dots. It is driven by a shared-handler timer and horizontal flings.
	 */
	private final class Showcase extends FrameLayout{
		private final List<Promo> promos=new ArrayList<>();
		private final ImageView back,front; private final TextView badge,title,text,price;
		private final TextView button; private final LinearLayout priceRow,dots;
		private final GestureDetector gestures; private int index; private boolean running;
		/**
		 * Advances one slide and re-arms itself, giving a 6-second loop for as long as running is
		 * true.
		 */
		private final Runnable next=()->{show(index+1,1);schedule();};

		Showcase(){
			super(MetroShopActivity.this);
			promos.add(new Promo("shop_bn_abzac","РЕДКОЕ","АБЗАЦ",
				"Самодельный автоматический дробовик с барабаном — сметает всё в узком тоннеле",
				37,"КУПИТЬ",null));
			promos.add(new Promo("shop_bn_helsing","ПНЕВМАТИКА","ХЕЛЬСИНГ",
				"Бесшумно метает стальные стрелы, пробивающие насквозь. Стрелы можно подобрать",
				40,"КУПИТЬ",null));
			promos.add(new Promo("shop_bn_2012","ДОВОЕННОЕ","КАЛАШ 2012",
				"Лучший автомат метро: точный, скорострельный, с прицелом для дальних целей",
				31,"КУПИТЬ",null));
			promos.add(new Promo("shop_bn_surface","НА ПОВЕРХНОСТЬ","ВЫЖИТЬ НАВЕРХУ",
				"Противогаз, фильтры, аптечки и прибор ночного видения — всё, чтобы вернуться живым",
				-1,"СМОТРЕТЬ",()->select("gear")));
			promos.add(new Promo("shop_bn_tokens","ЖЕТОНЫ","ПОПОЛНИТЬ СЧЁТ",
				"В больших пачках — до +20% жетонов в подарок. Оплата картой, СберПэй, Т-Пэй, ЮМани",
				-1,"ПОПОЛНИТЬ",()->topup()));
			clip(this,14); setBackgroundColor(CARD); setForeground(round(0,14,0x55f2b55c));

			// The front layer shows the current slide and the back layer the previous one, so
			// fading the front in reveals the transition over the old image.
			back=image(promos.get(0).art,ImageView.ScaleType.CENTER_CROP);
			front=image(promos.get(0).art,ImageView.ScaleType.CENTER_CROP);
			addView(back,new FrameLayout.LayoutParams(-1,-1));
			addView(front,new FrameLayout.LayoutParams(-1,-1));
			View shade=new View(MetroShopActivity.this);
			shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{0xf0080809,0xb0080809,0x10080809,0x080809}));
			addView(shade,new FrameLayout.LayoutParams(-1,-1));
			View bottom=new View(MetroShopActivity.this);
			bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{0x080809,0x080809,0x90080809}));
			addView(bottom,new FrameLayout.LayoutParams(-1,-1));

			LinearLayout copy=new LinearLayout(MetroShopActivity.this);
			copy.setOrientation(LinearLayout.VERTICAL); copy.setGravity(Gravity.CENTER_VERTICAL);
			copy.setPadding(px(20),px(10),0,px(16));
			badge=text("",12,true,0xfffff3e0); badge.setLetterSpacing(0.10f);
			badge.setPadding(px(8),px(2),px(8),px(3)); badge.setBackground(round(RED,4,0));
			copy.addView(badge,new LinearLayout.LayoutParams(-2,-2));
			title=text("",34,true,CREAM); title.setLetterSpacing(0.04f);
			title.setPadding(0,px(4),0,0); copy.addView(title);
			text=text("",14,false,DESC); text.setMaxLines(2);
			text.setPadding(0,px(2),0,0); text.setEllipsize(TextUtils.TruncateAt.END);
			copy.addView(text);
			LinearLayout buyRow=new LinearLayout(MetroShopActivity.this);
			buyRow.setGravity(Gravity.CENTER_VERTICAL); buyRow.setPadding(0,px(10),0,0);
			priceRow=priceRow(null,24,26); price=(TextView)priceRow.getChildAt(1);
			LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-2,-2);pp.rightMargin=px(16);
			buyRow.addView(priceRow,pp);
			button=bigButton("КУПИТЬ",true);
			button.setPadding(px(26),0,px(26),0);
			buyRow.addView(button,new LinearLayout.LayoutParams(-2,px(44)));
			copy.addView(buyRow);
			// The text block covers 52% of the content width, leaving the right side of the art
			// visible.
			addView(copy,new FrameLayout.LayoutParams(Math.round(contentWidth()*0.52f),-1));

			dots=new LinearLayout(MetroShopActivity.this); dots.setGravity(Gravity.CENTER);
			// One dot per promo; show() recolours them to mark the current slide.
			for(int i=0;i<promos.size();i++){
				View d=new View(MetroShopActivity.this);
				LinearLayout.LayoutParams dotParams=new LinearLayout.LayoutParams(px(7),px(7));
				dotParams.setMargins(px(3),0,px(3),0); dots.addView(d,dotParams);
			}
			FrameLayout.LayoutParams dl=new FrameLayout.LayoutParams(-2,px(14),
				Gravity.BOTTOM|Gravity.END);
			dl.setMargins(0,0,px(16),px(8)); addView(dots,dl);

			// Both the button and the rest of the banner trigger the current slide.
			button.setOnClickListener(v->activate());
			setOnClickListener(v->activate());
			gestures=new GestureDetector(MetroShopActivity.this,new GestureDetector.SimpleOnGestureListener(){
				@Override public boolean onFling(MotionEvent a,MotionEvent b,float vx,float vy){
					// A fling counts only when the horizontal speed is at least 1.2 times the
					// vertical one, so vertical flings stay with the page scroll. A leftward fling
					// moves to the next slide.
					if(Math.abs(vx)<Math.abs(vy)*1.2f)return false;
					show(index+(vx<0?1:-1),vx<0?1:-1);schedule();return true;
				}});
			// The first slide appears without animation.
			show(0,0);
		}

		/**
		 * Runs the slide's action if it has one. Otherwise it opens the item sheet when the slot
		 * resolves in the catalog.
		 */
		private void activate(){
			Promo promo=promos.get(index);
			if(promo.action!=null){promo.action.run();return;}
			MetroShopCatalog.Item item=catalog.bySlot(promo.slot);
			if(item!=null)showItem(item);
		}

		/**
		 * Once a fling is recognised, children receive a cancel instead of the event, so the
		 * button does not also register a click. A touch-down stops the timer and the lift, or a
		 * cancel from a parent taking the gesture, restarts it.
		 */
		@Override public boolean dispatchTouchEvent(MotionEvent event){
			if(gestures.onTouchEvent(event)){
				MotionEvent cancel=MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);cancel.recycle();return true;
			}
			if(event.getActionMasked()==MotionEvent.ACTION_DOWN)ui.removeCallbacks(next);
			else if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL)schedule();
			return super.dispatchTouchEvent(event);
		}

		/**
		 * The index wraps in both directions. With 5 promos, -1 → ((-1 % 5) + 5) % 5 = 4, and 5 →
		 * 0.
		 */
		void show(int to,int direction){
			index=((to%promos.size())+promos.size())%promos.size();
			Promo promo=promos.get(index);
			// The outgoing image moves to the back layer before the front one is replaced.
			back.setImageDrawable(front.getDrawable());setArt(front,promo.art);
			if(direction!=0){
				front.setAlpha(0);front.setTranslationX(px(30)*direction);
				front.animate().alpha(1).translationX(0).setDuration(420).start();
				for(View v:new View[]{badge,title,text}){
					v.setAlpha(0);v.setTranslationX(px(14)*direction);
					v.animate().alpha(1).translationX(0).setDuration(320).setStartDelay(80).start();
				}
			}
			badge.setText(promo.badge);title.setText(promo.title);text.setText(promo.text);
			button.setText(promo.button);
			// Prices are read at the moment the slide is shown. The price row is hidden for promos
			// without a slot.
			Integer cost=promo.slot>=0?prices.get(promo.slot):null;
			priceRow.setVisibility(promo.slot>=0?VISIBLE:GONE);
			price.setText(cost==null?"…":group(cost));price.setTextColor(cost==null?MUTED:AMBER);
			for(int i=0;i<dots.getChildCount();i++)
				dots.getChildAt(i).setBackground(round(i==index?AMBER:0x66e9dfc6,4,0));
		}
		/**
		 * Always clears the pending tick first, so there is at most one queued, and re-arms only
		 * while running.
		 */
		private void schedule(){ui.removeCallbacks(next);if(running)ui.postDelayed(next,6000);}
		void resume(){running=true;schedule();}
		void pause(){running=false;ui.removeCallbacks(next);}
		/**
		 * A carousel removed by render() stops its timer even if nobody called pause() on it.
		 */
		@Override protected void onDetachedFromWindow(){super.onDetachedFromWindow();pause();}
	}
}
