/*
 * Tests the search flow after the main screen: choosing a date on the calendar, the run list for a
 * city pair, its departure-time filter, and the details it hands to the run detail screen.
 * search() builds the pair through origin(), the main screen and its search button, then waits
 * until the run list shows rows or its no-result text.
 */
package com.prisato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnemex.activity.R;
import com.prisato.utils.StaticVar;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SearchTest extends AppTest {

	/**
	 * Depth-first over the view tree, returning the first calendar cell that can be picked, lies
	 * in the shown month and is not today.
	 */
	static CalendarCellView nextDay(View v) {
		if (v instanceof CalendarCellView) {
			CalendarCellView c = (CalendarCellView) v;
			return c.isSelectable() && c.isCurrentMonth() && !c.isToday() ? c : null;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CalendarCellView c = nextDay(((ViewGroup) v).getChildAt(i));
				if (c != null)
					return c;
			}
		return null;
	}

	static List<String> times(Activity a) {
		Adapter adapter = ((ListView) a.findViewById(R.id.list_station)).getAdapter();
		List<String> times = new ArrayList<String>();
		// The adapter is null until the first reply is shown, which gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			times.add(((Map<?, ?>) adapter.getItem(i)).get("startTime").toString());
		return times;
	}

	/** Origin, destination and date chosen; the search button opens the run list. */
	static StationListActivity search(String from, String to) throws Exception {
		origin(from);
		// Only the destination name is set; the run search sends city names, not ids.
		StaticVar.to_city = to;
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.button1).performClick();
		StationListActivity list = next(main, StationListActivity.class);
		// Either outcome ends the wait, since SetAdapter() shows the no-result text when nothing
		// matches.
		await(() -> list.findViewById(R.id.tv_noresult).getVisibility() == View.VISIBLE || times(list).size() > 0);
		return list;
	}

	/**
	 * The 1400dp height qualifier gives the calendar a tall screen to lay out its day cells.
	 */
	@Test
	@Config(qualifiers = "h1400dp")
	public void pickedDateAndWeekdayShowOnMainScreen() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.layout_time).performClick();
		SelectDateActivity date = next(c.get(), SelectDateActivity.class);
		// Waits until a pickable day cell exists in the view tree.
		await(() -> nextDay(date.getWindow().getDecorView()) != null);
		nextDay(date.getWindow().getDecorView()).performClick();
		assertTrue(date.isFinishing());
		Calendar picked = Calendar.getInstance();
		picked.setTime(((CalendarPickerView) date.findViewById(R.id.calendar_view)).getSelectedDate());
		// Robolectric does not deliver activity results itself, so the picker's result is passed
		// to the main screen by hand.
		shadowOf(c.get()).receiveResult(date.getIntent(),
				shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime()), text(c.get(), R.id.input_time));
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday, 4, picks index 3
		// of the weekday characters.
		assertEquals("周" + "日一二三四五六".charAt(picked.get(Calendar.DAY_OF_WEEK) - 1), text(c.get(), R.id.tv_jt));
		assertEquals(text(c.get(), R.id.input_time), StaticVar.date);
	}

	@Test
	public void runListFiltersByTimeAndOpensRunDetail() throws Exception {
		StationListActivity list = search("北京", "天津");
		assertEquals("[07:30, 13:00, 19:30]", times(list).toString());
		list.findViewById(R.id.btn_query).performClick();
		QuerySelectActivity query = next(list, QuerySelectActivity.class);
		LinearLayout tags = (LinearLayout) query.findViewById(R.id.query_select_layout);
		((CheckBox) tags.getChildAt(3)).setChecked(true);
		// Child 3 of the tag layout is the morning tag; button 0 confirms the choice.
		assertEquals("06:00-12:00", ((CheckBox) tags.getChildAt(3)).getText());
		((Button) ((LinearLayout) query.findViewById(R.id.ll_sx_button)).getChildAt(0)).performClick();
		assertEquals("06:00-12:00", shadowOf(query).getResultIntent().getStringExtra("date_tag"));
		shadowOf(list).receiveResult(query.getIntent(),
				shadowOf(query).getResultCode(), shadowOf(query).getResultIntent());
		// SetAdapter() keeps only 07:30: it is at or after 06:00 and before 12:00, while 13:00 and
		// 19:30 sort after 12:00.
		assertEquals("[07:30]", times(list).toString());
		((ListView) list.findViewById(R.id.list_station)).performItemClick(null, 0, 0);
		// The tapped run's fields were stored in the web preferences before the detail screen
		// started.
		assertStarted(list, SiteDetailActivity.class);
		SharedPreferences web = list.getSharedPreferences("web", 0);
		assertEquals("北京六里桥客运站", web.getString("fromStation", ""));
		assertEquals("天津通莎客运站", web.getString("toStation", ""));
		assertEquals("巴士订票网", web.getString("webSiteName", ""));
		assertEquals("07:30", web.getString("startTime", ""));
		assertEquals("85", web.getString("price", ""));
		assertEquals("天津", web.getString("toCity", ""));
		assertEquals(StaticVar.date, web.getString("ticketDate", ""));
	}

	@Test
	public void timeTagsAreSingleChoiceAndCancelReturnsNothing() {
		QuerySelectActivity query = open(QuerySelectActivity.class);
		LinearLayout tags = (LinearLayout) query.findViewById(R.id.query_select_layout);
		// Child 1 is checked when the screen opens; checking another tag clears it, and button 1
		// cancels.
		assertTrue(((CheckBox) tags.getChildAt(1)).isChecked());
		((CheckBox) tags.getChildAt(4)).setChecked(true);
		assertFalse(((CheckBox) tags.getChildAt(1)).isChecked());
		((Button) ((LinearLayout) query.findViewById(R.id.ll_sx_button)).getChildAt(1)).performClick();
		assertTrue(query.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(query).getResultCode());
	}

	@Test
	public void pairWithoutRunsSaysSo() throws Exception {
		StationListActivity list = search("北京", "重庆");
		// Only the visibility is checked: with no runs the shown list is empty.
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_noresult).getVisibility());
	}
}
