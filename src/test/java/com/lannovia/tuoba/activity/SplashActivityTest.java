/*
 * Checks that the splash screen's login and register buttons open their screens. It also checks
 * that both the back key and the header's back arrow finish those screens and start the splash
 * screen again.
 */
package com.lannovia.tuoba.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends TuobaTestBase {

	private static SplashActivity splash() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	private static void pressBack(Activity activity) {
		// Only a key-down event is sent, so the screens must react to back on key-down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void offersLoginAndRegisterAndBackReturnsToIt() {
		SplashActivity splash = splash();
		click(splash, R.id.btn_splash_login);
		LoginActivity login = next(splash, LoginActivity.class);
		pressBack(login);
		assertTrue(login.isFinishing());
		// Back does more than finish login: it starts the splash screen again, which next picks up
		// here.
		splash = next(login, SplashActivity.class);

		click(splash, R.id.btn_splash_regist);
		RegistActivity regist = next(splash, RegistActivity.class);
		pressBack(regist);
		assertTrue(regist.isFinishing());
		next(regist, SplashActivity.class);
	}

	@Test
	public void headerBackArrowAlsoReturnsToIt() {
		SplashActivity splash = splash();
		click(splash, R.id.btn_splash_login);
		LoginActivity login = next(splash, LoginActivity.class);
		click(login, R.id.img_common_head_back);
		next(login, SplashActivity.class);

		// A new splash screen is built for the register half instead of reusing the one login
		// started.
		splash = splash();
		click(splash, R.id.btn_splash_regist);
		RegistActivity regist = next(splash, RegistActivity.class);
		click(regist, R.id.img_common_head_back);
		next(regist, SplashActivity.class);
	}
}
