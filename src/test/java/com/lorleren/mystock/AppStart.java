package com.lorleren.mystock;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command runs it alone (mvn test -Dtest=AppStart) to start the app under
 * Robolectric and print the screens it reaches with their texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		AppDriver driver = new AppDriver();
		driver.launch();
		System.out.println("== Screens opened from the launcher ==");
		for (int i = 0; i < driver.screens.size(); i++) {
			Activity a = driver.screens.get(i).get();
			System.out.println((a.isFinishing() ? "  (finished) " : "  ") + a.getClass().getSimpleName() + ": "
					+ AppDriver.texts(a));
		}
		System.out.println("== On top: " + driver.top().getClass().getSimpleName() + " ==");
	}
}
