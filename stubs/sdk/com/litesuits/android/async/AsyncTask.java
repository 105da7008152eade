// Stand-in for LiteAsync's AsyncTask (com.litesuits.android.async.AsyncTask): runs doInBackground on a shared
// thread pool and delivers onProgressUpdate / onPostExecute (or onCancelled once cancelled) on the main thread
// through a Handler on the main Looper. onPreExecute runs on the thread that calls execute.
// As on Android, an exception thrown by doInBackground is rethrown on the worker thread (uncaught handler).
package com.litesuits.android.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTask<Params, Progress, Result> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask #" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final AtomicBoolean finished = new AtomicBoolean();
	private final AtomicBoolean executed = new AtomicBoolean();
	private volatile Params[] params;
	private final FutureTask<Result> future;

	public AsyncTask() {
		future = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				try {
					result = get();
				} catch (InterruptedException e) {
					// not expected: get() is only called once the task is done
				} catch (CancellationException e) {
					// cancelled: finish() calls onCancelled
				} catch (ExecutionException e) {
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
				finish(result);
			}
		};
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	/** Called from doInBackground; onProgressUpdate runs later on the main thread unless the task is cancelled. */
	protected final void publishProgress(final Progress... values) {
		if (isCancelled())
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isCancelled())
					onProgressUpdate(values);
			}
		});
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		if (!executed.compareAndSet(false, true))
			throw new IllegalStateException("Cannot execute task: the task has already been executed");
		this.params = params;
		onPreExecute();
		EXECUTOR.execute(future);
		return this;
	}

	/** Marks the task cancelled; a running doInBackground is interrupted when mayInterruptIfRunning. */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	private void finish(final Result result) {
		if (!finished.compareAndSet(false, true))
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled())
					onCancelled();
				else
					onPostExecute(result);
			}
		});
	}
}
