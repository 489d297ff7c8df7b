/*
 * Tests city picking: the departure screen's province and city lists, its history, its search that
 * asks the server and then narrows the reply, and the destination screen that filters the list
 * already loaded for the origin. Names are read from the list adapters, whose items are maps with
 * a city_name entry.
 */
package com.prisato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galnemex.activity.R;
import com.prisato.utils.StaticVar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CityTest extends AppTest {

	static List<String> names(Adapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((Map<?, ?>) adapter.getItem(i)).get("city_name").toString());
		return names;
	}

	static Adapter list(android.app.Activity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter();
	}

	@Test
	public void choosingDepartureLoadsDestinationsAndHistory() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.layout_fromcity).performClick();
		FromCityActivity from = next(c.get(), FromCityActivity.class);
		ListView provinces = (ListView) from.findViewById(R.id.listViewNew);
		assertEquals("直辖市", provinces.getAdapter().getItem(0));
		// The area list is filled from a server reply, so the test waits until its four cities
		// arrive.
		await(() -> list(from, R.id.listAreaView) != null && list(from, R.id.listAreaView).getCount() == 4);
		assertEquals("[北京, 上海, 天津, 重庆]", names(list(from, R.id.listAreaView)).toString());
		ListView area = (ListView) from.findViewById(R.id.listAreaView);
		area.performItemClick(null, 0, 0);
		// The destinations are asserted right after finishing, so choosing a city must load them
		// before the screen finishes.
		await(from::isFinishing);
		assertEquals("北京", StaticVar.from_city);
		assertEquals(10, StaticVar.to_city_list.size());
		// Pausing and resuming the main screen makes it redraw from StaticVar.
		c.pause().resume();
		assertEquals("北京", text(c.get(), R.id.input_fromcity));
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.hotcitys).getVisibility());
		// the next visit starts with the history
		FromCityActivity again = open(FromCityActivity.class);
		assertEquals("历史", ((ListView) again.findViewById(R.id.listViewNew)).getAdapter().getItem(0));
		assertEquals("[北京]", names(list(again, R.id.listAreaView)).toString());
	}

	@Test
	public void historyKeepsCityWithoutFullName() {
		// A history entry whose last comma-separated field is empty must still be listed.
		RuntimeEnvironment.getApplication().getSharedPreferences("history", 0).edit().putString("5", "5,呼和浩特,").commit();
		FromCityActivity a = open(FromCityActivity.class);
		assertEquals("[呼和浩特]", names(list(a, R.id.listAreaView)).toString());
	}

	@Test
	public void departureSearchAsksServerByFirstLetterThenFiltersLocally() throws Exception {
		FromCityActivity a = open(FromCityActivity.class);
		EditText et = (EditText) a.findViewById(R.id.select_fromcity);
		et.setText("北");
		// A Chinese character triggers a server query whose reply arrives on the main looper.
		await(() -> list(a, R.id.list_fromcity) != null && list(a, R.id.list_fromcity).getCount() > 0);
		assertEquals("[北京]", names(list(a, R.id.list_fromcity)).toString());
		et.setText("s");
		// A single letter goes to the server, which returns three cities.
		await(() -> names(list(a, R.id.list_fromcity)).size() == 3);
		assertEquals("[上海, 深圳, 苏州]", names(list(a, R.id.list_fromcity)).toString());
		// The second letter is expected to drop 苏州 and keep the order of the rest.
		et.append("h");
		await(() -> names(list(a, R.id.list_fromcity)).size() == 2);
		assertEquals("[上海, 深圳]", names(list(a, R.id.list_fromcity)).toString());
		((ListView) a.findViewById(R.id.list_fromcity)).performItemClick(null, 0, 0);
		await(a::isFinishing);
		// The first remaining row, 上海, has id 2 and three destinations.
		assertEquals("2", StaticVar.from_city_id);
		assertEquals(3, StaticVar.to_city_list.size());
	}

	@Test
	public void departureSearchRejectsOtherCharacters() throws Exception {
		FromCityActivity a = open(FromCityActivity.class);
		EditText et = (EditText) a.findViewById(R.id.select_fromcity);
		et.setText("s");
		// A digit is refused with a dialog and removed, and the search for the remaining letter
		// still completes.
		et.append("1");
		assertEquals("只支持拼音、简拼和汉字查询！", dialog());
		assertEquals("s", et.getText().toString());
		await(() -> names(list(a, R.id.list_fromcity)).size() == 3);
	}

	@Test
	public void destinationFilterPicksFromLoadedList() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.layout_tocity).performClick();
		assertEquals("请先选择出发城市！", dialog());
		// Confirming the dialog sends the user to the departure screen.
		confirm();
		assertStarted(c.get(), FromCityActivity.class);
		origin("北京");
		c.get().findViewById(R.id.layout_tocity).performClick();
		ToCityActivity to = next(c.get(), ToCityActivity.class);
		((EditText) to.findViewById(R.id.select_fromcity)).setText("tj");
		// No await: matching runs against StaticVar.to_city_list, which origin() already filled,
		// so the list updates at once.
		assertEquals("[天津]", names(list(to, R.id.list_fromcity)).toString());
		((EditText) to.findViewById(R.id.select_fromcity)).setText("w");
		// A letter that matches no destination shows the no-city text.
		assertEquals(View.VISIBLE, to.findViewById(R.id.tv_nocity).getVisibility());
		((EditText) to.findViewById(R.id.select_fromcity)).setText("西");
		((ListView) to.findViewById(R.id.list_fromcity)).performItemClick(null, 0, 0);
		assertTrue(to.isFinishing());
		assertEquals("西安", StaticVar.to_city);
		assertEquals("20", StaticVar.to_city_id);
		c.pause().resume();
		assertEquals("西安", text(c.get(), R.id.input_tocity));
	}
}
