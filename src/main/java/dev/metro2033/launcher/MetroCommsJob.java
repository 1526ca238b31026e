/*
 * Runs the app's scheduled background delivery, with each job started on its own worker thread and
 * tracked in a map keyed by job id that the start, stop and destroy callbacks share. Only the
 * check job also posts pending broadcasts and looks for updates, each gated by its enabled
 * setting. Then any job that is still not stopped collects exit records and flushes reports. A
 * failed flush or any exception asks the scheduler to retry. Stopping sets the job's flag and
 * cancels its thread's HTTP work, and the worker reports completion only if it still owns its map
 * entry.
 */
package dev.metro2033.launcher;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Background network work run by the job scheduler.
 * Each job owns a worker thread that is cancelled when the system stops the job; failed
 * deliveries ask the scheduler to retry.
 */
public final class MetroCommsJob extends JobService {
    /**
     * Per-job state; stopped is volatile because the main thread sets it while the worker thread
     * reads it between steps.
     */
    private static final class Work {
        Thread thread;
        volatile boolean stopped;
    }

    /**
     * A second start with the same id replaces the earlier entry, so that earlier worker no longer
     * counts as the owner.
     */
    private final ConcurrentHashMap<Integer, Work> jobs = new ConcurrentHashMap<>();

    @Override public boolean onStartJob(JobParameters params) {
        Work work = new Work();
        jobs.put(params.getJobId(), work);
        work.thread = new Thread(() -> {
            boolean retry = false;
            try {
                if (params.getJobId() == MetroComms.CHECK_JOB) {
                    if (MetroComms.newsEnabled(this)) MetroBroadcasts.notifyPending(this);
                    // The stopped check here keeps a job halted after the news step from starting
                    // the update fetch.
                    if (!work.stopped && MetroComms.updatesEnabled(this)) {
                        MetroUpdates.Info update = MetroUpdates.fetch(this);
                        if (update != null) MetroUpdates.notifyIfNew(this, update);
                    }
                }
                if (!work.stopped) {
                    MetroReports.collectExits(this);
                    // A false result from flush means delivery did not complete, so the job asks
                    // to be rescheduled.
                    retry = !MetroReports.flush(this);
                }
            } catch (Exception exception) {
                retry = true;
                Log.w("MetroComms", "Background delivery deferred", exception);
            } finally {
                // The two-argument remove succeeds only if this exact Work is still mapped. A
                // stopped or replaced job therefore never calls jobFinished, because onStopJob has
                // already answered for it.
                if (jobs.remove(params.getJobId(), work) && !work.stopped) jobFinished(params, retry);
            }
        }, "MetroCommsJob");
        work.thread.start();
        // Returning true tells the scheduler the work continues on the worker thread until
        // jobFinished is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        Work work = jobs.remove(params.getJobId());
        if (work != null) { work.stopped = true; MetroHttp.cancel(work.thread); }
        // Returning true asks the scheduler to reschedule the interrupted job.
        return true;
    }

    @Override public void onDestroy() {
        for (Work work : jobs.values()) { work.stopped = true; MetroHttp.cancel(work.thread); }
        jobs.clear();
        super.onDestroy();
    }
}
