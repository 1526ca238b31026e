/*
 * Returns 512 or 256 from the device's memory limits.
 */
package dev.metro2033.launcher;

import android.app.ActivityManager;
import android.content.Context;

final class PreviewBudget {
    static int forDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return 256;
        return edge(
            activityManager.isLowRamDevice(),
            activityManager.getMemoryClass(),
            Runtime.getRuntime().maxMemory());
    }

    /**
     * 512 needs a device not flagged low-RAM, a memory class above 128 MB and a max heap above 128
     * MiB; a missing ActivityManager also gives 256.
     */
    static int edge(boolean lowRamDevice, int memoryClassMb, long maxHeapBytes) {
        boolean capable = !lowRamDevice && memoryClassMb > 128 && maxHeapBytes > 128L * 1024L * 1024L;
        return capable ? 512 : 256;
    }
}
