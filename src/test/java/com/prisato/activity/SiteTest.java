/*
 * Tests the run detail screen opened from the run list, with its call, comment and publish
 * controls, and the station and comment screens reached from it. detail() goes through
 * SearchTest.search() and a row tap, so the detail screen reads the web preferences that tap
 * stores, then waits until the site name is filled in.
 */
package com.prisato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnemex.activity.R;

import org.junit.Test;

import stubs.BusServer;

public class SiteTest extends AppTest {

	/** The run detail opened from the run list, its reply shown. */
	static SiteDetailActivity detail(String from, String to, int run) throws Exception {
		StationListActivity list = SearchTest.search(from, to);
		((ListView) list.findViewById(R.id.list_station)).performItemClick(null, run, 0);
		SiteDetailActivity site = next(list, SiteDetailActivity.class);
		await(() -> text(site, R.id.tv_website_name).length() > 0);
		return site;
	}

	static String row(ListView list, int position, int id) {
		// Builds a fresh row from the adapter with no recycled view, so the row need not be on
		// screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void runDetailShowsSiteAndLeadsOn() throws Exception {
		// Run 0 is the 07:30 run.
		SiteDetailActivity site = detail("北京", "天津", 0);
		assertEquals("巴士订票网", text(site, R.id.tv_website_name));
		assertEquals("北京六里桥客运站", text(site, R.id.fstation));
		assertEquals("07:30", text(site, R.id.tv_go_time));
		assertEquals("400-600-1234", text(site, R.id.tv_phone));
		assertEquals("http://bashi.example.com", text(site, R.id.tv_website_url));
		assertEquals("支持", text(site, R.id.tv_del));
		assertEquals("支持", text(site, R.id.tv_child));
		assertEquals("提前10天", text(site, R.id.tv_date));
		assertEquals("2", text(site, R.id.tv_comment_num));
		assertEquals(4.5f, ((RatingBar) site.findViewById(R.id.ratingBar)).getRating(), 0.01);
		site.findViewById(R.id.rl_btn_phone).performClick();
		Intent call = shadowOf(site).getNextStartedActivity();
		// The phone control starts a call intent whose data is the site's number with a tel:
		// scheme.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-600-1234", call.getDataString());
		site.findViewById(R.id.rl_btn_detail).performClick();
		// The detail control passes the site name to the comment screen in the websiteName extra.
		assertEquals("巴士订票网", shadowOf(site).getNextStartedActivity().getStringExtra("websiteName"));
		// no session yet: publishing goes to login first
		site.findViewById(R.id.btn_commit_comment).performClick();
		assertStarted(site, UserLoginActivity.class);
		// Before going to login the screen stores the site name and its description in the webname
		// preferences.
		assertEquals("巴士订票网", site.getSharedPreferences("webname", 0).getString("webname", ""));
		assertEquals("在线购票，车站取票", site.getSharedPreferences("webname", 0).getString("webcontent", ""));
	}

	@Test
	public void siteWithoutWebsiteOrDeliveryShowsPlaceholders() throws Exception {
		// Run 1 belongs to a site that has no website and no delivery.
		SiteDetailActivity site = detail("北京", "天津", 1);
		assertEquals("客运在线", text(site, R.id.tv_website_name));
		assertEquals("暂无此信息", text(site, R.id.tv_website_url));
		assertEquals("不支持", text(site, R.id.tv_del));
		assertEquals("1", text(site, R.id.tv_comment_num));
	}

	@Test
	public void unknownSiteReportsBadData() throws Exception {
		// Opened directly instead of through a run tap.
		SiteDetailActivity site = open(SiteDetailActivity.class);
		// The bad-data dialog replaces the detail, and the progress dialog is closed.
		await(() -> "网络数据有误！".equals(dialog()));
		assertFalse(busy());
		assertEquals("", text(site, R.id.tv_website_name));
		// with no detail a control only says so, and the back bar still closes the screen
		site.findViewById(R.id.rl_btn_phone).performClick();
		assertEquals("请求网络数据有误！", dialog());
		site.findViewById(R.id.ll_back_ground).performClick();
		assertTrue(site.isFinishing());
	}

	@Test
	public void stationInfoFromRunDetail() throws Exception {
		SiteDetailActivity site = detail("北京", "天津", 0);
		// The from-station control opens the station screen for the run's departure station.
		site.findViewById(R.id.from_station).performClick();
		BusStationDetailActivity station = next(site, BusStationDetailActivity.class);
		// The address arrives in a second server reply, so the test waits for it.
		await(() -> text(station, R.id.address_detail).length() > 0);
		assertEquals("北京六里桥客运站", text(station, R.id.bus_title));
		assertEquals("北京市丰台区六里桥南里甲1号", text(station, R.id.address_detail));
		assertEquals("天津、上海、青岛、郑州、西安、呼和浩特、包头", text(station, R.id.line_detail));
		assertEquals("010-00000001", text(station, R.id.phone_detail));
		assertEquals("http://liuliqiao.example.com", text(station, R.id.url_detail));
	}

	@Test
	public void unknownStationKeepsItsName() throws Exception {
		// The fcity extra names the station to look up.
		Intent i = new Intent().putExtra("fcity", "无名车站");
		BusStationDetailActivity station = open(BusStationDetailActivity.class, i);
		await(() -> "没有该站信息！".equals(toast()));
		// The title keeps the requested name when the server has no record.
		assertEquals("无名车站", text(station, R.id.bus_title));
		// With BusServer stopped the request fails and a different toast shows; the progress
		// dialog must not stay up.
		BusServer.stop();
		open(BusStationDetailActivity.class, i);
		await(() -> "加载数据失败！！！".equals(toast()));
		assertFalse(busy());
	}

	@Test
	public void commentsNewestFirstWithAnonymous() throws Exception {
		SiteDetailActivity site = detail("北京", "天津", 0);
		site.findViewById(R.id.rl_btn_detail).performClick();
		CommentDetailActivity comments = next(site, CommentDetailActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listView1);
		await(() -> list.getAdapter() != null);
		assertEquals("巴士订票网", text(comments, R.id.tv_webname));
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the newer comment, posted without a user name and shown as anonymous.
		assertEquals("匿名", row(list, 0, R.id.tv_username));
		assertEquals("2026-11-20 18:40:00", row(list, 0, R.id.tv_commenttime));
		assertEquals("zhangsan01", row(list, 1, R.id.tv_username));
		assertEquals("取票方便，车很准时", row(list, 1, R.id.tv_personal_evaluate));
		// With comments present the placeholder text stays hidden.
		assertEquals(View.INVISIBLE, comments.findViewById(R.id.tv_zw).getVisibility());
	}

	@Test
	public void siteWithoutCommentsShowsPlaceholder() throws Exception {
		// A site name with no comments on the server.
		Intent i = new Intent().putExtra("websiteName", "长途汽车网");
		CommentDetailActivity comments = open(CommentDetailActivity.class, i);
		await(() -> ((ListView) comments.findViewById(R.id.listView1)).getAdapter() != null);
		// An empty comment list shows the placeholder.
		assertEquals(View.VISIBLE, comments.findViewById(R.id.tv_zw).getVisibility());
	}
}
