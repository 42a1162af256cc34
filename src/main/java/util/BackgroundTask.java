/*
 * A single-use task whose status moves from PENDING to RUNNING in execute and to FINISHED only
 * after onPostExecute has run on the main thread. onPreExecute runs on the thread that calls
 * execute, before the work is queued. All tasks share one cached thread pool, so several tasks run
 * at the same time rather than one after another.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main
 * thread, like the platform's AsyncTask. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Volatile because the main thread writes it while other threads may read it through
     * getStatus.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A second call throws whether the first run is still going or has finished.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // Bound to the main looper, so the result is delivered on the main thread whichever thread
        // called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // Set after onPostExecute, so getStatus called from inside onPostExecute
                        // still reports RUNNING.
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
