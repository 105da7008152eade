/*
 * Checks the first start with no saved user: the first screen finishes, LoginActivity follows
 * showing its account hint, and WelcomeActivity ends up on top.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartWithoutSavedUserShowsLoginThenGuide() {
		AppDriver driver = new AppDriver();
		Activity top = driver.launch();
		assertTrue(driver.screens.get(0).get().isFinishing());
		assertEquals(LoginActivity.class, driver.screens.get(1).get().getClass());
		assertEquals(WelcomeActivity.class, top.getClass());
		assertTrue(AppDriver.texts(driver.screens.get(1).get()).contains("(手机号/账号)"));
	}
}
