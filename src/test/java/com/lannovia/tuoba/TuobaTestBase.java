package com.lannovia.tuoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.lannovia.tuoba.activity.LoginActivity;
import com.lannovia.tuoba.activity.MainActivity;
import com.lannovia.tuoba.activity.SplashActivity;
import com.lannovia.tuoba.db.DatabaseHelper;
import com.lannovia.tuoba.utils.AlarmUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/**
 * Starts the stand-in backend for a test class and points the app at it; helpers drive the app's
 * screens as a user would and wait for its background work.
 */
@RunWith(TuobaRunner.class)
public abstract class TuobaTestBase {

	protected static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("tuoba.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Every test is a new app, as a new process would be: the statics it keeps start empty. */
	@Before
	public void freshProcess() throws Exception {
		reset(DatabaseHelper.class, "mDatabaseHelper");
		reset(Utils.class, "mLastClickTime");
		reset(ToastUtils.class, "mToast");
		reset(AlarmUtils.class, "mAlarmManager");
		reset(LocalBroadcastManager.class, "mInstance");
	}

	/** A request still out when a case ends is cancelled, so its reply can't reach the next case. */
	@After
	public void cancelRequests() {
		RequestQueue queue = TuobaApplication.getInstance().getRequestQueue();
		queue.cancelAll(request -> true);
		queue.stop();
	}

	private static void reset(Class<?> owner, String field) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, f.getType() == long.class ? (Object) 0L : null);
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.nanoTime() + 15_000_000_000L;
		try {
			while (System.nanoTime() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	protected static void waitForToast(final String text) {
		try {
			waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", last toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertNotNull("view " + id, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A person's moment between taps: the app drops taps less than 0.8 s apart. */
	protected static void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The activity that {@code from} started last, created as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Waits until {@code from} starts an activity of the given class, then creates it. */
	protected static <T extends Activity> T waitForNext(final Activity from, Class<T> expected) {
		waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, expected);
	}

	/** A new account on the backend (RegistActivityTest registers through the screen; here it is a fixture). */
	protected static JSONObject newUser(String nick) throws Exception {
		String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		JSONObject r = api("user/createUserAndLogin", "name", email, "password", Utils.MD5("secret1"),
				"nick", nick, "sex", "1");
		JSONObject user = r.getJSONObject("data").getJSONObject("userToken");
		user.put("email", email);
		return user;
	}

	/** Logs in through the app's own screens, from its start; returns the main screen. */
	protected static MainActivity login(JSONObject user) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.btn_splash_login);
		LoginActivity login = next(splash, LoginActivity.class);
		type(login, R.id.ed_LoginActivity_username, user.getString("email"));
		type(login, R.id.ed_LoginActivity_pwd, "secret1");
		click(login, R.id.btn_LoginActivity_login);
		MainActivity main = waitForNext(login, MainActivity.class);
		pause();
		return main;
	}

	/** A form POST to the backend, as a second person using the app elsewhere would cause. */
	protected static JSONObject api(String path, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/app/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			return new JSONObject(bytes.toString("UTF-8"));
		}
	}

	// ---- fixtures a second person makes elsewhere, and what a list shows

	/** Two users matched into one group; returns the first one's group row (group_id, easemobId, ...). */
	protected static JSONObject groupOf(JSONObject a, JSONObject b) throws Exception {
		return groupOf(a, b, "201");
	}

	/** The same for another category (a must be in no other group). */
	protected static JSONObject groupOf(JSONObject a, JSONObject b, String category) throws Exception {
		api("matchuser/create", "token", a.getString("token"), "title_id", category);
		api("matchuser/create", "token", b.getString("token"), "title_id", category);
		return api("group/myGroups", "token", a.getString("token")).getJSONObject("data")
				.getJSONArray("groups").getJSONObject(0);
	}

	/** Posts a talk as the user (with a picture URL when given); returns its id. */
	protected static String talk(JSONObject user, JSONObject group, String text, String... img) throws Exception {
		return api("speak/create", "token", user.getString("token"), "groupId", group.getString("group_id"),
				"context", text, "title_id", "aa", "operation", "1", "img_url", img.length > 0 ? img[0] : "")
				.getJSONObject("data").getString("speak_id");
	}

	protected static void follow(JSONObject who, JSONObject whom) throws Exception {
		api("attentionuser/createOrdelete", "token", who.getString("token"), "attent_user", whom.getString("id"));
	}

	protected static boolean rowShows(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (shows(a.getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	protected static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
