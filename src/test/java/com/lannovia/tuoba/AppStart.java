package com.lannovia.tuoba;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannovia.tuoba.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Starts the app as the phone would (Robolectric is its host here): creates the launcher activity
 * against the server named by -Dtuoba.server and prints what its screen shows. A run, not a test:
 * its name keeps it out of the test run; README gives the command.
 */
@RunWith(TuobaRunner.class)
public class AppStart {

	@Test
	public void start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Started " + splash.getClass().getSimpleName() + " against "
				+ System.getProperty("tuoba.server", "the URLs as written") + "; its screen shows:");
		print(splash.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
