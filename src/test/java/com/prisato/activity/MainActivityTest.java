/*
 * Tests the main search screen: today's date and weekday on start, the update prompt, the
 * back-press warning, the checks before a search, the grid of destination names for the chosen
 * origin, and swapping origin with destination.
 */
package com.prisato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnemex.activity.R;
import com.prisato.utils.StaticVar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.BusServer;

public class MainActivityTest extends AppTest {

	/**
	 * The grid has three cells per row, so cell n sits in row n / 3, column n % 3; cell 8 is row
	 * 2, column 2.
	 */
	static String cell(MainActivity a, int n) {
		TableLayout t = (TableLayout) a.findViewById(R.id.hotcitys);
		return ((TextView) ((TableRow) t.getChildAt(n / 3)).getChildAt(n % 3)).getText().toString();
	}

	@Test
	public void startShowsTodayAndOffersNewerVersion() throws Exception {
		// versions compare as numbers: 10 is newer than 9
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.galnemex.activity").setLongVersionCode(9);
		BusServer.version = "10";
		MainActivity a = open(MainActivity.class);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(a, R.id.input_time));
		assertEquals("今天", text(a, R.id.tv_jt));
		assertEquals("", text(a, R.id.input_fromcity));
		// With no origin chosen the grid stays hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.hotcitys).getVisibility());
		// The prompt follows a server reply, so the test waits for it.
		await(() -> "发现新版本，是否下载更新？".equals(dialog()));
		confirm();
		assertStarted(a, Upate_activity.class);
	}

	@Test
	public void sameVersionOffersNoUpdate() throws Exception {
		open(MainActivity.class);
		// No dialog appears, so settle() waits a fixed time before checking that none is showing.
		settle();
		assertNull(dialog());
	}

	@Test
	public void firstBackOnlyWarns() {
		MainActivity a = open(MainActivity.class);
		a.onBackPressed();
		assertEquals("再按一次退出程序", toast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void searchAsksForMissingCities() {
		MainActivity a = open(MainActivity.class);
		// The origin is checked before the destination, and each confirm opens the matching
		// picker.
		a.findViewById(R.id.button1).performClick();
		assertEquals("请选择出发城市！", dialog());
		confirm();
		assertStarted(a, FromCityActivity.class);
		StaticVar.from_city = "北京";
		a.findViewById(R.id.button1).performClick();
		assertEquals("请选择目的城市！", dialog());
		confirm();
		assertStarted(a, ToCityActivity.class);
	}

	@Test
	public void searchWithoutNetworkStartsNothing() {
		MainActivity a = open(MainActivity.class);
		StaticVar.from_city = "北京";
		StaticVar.to_city = "天津";
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, checkNetWork() blocks the search and shows its toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.button1).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("网络不可用，请检查网络设置！", toast());
	}

	@Test
	public void hotCityGridShowsEightNamesThenMore() {
		// 北京 has ten destinations, more than the grid's nine cells, so eight names are followed by
		// a more cell.
		origin("北京");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.hotcitys).getVisibility());
		assertEquals("上海", cell(a, 0));
		assertEquals("南京", cell(a, 7));
		assertEquals("更多", cell(a, 8));
		a.findViewById(R.id.button1).performClick();
		((TableRow) ((TableLayout) a.findViewById(R.id.hotcitys)).getChildAt(2)).getChildAt(2).performClick();
		// Cell 8, the more cell, opens the full destination picker.
		assertStarted(a, ToCityActivity.class);
		// exactly nine destinations: the last cell is the ninth name
		StaticVar.to_city_list.remove(9);
		// Resuming rebuilds the grid from the shortened list.
		c.pause().resume();
		assertEquals("郑州", cell(a, 8));
		((TableRow) ((TableLayout) a.findViewById(R.id.hotcitys)).getChildAt(0)).getChildAt(1).performClick();
		// Cell 1 is 天津; tapping it sets the destination name, id and field at once.
		assertEquals("天津", StaticVar.to_city);
		assertEquals("3", StaticVar.to_city_id);
		assertEquals("天津", text(a, R.id.input_tocity));
	}

	@Test
	public void swapTradesCitiesAndReloadsDestinations() throws Exception {
		origin("北京");
		// The origin id is forced to 1 so the swapped destination id can be checked.
		StaticVar.from_city_id = "1";
		StaticVar.to_city = "天津";
		StaticVar.to_city_id = "3";
		MainActivity a = open(MainActivity.class);
		a.findViewById(R.id.img_jh).performClick();
		assertEquals("天津", text(a, R.id.input_fromcity));
		assertEquals("北京", text(a, R.id.input_tocity));
		// Swapping reloads the destinations for the new origin in the background; the progress
		// dialog closing marks the reply as handled.
		await(() -> !busy());
		assertEquals("北京", cell(a, 0));
		// no name from the longer list is left to tap
		assertEquals(View.INVISIBLE, ((TableRow) ((TableLayout) a.findViewById(R.id.hotcitys)).getChildAt(0)).getChildAt(1).getVisibility());
		assertEquals("1", StaticVar.to_city_id);
		assertEquals("3", StaticVar.from_city_id);
		// flag stays true because the reversed route exists.
		assertTrue(StaticVar.flag);
	}

	@Test
	public void swapToUnservedPairBlocksSearch() throws Exception {
		origin("北京");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		a.findViewById(R.id.img_jh).performClick();
		// Swapping with no destination only shows a toast.
		assertEquals("目的城市不能为空！", toast());
		StaticVar.to_city = "包头";
		StaticVar.to_city_id = "6";
		c.pause().resume();
		a.findViewById(R.id.img_jh).performClick();
		// 包头 is served, but not back to 北京
		await(() -> !StaticVar.flag);
		// With flag false the search stops with a toast and starts no screen.
		a.findViewById(R.id.button1).performClick();
		assertEquals("暂无此线路！", toast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
