/*
 * Base of the Robolectric screen tests. Before each test it starts BusServer, resets the app's
 * static StaticVar fields and clears the cookie through HttpUtil. The helpers open screens, run
 * the main looper until replies from worker threads are handled, and read back toasts, dialogs and
 * started activities.
 */
package com.prisato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.prisato.utils.StaticVar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.BusServer;

/** Shared steps of the screen tests: the stand-in started afresh, the app's static state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Base path for the requests the tests send themselves, as in origin().
	 */
	static final String URL = "http://127.0.0.1:8086/bustrip";

	@Before
	public void reset() throws Exception {
		// StaticVar fields are static and outlive any one activity, so each test sets them to
		// known values here rather than relying on what an earlier screen left.
		BusServer.start();
		BusServer.version = "1";
		StaticVar.from_city = StaticVar.from_city_id = StaticVar.from_city_fullname = "";
		StaticVar.to_city = StaticVar.to_city_id = StaticVar.date = StaticVar.week = "";
		StaticVar.queryTag = "不限";
		StaticVar.flag = true;
		StaticVar.to_city_list = new ArrayList<Map<String, Object>>();
		new HttpUtil().setCookie(null);
	}

	/** Runs the main looper until the worker threads' replies have made done() true. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Fails after 15 seconds; each round lets 50 ms of main-looper time run, so Handler
		// messages posted by worker threads get delivered before done is checked.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Lets a worker thread that shows nothing finish. */
	static void settle() throws InterruptedException {
		// A fixed wait, for requests whose reply shows nothing to await.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	static <T extends Activity> T open(Class<T> screen, Intent i) {
		// setup() takes the screen through create, start and resume.
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Opens the screen that from started last, checking which one it is. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Takes and removes the next started intent, and opens the screen with it so its extras
		// arrive.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return open(screen, i);
	}

	static void assertStarted(Activity from, Class<?> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Null when nothing was started, so the comparison fails showing the expected class name.
		assertEquals(screen.getName(), i == null ? null : i.getComponent().getClassName());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String toast() {
		// Pending main-thread work runs first, so a toast shown from a Handler is counted.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Whether a request's busy indicator is still up. */
	static boolean busy() {
		// ProgressDialog is the kind of dialog that BaseActivity.loading() shows.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Origin chosen and its destinations loaded from the server, as FromCityActivity leaves them. */
	static void origin(String city) {
		StaticVar.from_city = city;
		// Element 1 of the record BusServer.find returns is used as the city id.
		StaticVar.from_city_id = BusServer.find("city", 2, city)[1];
		Map<String, String> p = new HashMap<String, String>();
		p.put("id", StaticVar.from_city_id);
		StaticVar.to_city_list = JsonUtil.toListMap(new HttpUtil().post(URL + "/selectcity/tocity", p));
	}
}
