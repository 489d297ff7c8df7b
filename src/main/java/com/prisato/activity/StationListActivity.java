/*
 * Shows the day's bus runs between the origin and destination held in StaticVar, filtered by a
 * departure-time tag. onCreate posts the search on a worker thread, and its reply goes through
 * mHandler back to the main thread, where the full list is filtered into list_show and shown. The
 * filter button opens QuerySelectActivity for a result, and a new tag refilters the loaded list
 * without a new request. Tapping a run stores its details in the "web" preferences and opens
 * SiteDetailActivity.
 */
package com.prisato.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.prisato.utils.StaticVar;
import com.galnemex.activity.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班次列表
 */
public class StationListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ListView list_station;
	private TextView tv_title, tv_noresult;
	private LinearLayout headLayout;
	private Button btn_query;
	private String url;
	/**
	 * Posts worker results to the main thread and holds the activity only weakly.
	 */
	private mHandler handler;
	/**
	 * Every run from the last reply; list_show is the subset on screen, and list positions index
	 * list_show.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> list_show = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_list);
		url = getString(R.string.app_url);
		handler = new mHandler(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(StaticVar.from_city + "-" + StaticVar.to_city);
		headLayout = (LinearLayout) findViewById(R.id.ll_back_ground);
		headLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		tv_noresult = (TextView) findViewById(R.id.tv_noresult);
		list_station = (ListView) findViewById(R.id.list_station);
		list_station.setOnItemClickListener(this);
		btn_query = (Button) findViewById(R.id.btn_query);
		btn_query.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(StationListActivity.this,
						QuerySelectActivity.class);
				startActivityForResult(i, 1);
			}
		});
		GetHttp();
	}

	// 查询出发城市到目的城市当天的班次
	private void GetHttp() {
		// checkNetWork() returns true when offline, after showing its own toast, so the request is
		// skipped entirely.
		if (!checkNetWork()) {
			loading();
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					HttpUtil http = new HttpUtil();
					Map<String, String> map = new HashMap<String, String>();
					map.put("fromCity", StaticVar.from_city);
					map.put("toCity", StaticVar.to_city);
					map.put("ticketDate", StaticVar.date);
					String html = http.post(url + "/station/list", map);
					// Only a JSON array counts as success; any other reply body, such as a server
					// error message, is passed on as text for the dialog.
					if (!html.trim().startsWith("[")) {
						msg.what = 3;
						msg.getData().putString("err", html);
					} else {
						msg.what = 2;
						// Assigned on the worker thread and read by SetAdapter() on the main
						// thread after the message arrives.
						list = JsonUtil.toListMap(html);
					}
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	// 按出发时间标签（如 06:00-12:00）过滤班次，"不限"显示全部
	public void SetAdapter() {
		list_show = new ArrayList<Map<String, Object>>();
		// Worked example: "06:00-12:00" splits into two bounds, and "07:30" passes because as text
		// it sorts between them; a tag without "-" gives one element and turns filtering off.
		// Times compare as strings, so they must share the HH:mm form; the start bound is
		// inclusive, the end exclusive.
		String[] range = StaticVar.queryTag.split("-");
		for (Map<String, Object> map : list) {
			String time = map.get("startTime").toString();
			if (range.length < 2 || (time.compareTo(range[0]) >= 0 && time.compareTo(range[1]) < 0))
				list_show.add(map);
		}
		// An empty result, whether from filtering or from the server, shows the no-result text
		// instead of an empty list.
		tv_noresult.setVisibility(list_show.size() == 0 ? View.VISIBLE : View.GONE);
		list_station.setAdapter(new ListBtnAdapter(this, R.layout.station_list_item, list_show));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one the filter button uses; a cancelled picker leaves the current
		// tag and list unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			StaticVar.queryTag = data.getExtras().getString("date_tag");
			SetAdapter();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> map = list_show.get(position);
		// 站点详情从"web"中读取查询条件
		SharedPreferences.Editor editor = getSharedPreferences("web", MODE_PRIVATE).edit();
		editor.putString("fromCity", StaticVar.from_city);
		editor.putString("toCity", StaticVar.to_city);
		editor.putString("ticketDate", StaticVar.date);
		editor.putString("startTime", map.get("startTime").toString());
		editor.putString("price", map.get("price").toString());
		editor.putString("fromStation", map.get("fromStation").toString());
		editor.putString("toStation", map.get("toStation").toString());
		editor.putString("webSiteName", map.get("bookName").toString());
		// commit() writes synchronously, so the values are stored before the detail screen starts
		// and reads them.
		editor.commit();
		startActivity(new Intent(this, SiteDetailActivity.class));
	}

	private class ListBtnAdapter extends ArrayAdapter<Map<String, Object>> {

		private List<Map<String, Object>> mList;

		public ListBtnAdapter(Context context, int resource,
				List<Map<String, Object>> objects) {
			super(context, resource, objects);
			// Holds the same list given to the superclass, so positions match getItem().
			mList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates only when no recycled row is given; every field is rewritten because a
			// recycled row still shows an earlier run. Each run map must hold non-null startTime,
			// fromStation, toStation, price and bookName.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.station_list_item, null);
			}
			Map<String, Object> map = mList.get(position);
			((TextView) view.findViewById(R.id.tv_start_time)).setText(map.get("startTime").toString());
			((TextView) view.findViewById(R.id.tv_station)).setText(map.get("fromStation").toString()
					+ " → " + map.get("toStation").toString());
			((TextView) view.findViewById(R.id.tv_price)).setText("￥" + map.get("price").toString());
			((TextView) view.findViewById(R.id.tv_book_name)).setText(map.get("bookName").toString());
			return view;
		}
	}

	static class mHandler extends Handler {
		WeakReference<StationListActivity> mactivity;

		public mHandler(StationListActivity activity) {
			mactivity = new WeakReference<StationListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 2 shows the loaded runs, 3 shows the server text as an error.
			mactivity.get().loadedSuccess();
			if (msg.what == 2) {
				mactivity.get().SetAdapter();
			} else if (msg.what == 3) {
				mactivity.get().ShowDialog(msg.getData().getString("err"), null);
			}
		}
	}
}
