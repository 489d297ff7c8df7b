/*
 * Lists the comments posted for one website, named by the "websiteName" Intent extra. Every
 * onResume reads the extra again and, when checkNetWork() returns false, calls fillData. fillData
 * fetches the list through HelpUtil on an AsyncTask and sorts it newest-first by createDate. It
 * then hands the list to MyDetailAdapter, which turns each map into a row of user name, date, star
 * rating and text. An empty-state label takes the list's place when nothing comes back.
 */
package com.prisato.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.prisato.utils.HelpUtil;
import com.galnemex.activity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CommentDetailActivity extends BaseActivity {
	private TextView tvTitle;
	private LinearLayout ll_back;
	private ListView listView;
	private String website,url;
	private Resources myResource;
	private TextView websiteName,tv_zw;
	private Map<String, String> umMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail_activity);
		url = getString(R.string.app_url) + "/comment/listComment";
		myResource = getResources();
		ll_back = (LinearLayout) findViewById(R.id.ll_back_ground);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tv_zw = (TextView) findViewById(R.id.tv_zw);
		listView = (ListView) findViewById(R.id.listView1);
		websiteName = (TextView) findViewById(R.id.tv_webname);
		tvTitle.setText(myResource.getText(R.string.button_publish_list));
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extra is read in onResume rather than onCreate, so the list is fetched again each
		// time the screen returns to the foreground.
		website = getIntent().getStringExtra("websiteName");
		websiteName.setText(website);
		if (!checkNetWork()) {
			fillData(website);
		}
	}

	public void fillData(final String websit) {
		new AsyncTask<Void, Void, List<Map<String,Object>>>() {
			@Override
			protected List<Map<String,Object>> doInBackground(Void... params) {
				// An exception in the fetch is printed and leaves list null, which onPostExecute
				// then treats as an empty result.
				List<Map<String, Object>> list = null;
				try {
					list = HelpUtil.GetPublishDetailList(
							getApplicationContext(), website);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return list;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loading();
			}
			@Override
			protected void onPostExecute(List<Map<String,Object>> publishList) {
				// Turning null into an empty list lets the empty-state label show, and lets the
				// sort and adapter run without a null check.
				if (publishList == null) {
					publishList = new ArrayList<Map<String, Object>>();
				}
				if (publishList.size() == 0) {
					tv_zw.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
				} else {
					tv_zw.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
				}
				// A descending sort on createDate compares the dates as plain strings, so the
				// order is only chronological when every date has the same fixed-width format.
				Collections.sort(publishList, new SortByTag("createDate", false));
				MyDetailAdapter myDetailAdapter = new MyDetailAdapter(
						getApplicationContext(), publishList);
				listView.setAdapter(myDetailAdapter);
				loadedSuccess();
			}

		}.execute();

	}

	/**
	 * Binds each comment map to a row; it reads the keys userName, createDate, starLevel and
	 * content, so every map must contain all four.
	 */
	private class MyDetailAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MyDetailAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
		}

		private List<Map<String, Object>> publishLists;

		public MyDetailAdapter(Context mContext, List<Map<String, Object>> list) {
			mInflater = LayoutInflater.from(mContext);
			this.publishLists = list;
		}

		@Override
		public int getCount() {
			return publishLists.size();
		}

		@Override
		public Object getItem(int postion) {
			// Returns the position itself rather than the comment map; callers needing the data
			// must index publishLists.
			return postion;
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and caches a ViewHolder only for new rows; recycled rows reuse the holder
			// stored in the view's tag to skip findViewById.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.comment_detail_item, null);
				viewHolder.userName = (TextView) view.findViewById(R.id.tv_username);
				viewHolder.commentTime = (TextView) view.findViewById(R.id.tv_commenttime);
				viewHolder.totalGrade = (TextView) view.findViewById(R.id.tv_grade);
				viewHolder.ratingBar = (RatingBar) view
						.findViewById(R.id.tv_ratingBar);
				viewHolder.personalComment = (TextView) view
						.findViewById(R.id.tv_personal_evaluate);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// A user name whose text is "null" is shown as "匿名" (anonymous).
			if (publishLists.get(postion).get("userName").toString().equals("null")) {
				viewHolder.userName.setText("匿名");
			} else {
				viewHolder.userName.setText(publishLists.get(postion)
						.get("userName").toString());
			}
			viewHolder.commentTime.setText(publishLists.get(postion)
					.get("createDate").toString());
			viewHolder.totalGrade.setText(publishLists.get(postion)
					.get("starLevel").toString());
			// starLevel feeds both the number label and the rating bar, so it must parse as a
			// float; for example "4.5" shows as "4.5" and four and a half stars.
			viewHolder.ratingBar.setRating(Float.parseFloat(publishLists
					.get(postion).get("starLevel").toString()));
			viewHolder.personalComment.setText(publishLists.get(postion).get("content").toString());
			return view;
		}

	}
	static class ViewHolder {
		public TextView userName;
		public TextView commentTime;
		public TextView totalGrade;
		public RatingBar ratingBar;
		public TextView personalComment;
	}

	// 升序降序排列
	private class SortByTag implements Comparator {
		private String tag;
		private boolean isAsc;

		public SortByTag(String t, boolean b) {
			tag = t;
			isAsc = b;
		}

		/**
		 * Compares toString() values lexicographically, not numerically; for example "9" sorts
		 * above "10" when descending, because '9' > '1'.
		 */
		public int compare(Object o1, Object o2) {
			Map<String, Object> map1 = (Map<String, Object>) o1;
			Map<String, Object> map2 = (Map<String, Object>) o2;

			String str1 = map1.get(tag).toString();
			String str2 = map2.get(tag).toString();
			if (isAsc)
				// 升序
				return str1.compareTo(str2);
			else
				// 降序
				return str2.compareTo(str1);

		}

	}

}
