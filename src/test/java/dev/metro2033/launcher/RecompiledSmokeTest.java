/*
 * Runs the RecompiledSmoke instrumentation inside Robolectric the way am instrument would: run()
 * sets it up through Instrumentation's non-public init, passes the mode as an argument set to
 * true, calls onCreate, and waits for the bundle handed to finishInstrumentation. Two shadows play
 * the system's part: Injection dispatches injected input on the main thread and waits for the
 * result, and Results keeps the finished bundle. Each test asserts that passed is "true", with
 * nativeReport as the failure message.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.input.InputManagerGlobal;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import java.io.File;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** RecompiledSmoke's modes on the engine stand-in, run as `am instrument` runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecompiledSmokeTest.Injection.class, RecompiledSmokeTest.Results.class })
public class RecompiledSmokeTest {
    /** The system's input dispatch: injected events reach the app's windows on the main thread. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class Injection extends ShadowInputManagerGlobal {
        /**
         * The event is dispatched on the main looper while the calling thread waits for its
         * result; a call made from the main thread itself would wait forever.
         */
        @Implementation protected boolean injectInputEvent(InputEvent event, int mode, int uid) throws Exception {
            FutureTask<Boolean> dispatch = new FutureTask<>(() -> ShadowUiAutomation.injectInputEvent(event));
            new Handler(Looper.getMainLooper()).post(dispatch);
            return dispatch.get();
        }
    }

    /** The system's side of finish: the instrumentation's results. */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class Results extends ShadowActivityThread {
        /**
         * Volatile because it is written on the thread that finishes the instrumentation and read
         * by the polling test thread.
         */
        static volatile Bundle results;
        @Implementation protected void finishInstrumentation(int code, Bundle bundle) { results = bundle; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Bundle run(String mode) throws Exception {
        // The engine is prepared before every run.
        NativeEngineBootstrap.prepare(app);
        // Cleared first, so the wait below cannot pick up a bundle left by an earlier test.
        Results.results = null;
        RecompiledSmoke smoke = new RecompiledSmoke();
        // init is not public, so it is called reflectively with the activity thread, the app as
        // both contexts and the component; the watcher and UI automation connection are null.
        ReflectionHelpers.callInstanceMethod(Instrumentation.class, smoke, "init",
                ClassParameter.from(ActivityThread.class, RuntimeEnvironment.getActivityThread()),
                ClassParameter.from(Context.class, app), ClassParameter.from(Context.class, app),
                ClassParameter.from(ComponentName.class, new ComponentName(app, RecompiledSmoke.class)),
                ClassParameter.from(Class.forName("android.app.IInstrumentationWatcher"), null),
                ClassParameter.from(Class.forName("android.app.IUiAutomationConnection"), null));
        Bundle arguments = new Bundle();
        // A null mode runs the default verification; otherwise the mode name becomes an argument
        // set to "true".
        if (mode != null) arguments.putString(mode, "true");
        smoke.onCreate(arguments);
        // Once the window is up, frames come only with the clock, which only the system moves: a
        // held fire button's ripples would otherwise keep the main thread from ever being idle.
        if ("inputProbe".equals(mode) && Host.until(EngineInputWindow::inputProbeReady, 30_000)) ShadowChoreographer.setPaused(true);
        // Waits up to a minute for the instrumentation to finish.
        assertTrue(Host.until(() -> Results.results != null, 60_000));
        return Results.results;
    }

    @Test public void verificationPassesOnTheStartupData() throws Exception {
        Bundle result = run(null);
        assertEquals(result.getString("nativeReport"), "true", result.getString("passed"));
        // The default run leaves its verification log in the files directory.
        assertTrue(new File(app.getFilesDir(), "recompiled/verification.jsonl").isFile());
    }

    @Test public void inputProbeSeesTheKeyAndTheGestures() throws Exception {
        // The window setup from EngineWindowTest runs first.
        EngineWindowTest.baseWindow(app);
        Bundle result = run("inputProbe");
        assertEquals(result.getString("nativeReport"), "true", result.getString("passed"));
    }
}
