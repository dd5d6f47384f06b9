// Stand-in for the crash-report library's task runner: its background tasks run side by side on the shared pool.
package io.tpa.tpalib.util;

import android.os.AsyncTask;

public class TaskRunner {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
