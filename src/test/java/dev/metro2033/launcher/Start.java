package dev.metro2033.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;

/**
 * The start command (README "Start"), not a test: surefire's default includes do not match its
 * name, so only -Dtest=Start runs it. It plays the host's part only: starts the service stand-in,
 * points the app at it, starts the launcher on a 2400×1080 landscape phone, opens what -Dstart
 * names through the launcher's own calls and saves each window as target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void start() throws Exception {
        String what = System.getProperty("start", "launcher");
        ServiceStandIn server = new ServiceStandIn(0, new File("stubs/server/data"), null);
        System.out.println("Start: service stand-in at " + server.apiBase());
        try {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            Files.write(new File(MetroShopApi.dir(app), "api_base").toPath(), server.apiBase().getBytes(StandardCharsets.UTF_8));
            MetroLauncherActivity launcher = (MetroLauncherActivity) Host.start(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MetroLauncherActivity.class));
            run(3000);
            decline(); // the first start's diagnostics consent
            if (what.equals("launcher")) { save(launcher, what); return; }
            decline(); // the service's news
            LauncherView view = EngineRunTest.find(launcher.getWindow().getDecorView(), LauncherView.class, null);
            if (what.startsWith("settings")) {
                tap(view, 1270 + ReflectionHelpers.<Float>getField(view, "menuDx"), 510);
                int section = what.contains(":") ? Integer.parseInt(what.substring(what.indexOf(':') + 1)) : 1;
                int[][] rows = ReflectionHelpers.getStaticField(LauncherView.class, "NAV");
                tap(view, 200, (rows[section - 1][0] + rows[section - 1][1]) / 2f);
                run(1000);
                save(launcher, what.replace(':', '-'));
            } else if (what.equals("play")) {
                File game = new GameFolder().write(new File("target/start-game").getAbsoluteFile());
                // «Прочее» → «Папка игры» → «Выбрать»; the host's folder picker answers with the folder.
                launcher.pickGameFolder();
                shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent,
                        Activity.RESULT_OK, new Intent().setData(Uri.fromFile(game)));
                run(2000);
                launcher.play();
                if (!Host.until(() -> EngineInputWindow.activity() != null, 20_000)) throw new AssertionError("no game window");
                run(2000);
                save(EngineInputWindow.activity(), "play");
                Activity startup = Host.shown(EngineStartupActivity.class);
                for (int i = 0; i < 2; i++) EngineRunTest.find(startup.getWindow().getDecorView(), TextView.class, "Остановить").performClick();
                if (!Host.until(() -> EngineRunTest.find(startup.getWindow().getDecorView(), TextView.class, "Кадров") != null, 10_000))
                    throw new AssertionError("no result");
                run(1000);
                save(startup, "play-result");
            } else {
                if (what.equals("shop")) launcher.openShop();
                else if (what.equals("donate")) launcher.openDonate();
                else if (what.equals("controls")) launcher.openControlsLayout();
                else throw new IllegalArgumentException("start: launcher, settings[:1-7], shop, donate, controls or play");
                run(3000);
                save(Host.shown(Activity.class), what);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper and the app's clock for this long in real time, starting asked-for activities. */
    private static void run(long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        Host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return System.currentTimeMillis() > end;
        }, milliseconds + 5000);
    }

    /** The user's answer to a dialog over the launcher: its negative button («Не отправлять», «Позже»). */
    private static void decline() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(3000);
    }

    private static void tap(LauncherView view, float x, float y) {
        LauncherJobsTest.tap(view, x, y);
        run(300);
    }

    private static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        // A dialog is a window of its own over the activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        if (owner == activity && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            canvas.translate((shot.getWidth() - box.getWidth()) / 2f, (shot.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File png = new File("target/start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: " + activity.getClass().getSimpleName() + " -> " + png);
    }
}
