package com.lorleren.mystock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import standin.StandInServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app as Android does and follows the screens it opens, for the tests and for AppStart. */
public class AppDriver {

	public final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	/** One stand-in server for the whole test JVM, unless -Dstockapp.server names one already running. */
	public static StandInServer server;

	public AppDriver() {
		ensureServer();
		// Robolectric makes a new application for each test, but the app's static fields live on.
		StockApplication.token = null;
		StockApplication.uid = 0;
		try {
			Field instance = ActivityManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void ensureServer() {
		if (server != null || System.getProperty("stockapp.server") != null)
			return;
		try {
			server = StandInServer.start(0, 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("stockapp.server", "http://127.0.0.1:" + server.httpPort());
		System.setProperty("stockapp.mqtt.host", "127.0.0.1");
		System.setProperty("stockapp.mqtt.port", String.valueOf(server.mqttPort()));
	}

	/** The launcher intent of the manifest, on the application that Robolectric made from it. */
	public Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		Activity splash = start(launcher);
		idle(1500);
		return followStarted();
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			screens.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens every activity started so far, in order, and returns the last one. */
	public Activity followStarted() {
		Activity last = top();
		// Robolectric hands the started intents back newest first.
		List<Intent> started = new ArrayList<Intent>();
		Intent next;
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while ((next = app.getNextStartedActivity()) != null)
			started.add(0, next);
		for (Intent intent : started) {
			if (intent.getComponent() != null)
				last = start(intent);
		}
		return last;
	}

	/**
	 * Makes a phone account on the stand-in server as RegisterActivity does (its SMS code is the first password)
	 * and returns that password.
	 */
	public static String registerAccount(String phone, String nick) {
		JsonObject sms = post("/mobile/sms/send", "mobile=" + phone + "&type=1");
		String password = sms.get("pwd").getAsString();
		post("/mobile/members/register", "platform=4&account=" + phone + "&password=" + password + "&nick=" + nick);
		return password;
	}

	/** Posts a form to the stand-in server, for setting up data the test does not type itself. */
	public static JsonObject post(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stockapp.server") + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the app, logs in through LoginActivity and returns the intent with which it opens MainActivity
	 * (not yet started: driver.start(intent) opens it).
	 */
	public Intent loginAs(String phone, String password) {
		launch();
		Activity login = null;
		for (ActivityController<? extends Activity> c : screens)
			if (c.get() instanceof LoginActivity)
				login = c.get();
		((EditText) login.findViewById(R.id.et_account)).setText(phone);
		((EditText) login.findViewById(R.id.et_passwd)).setText(password);
		login.findViewById(R.id.ll_loginBtn).performClick();
		final Activity screen = login;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The newest screen that has not finished. */
	public Activity top() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return null;
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new AssertionError("condition not reached in 10 s");
	}

	/** The texts a screen shows, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (t != null && t.length() > 0)
				out.add(t.toString());
			else if (hint != null && hint.length() > 0)
				out.add("(" + hint + ")");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), out);
		}
	}
}
