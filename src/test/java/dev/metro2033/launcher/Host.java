package dev.metro2033.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part under Robolectric (NOTES "Robolectric facts"): starts the activities the
 * app asks for, hands each SurfaceView a valid surface through the callbacks on its holder, and
 * idles the main looper while other threads wait on it.
 */
final class Host {
    private Host() {}

    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    /** Builds, starts, shows and focuses the activity the intent names, then gives its SurfaceViews a surface. */
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
            shown.add(controller);
            Activity activity = controller.get();
            surfaces(activity.getWindow().getDecorView());
            return activity;
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** Starts the app's own activities asked for so far, in order; returns the last one or null. */
    static Activity startPending() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Activity last = null;
        for (Intent next; (next = app.peekNextStartedActivity()) != null
                && next.getComponent() != null
                && RuntimeEnvironment.getApplication().getPackageName().equals(next.getComponent().getPackageName()); ) {
            last = start(app.getNextStartedActivity());
        }
        return last;
    }

    /** The newest shown activity of this type that is not destroyed yet, or null. */
    static <T extends Activity> T shown(Class<T> type) {
        for (int i = shown.size() - 1; i >= 0; i--)
            if (type.isInstance(shown.get(i).get())) return type.cast(shown.get(i).get());
        return null;
    }

    /** Destroys the activity as the system does once it finished or its window is taken away. */
    static void destroy(Activity activity) {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(shown))
            if (controller.get() == activity) {
                shown.remove(controller);
                controller.pause().stop().destroy();
            }
    }

    /**
     * Idles the main looper, starts asked-for activities and destroys finished ones until done
     * holds; false on timeout. The timeout is real time: the other threads run in real time, while
     * Robolectric's clock stands still.
     */
    static boolean until(BooleanSupplier done, long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        // Activities of an earlier test belong to its process, which is gone.
        shown.removeIf(controller -> controller.get().getApplication() != RuntimeEnvironment.getApplication());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            startPending();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(shown))
                if (controller.get().isFinishing()) destroy(controller.get());
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }

    static void surfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            Holder holder = new Holder(surfaceView);
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.width, holder.height);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) surfaces(group.getChildAt(i));
        }
    }

    /** Readers behind the surfaces handed out, kept so that no surface is released by collection. */
    private static final List<ImageReader> readers = new ArrayList<>();

    /**
     * A holder whose surface is valid until released (Robolectric's own fake holder has none);
     * under real graphics only a surface with a buffer queue behind it is valid.
     */
    static final class Holder implements SurfaceHolder {
        final Surface surface;
        final int width, height;

        Holder(View view) {
            width = view.getWidth() > 0 ? view.getWidth() : 1920;
            height = view.getHeight() > 0 ? view.getHeight() : 1080;
            ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            readers.add(reader);
            surface = reader.getSurface();
        }

        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) {}
        @Override public void removeCallback(Callback callback) {}
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
    }
}
