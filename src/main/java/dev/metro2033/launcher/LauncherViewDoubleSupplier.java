package dev.metro2033.launcher;

import java.util.function.DoubleSupplier;

public final class LauncherViewDoubleSupplier implements DoubleSupplier {
    public final LauncherView view;

    public LauncherViewDoubleSupplier(LauncherView launcherView) {
        this.view = launcherView;
    }

    @Override // java.util.function.DoubleSupplier
    public final double getAsDouble() {
        // Delegates to a static LauncherView method, passing the stored view.
        return LauncherView.$r8$lambda$QlH6xSgDPghvCZG_6RO1unnMDPI(this.view);
    }
}
