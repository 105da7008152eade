package com.lorleren.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Global crash handler. It logs an uncaught exception, writes the report to
 * files/crash/crash-&lt;yyyyMMdd-HHmmss&gt;.log under the app's files directory and then hands
 * the exception on to the default handler that was installed before it (which normally ends
 * the process). Without such a handler the stack trace is only printed.
 */
public class ExceptionCatchHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ExceptionCatchHandler";
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public ExceptionCatchHandler(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Installing a second instance must not chain to another instance of this class, which
		// would write the same report twice.
		while (current instanceof ExceptionCatchHandler) {
			current = ((ExceptionCatchHandler) current).previous;
		}
		this.previous = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
			pw.println("thread: " + (thread == null ? "?" : thread.getName()));
			pw.println("app: " + Constant.appName + " " + Constant.appVersion);
			pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			ex.printStackTrace(pw);
			pw.flush();
			String report = sw.toString();
			Log.e(TAG, report);
			saveReport(report);
		} catch (Throwable t) {
			Log.e(TAG, "writing the crash report failed", t);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}

	private void saveReport(String report) throws Exception {
		File dir = new File(context.getFilesDir(), "crash");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return;
		}
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
		FileOutputStream out = new FileOutputStream(new File(dir, name), true);
		try {
			out.write(report.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
