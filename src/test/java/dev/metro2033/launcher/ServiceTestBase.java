package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;

/** Starts the service stand-in, points the app at it by its api_base file, and drives screens. */
abstract class ServiceTestBase {
    Application app;
    ServiceStandIn server;

    @Before public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServiceStandIn(0, new File("stubs/server/data"), null);
        pointAt(server.apiBase());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Each test is a new launch of the process.
        ((Set<?>) ReflectionHelpers.getStaticField(MetroBroadcasts.class, "shownThisLaunch")).clear();
    }

    @After public void stopService() { server.stop(); }

    void pointAt(String apiBase) throws Exception {
        Files.write(new File(MetroShopApi.dir(app), "api_base").toPath(), apiBase.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, half a second a turn, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The newest showing dialog with this title; news that arrive meanwhile may open above it. */
    static AlertDialog dialog(String title) throws InterruptedException {
        AlertDialog[] found = { null };
        until(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                        && title.contentEquals(shadowOf((AlertDialog) shown.get(i)).getTitle()))
                    found[0] = (AlertDialog) shown.get(i);
            return found[0] != null;
        });
        return found[0];
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last text view in drawing order showing exactly this text or hint, so a sheet wins. */
    static TextView find(View view, String text) {
        TextView found = view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint()))) ? (TextView) view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView inner = find(((ViewGroup) view).getChildAt(i), text);
                if (inner != null) found = inner;
            }
        return found;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the text's nearest view that takes clicks. */
    static void click(Activity activity, String text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part: builds the activity that the app started last. */
    <T extends Activity> ActivityController<T> started(Class<T> type) throws InterruptedException {
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
