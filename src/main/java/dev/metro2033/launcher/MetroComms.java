/*
 * Connects a launcher activity to background news, update checks and diagnostic reports. The
 * constructor adds a hidden banner to the given layout, schedules the periodic check job and
 * installs one process-wide crash handler. resume() starts a worker thread that fetches broadcasts
 * and update info; results are applied on the UI thread only if no pause or newer fetch has
 * happened since. What is shown is gated in order: the diagnostics consent dialog first, then a
 * one-time notification permission request on API 33+, then banner, modal message or update
 * through show(). The asking flag keeps these prompts from stacking.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class MetroComms {
	static final String PREFS = "metro-comms";
	/**
	 * Job ids and the permission request code share one base, so CHECK_JOB is 203310, UPLOAD_JOB
	 * 203311 and PERMISSION 203312; changing the base shifts all three.
	 */
	static final int CHECK_JOB = 203310, UPLOAD_JOB = CHECK_JOB + 1, PERMISSION = CHECK_JOB + 2;

	static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
	/**
	 * An absent key reads as true, so both news and update checks stay on until the settings
	 * dialog saves a choice.
	 */
	static boolean newsEnabled(Context c) {
		return prefs(c).getBoolean("news_enabled", true);
	}
	static boolean updatesEnabled(Context c) {
		return prefs(c).getBoolean("updates_enabled", true);
	}

	private final Activity activity;
	private final TextView banner;
	/**
	 * Replaced as a whole list on the UI thread and never changed in place, which showInbox relies
	 * on when it keeps its own reference.
	 */
	private List<MetroBroadcasts.Item> inbox = new ArrayList<>();
	private MetroUpdates.Info pendingUpdate;
	/**
	 * active is true between resume() and pause(); asking is true while the consent dialog or
	 * permission request is open, and it blocks both new prompts and show().
	 */
	private boolean active, asking;
	/**
	 * Bumped by every refresh() and pause(); a worker's result is applied only when this still
	 * equals the value it started with.
	 */
	private int generation;
	private Thread worker;
	/**
	 * Set inside a static synchronized method, so the default handler is chained only once per
	 * process however many instances are built.
	 */
	private static boolean crashHandlerInstalled;
	/**
	 * Lets only the first crash be recorded even when several threads fail at once.
	 */
	private static final AtomicBoolean handlingCrash = new AtomicBoolean();

	MetroComms(Activity a, LinearLayout content) {
		activity = a;
		banner = new TextView(a);
		banner.setTextColor(0xffeac889);
		banner.setBackgroundColor(0xff1a1b19);
		// 12dp converted to pixels; at density 2.0 this gives 24px horizontal and 12px vertical
		// padding.
		int p = Math.round(12f * a.getResources().getDisplayMetrics().density);
		banner.setPadding(p, p / 2, p, p / 2);
		banner.setMaxLines(2);
		banner.setVisibility(View.GONE);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		content.addView(banner, new LinearLayout.LayoutParams(-1, -2));
		schedule(a);
		installCrashHandler(a.getApplicationContext());
	}

	private static synchronized void installCrashHandler(Context app) {
		if (crashHandlerInstalled) return; crashHandlerInstalled = true;
		// Captured before replacement so the earlier handler still receives every crash after it
		// is recorded.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			// Only the first crash is recorded; the previous handler always runs.
			if (handlingCrash.compareAndSet(false, true)) {
				MetroReports.javaCrash(app, t, e);
			}
			if (previous != null) previous.uncaughtException(t, e);
		});
	}

	static void schedule(Context c) {
		// Background work is optional and must never prevent the launcher
		// from opening, so scheduler failures are only logged.
		try {
			JobScheduler js = c.getSystemService(JobScheduler.class);
			if (js == null) return;
			// An already pending check job is left alone, so calling this on each launch does not
			// restart its six-hour (21,600,000 ms) period.
			if (js.getPendingJob(CHECK_JOB) == null) {
				JobInfo job = new JobInfo.Builder(CHECK_JOB, new ComponentName(c, MetroCommsJob.class))
						.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
						.setPersisted(true).setPeriodic(6 * 60 * 60 * 1000L)
						.setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
				js.schedule(job);
			}
			// Reports left in the queue get a one-shot upload job as well.
			if (MetroReports.queued(c) > 0) enqueueUpload(c);
		} catch (RuntimeException e) {
			Log.w("MetroComms", "Background scheduling deferred", e);
		}
	}

	static void enqueueUpload(Context c) {
		try {
			JobScheduler js = c.getSystemService(JobScheduler.class);
			if (js == null) return;
			// At most one upload job is pending; repeated calls while it waits do nothing.
			if (js.getPendingJob(UPLOAD_JOB) != null) return;
			JobInfo job = new JobInfo.Builder(UPLOAD_JOB, new ComponentName(c, MetroCommsJob.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
					.setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
			js.schedule(job);
		} catch (RuntimeException e) {
			Log.w("MetroComms", "Report scheduling deferred", e);
		}
	}

	/**
	 * permissions() is posted to the banner so it runs on the UI thread after resume() returns.
	 */
	void resume() { active = true; enqueueUpload(activity); refresh(); banner.post(this::permissions); }
	/**
	 * Bumping generation makes any in-flight result stale, and clearing worker lets the next
	 * refresh() start a new fetch.
	 */
	void pause() { active = false; generation++; MetroHttp.cancel(worker); worker = null; }

	private boolean sessionCurrent(int gen) {
		// Also false once the activity is finishing or destroyed, so late results never touch a
		// dead window.
		return active && generation == gen && !activity.isFinishing() && !activity.isDestroyed();
	}

	void refresh() {
		// Only one fetch runs at a time; worker is cleared only when a result is applied or on
		// pause().
		if (!active || worker != null) return;
		int gen = ++generation;
		worker = new Thread(() -> {
			// A disabled source yields an empty list or null instead of skipping the fetch.
			List<MetroBroadcasts.Item> items = newsEnabled(activity)
					? MetroBroadcasts.fetch(activity) : new ArrayList<>();
			MetroUpdates.Info update = updatesEnabled(activity)
					? MetroUpdates.fetch(activity) : null;
			// Preload the image only for the first due modal announcement.
			for (MetroBroadcasts.Item it : items) if ((it.kind.equals("dialog") || it.kind.equals("important")) && MetroBroadcasts.isDue(activity, it)) { if (!it.imageUrl.isEmpty()) it.image = MetroBroadcasts.loadImage(it.imageUrl); break; }
			activity.runOnUiThread(() -> {
				if (!sessionCurrent(gen)) return;
				// Results are stored even while asking, so permissions() can present them later
				// through show(inbox, pendingUpdate).
				worker = null; inbox = items; pendingUpdate = update;
				if (!asking) show(items, update);
			});
		}, "MetroLauncherComms");
		worker.start();
	}

	private void show(List<MetroBroadcasts.Item> items, MetroUpdates.Info update) {
		// The diagnostics choice is always asked before any news is shown.
		if (!prefs(activity).getBoolean("diagnostics_choice", false)) {
			permissions(); return;
		}
		MetroBroadcasts.Item topBanner = null, modal = null;
		List<MetroBroadcasts.Item> systemItems = MetroBroadcasts.notifyItems(activity, items);
		for (MetroBroadcasts.Item it : items) {
			// The first due banner and the first due modal are picked independently in one pass,
			// so both can appear together.
			if (it.kind.equals("banner") && topBanner == null && MetroBroadcasts.isDue(activity, it)) topBanner = it;
			if ((it.kind.equals("dialog") || it.kind.equals("important")) && modal == null && MetroBroadcasts.isDue(activity, it)) modal = it;
		}
		// Hidden when no banner is due so stale text from an earlier fetch does not stay on
		// screen.
		banner.setVisibility(topBanner == null ? View.GONE : View.VISIBLE);
		if (topBanner != null) {
			MetroBroadcasts.Item it = topBanner;
			// Title "A" with body "B" shows "A · B"; an empty body shows just "A".
			banner.setText(it.title + (it.body.isEmpty() ? "" : " · " + it.body));
			banner.setOnClickListener(v -> { MetroBroadcasts.markClicked(activity, it, true); showMessage(it); });
			MetroBroadcasts.markShown(activity, it);
		}
		// Only one dialog opens per call, in priority order: modal message, then the first
		// notifyItems entry, then the update.
		if (modal != null) {
			showMessage(modal);
		} else if (!systemItems.isEmpty()) {
			showMessage(systemItems.get(0));
		} else if (update != null && (MetroUpdates.due(activity, update) || activity.getIntent().getBooleanExtra("metro_show_update", false))) {
			// The extra is removed so later show() calls do not force the update dialog again.
			showUpdate(update); activity.getIntent().removeExtra("metro_show_update");
		}
	}

	private void open(String url) {
		String safe = MetroEndpoints.webLink(url);
		// When MetroEndpoints.webLink returns null, nothing is opened.
		if (safe == null) return;
		// If no activity can take the link, a toast is shown instead of the exception propagating.
		try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safe))); }
		catch (Exception e) { Toast.makeText(activity, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show(); }
	}

	private void showMessage(MetroBroadcasts.Item it) {
		// Keeps dialogs from opening after pause() or while the activity is finishing.
		if (!active || activity.isFinishing()) return;
		LinearLayout body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL); body.setPadding(30, 16, 30, 16);
		if (it.image != null) {
			ImageView iv = new ImageView(activity); iv.setImageBitmap(it.image);
			iv.setAdjustViewBounds(true);
			iv.setMaxHeight(Math.round(220 * activity.getResources().getDisplayMetrics().density));
			body.addView(iv);
		}
		TextView text = new TextView(activity); text.setText(it.body); text.setTextColor(0xffffffff);
		text.setTextSize(16); text.setTextIsSelectable(true); body.addView(text);
		ScrollView scroll = new ScrollView(activity); scroll.addView(body);
		AlertDialog.Builder b = new AlertDialog.Builder(activity,
						android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle(it.title).setView(scroll).setCancelable(!it.kind.equals("important"));
		if (it.buttons.isEmpty()) {
			b.setPositiveButton("Закрыть", (d, w) -> MetroBroadcasts.markClicked(activity, it, false));
		} else {
			// AlertDialog has three button slots: index 0 is positive, 1 negative, and each later
			// index replaces the neutral one. With four buttons, buttons 0, 1 and 3 appear.
			for (int i = 0; i < it.buttons.size(); i++) {
				MetroBroadcasts.Button btn = it.buttons.get(i);
				DialogInterface.OnClickListener click = (d, w) -> {
					// The click is recorded with true only when the button carries a URL.
					MetroBroadcasts.markClicked(activity, it, !btn.url.isEmpty());
					open(MetroBroadcasts.resolveUrl(btn.url));
				};
				if (i == 0) b.setPositiveButton(btn.text, click);
				else if (i == 1) b.setNegativeButton(btn.text, click);
				else b.setNeutralButton(btn.text, click);
			}
		}
		b.show(); MetroBroadcasts.markShown(activity, it);
		// Notification items are also marked notified, besides being marked shown.
		if (it.kind.equals("notification")) MetroBroadcasts.markNotified(activity, it);
	}

	private void showUpdate(MetroUpdates.Info info) {
		new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle("Доступна версия " + info.version)
				.setMessage(info.changelog + "\n\n" + String.format(Locale.ROOT, "%.1f МБ", info.size / 1048576.) + " · game-portal.example")
				.setPositiveButton("Скачать", (d, w) -> open(info.downloadUrl()))
				.setNegativeButton("Позже", null).show();
		// Marked shown whatever the user picks.
		MetroUpdates.markShown(activity, info);
	}

	void showInbox() {
		if (!active) return;
		List<String> names = new ArrayList<>();
		// A fetch may replace inbox while the list is open; taps resolve against the list shown.
		List<MetroBroadcasts.Item> shown = inbox;
		for (MetroBroadcasts.Item it : shown) names.add(it.title);
		MetroUpdates.Info u = MetroUpdates.cached(activity);
		// The update entry comes after all messages, so any index at or past shown.size() maps to
		// it.
		if (u != null) names.add("Обновление: " + u.version);
		// With no messages and no cached update, the only row is this placeholder, and tapping it
		// does nothing.
		if (names.isEmpty()) names.add("Новых сообщений пока нет");
		new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle("Новости Metro")
				.setItems(names.toArray(new String[0]), (d, index) -> {
					// With three messages and an update, index 3 opens the update.
					if (index < shown.size()) showMessage(shown.get(index));
					else if (u != null) showUpdate(u);
				})
				.setPositiveButton("Проверить", (d, w) -> refresh())
				.setNeutralButton("Сайт Metro", (d, w) -> open("https://game-portal.example"))
				.setNegativeButton("Закрыть", null).show();
	}

	void showSettings() {
		LinearLayout box = new LinearLayout(activity); box.setPadding(24, 12, 24, 12);
		box.setOrientation(LinearLayout.VERTICAL);
		CheckBox news = new CheckBox(activity); news.setText("Новости и рассылки Metro");
		news.setChecked(newsEnabled(activity)); box.addView(news);
		CheckBox updates = new CheckBox(activity); updates.setText("Сообщать об обновлениях");
		updates.setChecked(updatesEnabled(activity)); box.addView(updates);
		CheckBox diagnostics = new CheckBox(activity); diagnostics.setText("Отправлять диагностические отчёты о работе и сбоях");
		diagnostics.setChecked(MetroReports.enabled(activity)); box.addView(diagnostics);
		// Selectable so the install code can be copied.
		TextView queued = new TextView(activity); queued.setText("В очереди отчётов: " + MetroReports.queued(activity) + "\nКод установки: " + MetroReports.installId(activity));
		queued.setTextIsSelectable(true); box.addView(queued);
		new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle("Уведомления и диагностика").setView(box)
				.setPositiveButton("Сохранить", (d, w) -> {
					prefs(activity).edit().putBoolean("news_enabled", news.isChecked())
							.putBoolean("updates_enabled", updates.isChecked()).apply();
					// refresh() does nothing if a fetch is already running.
					MetroReports.setEnabled(activity, diagnostics.isChecked()); refresh();
				})
				.setNeutralButton("Отправить отчёт", (d, w) -> manualReport())
				.setNegativeButton("Настройки Android", (d, w) -> activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
						.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()))).show();
	}

	private void manualReport() {
		EditText note = new EditText(activity);
		// Limits the note to 500 characters.
		note.setHint("Что произошло?"); note.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
		new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle("Отправить отчёт Metro").setView(note)
				.setPositiveButton("Отправить", (d, w) -> {
					String msg = note.getText().toString();
					// The report is written on its own thread so the UI thread does not wait, and
					// the toast appears straight away.
					new Thread(() -> MetroReports.manual(activity.getApplicationContext(), msg), "MetroManualReport").start();
					Toast.makeText(activity, "Отчёт добавлен в очередь отправки", Toast.LENGTH_LONG).show();
				}).setNegativeButton("Отмена", null).show();
	}

	private void permissions() {
		if (!active || asking) return;
		// Consent is always settled before the notification permission.
		if (!prefs(activity).getBoolean("diagnostics_choice", false)) { askReports(); return; }
		if (Build.VERSION.SDK_INT >= 33 && !prefs(activity).getBoolean("notification_permission_asked", false)
				&& activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// The flag is saved before the request, so the system prompt is asked for at most
			// once, whatever the answer.
			asking = true; prefs(activity).edit().putBoolean("notification_permission_asked", true).apply();
			activity.requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
			return;
		}
		// Re-run the normal presentation after consent/permission handling.
		show(inbox, pendingUpdate);
	}

	/**
	 * Only this method clears asking after a permission request; until it runs, fetched results
	 * are stored but not shown. It then presents stored data and starts a fresh fetch.
	 */
	void permissionResult() {
		asking = false;
		permissions();
		refresh();
	}

	private void askReports() {
		if (!active || asking) return;
		if (prefs(activity).getBoolean("diagnostics_choice", false)) {
			// The privacy choice has already been recorded.
			permissions();
			return;
		}
		// The dialog cannot be cancelled, so one of the two buttons records the choice before it
		// closes.
		asking = true;
		new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle("Метро 2023")
				.setMessage("Это тестовая версия «Метро 2023» для Android. "
						+ "На некоторых устройствах возможны ошибки, низкий FPS и вылеты.\n\n"
						+ "Разрешить отправлять разработчикам диагностические отчёты: "
						+ "ошибки и последние строки журналов Metro, модель телефона и видеочип, "
						+ "версии Android и приложения, настройки графики и код установки?\n\n"
						+ "Отчёты направляются на сервер game-portal.example. Файлы игры, "
						+ "сохранения и контакты в отчёты не добавляются. Отправка необязательна; "
						+ "выбор можно изменить в разделе «Уведомления и диагностика».")
				.setCancelable(false)
				.setPositiveButton("Отправлять отчёты",
						(d, w) -> MetroReports.setEnabled(activity, true))
				.setNegativeButton("Не отправлять",
						(d, w) -> MetroReports.setEnabled(activity, false))
				.setOnDismissListener(d -> {
					// Dismissal clears asking and continues the chain, which may next request the
					// notification permission and then call show().
					asking = false;
					if (active) permissions();
				}).show();
	}
}
