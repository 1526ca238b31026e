/*
 * Adapts a LauncherView to DoubleSupplier, so each getAsDouble call returns the value of that
 * view's sharpen() at that moment.
 */
package dev.metro2033.launcher;

import java.util.function.DoubleSupplier;

public final class LauncherViewDoubleSupplier implements DoubleSupplier {
    /**
     * Fixed at construction and never replaced.
     */
    public final LauncherView view;

    public LauncherViewDoubleSupplier(LauncherView launcherView) {
        this.view = launcherView;
    }

    @Override // java.util.function.DoubleSupplier
    public final double getAsDouble() {
        // Same as this::sharpen.
        return this.view.sharpen();
    }
}
