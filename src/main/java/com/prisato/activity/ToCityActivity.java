/*
 * Lets the user pick a destination city by typing a prefix. A TextWatcher checks each edit: input
 * with characters other than ASCII letters or Chinese ideographs is stripped and written back, and
 * valid input goes to SelectData. SelectData rebuilds the shared StaticVar.to_city_list_new from
 * StaticVar.to_city_list and rebinds the list. Tapping a row copies that city into StaticVar
 * fields for the caller to read, then closes the screen.
 */
package com.prisato.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prisato.utils.StaticVar;
import com.galnemex.activity.R;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToCityActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private EditText et_city;
	private ListView list_tocity;
	private ListBtnAdapter listadapter;
	private TextView tv_title;
	private LinearLayout headLayout;
	private TextView tv_nocity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.to_fromcity);

		et_city = (EditText) findViewById(R.id.select_fromcity);
		et_city.addTextChangedListener(new TextChange());

		list_tocity = (ListView) findViewById(R.id.list_fromcity);
		list_tocity.setOnItemClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("目的城市");

		headLayout = (LinearLayout) findViewById(R.id.ll_back_ground);
		headLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		tv_nocity = (TextView) findViewById(R.id.tv_nocity);
	}

	/**
	 * Reads the current text from et_city, not from the argument. It keeps every city whose full
	 * pinyin, short pinyin or name starts with that text, ignoring case, so "BJ" and "bj" give the
	 * same matches. Empty text leaves the result list empty, which shows the no-city label.
	 */
	public void SelectData(String w) {
		String k = et_city.getText().toString();
		// The shared result list is emptied first so matches from earlier keystrokes do not pile
		// up. The adapter built below wraps this same list.
		StaticVar.to_city_list_new.clear();

		if (k.length() > 0) {
			for (int i = 0; i < StaticVar.to_city_list.size(); i++) {
				Map<String, Object> map = StaticVar.to_city_list.get(i);

				// Every entry must carry all three keys, because toString is called on each lookup
				// before the comparison.
				if (map.get("city_quanpin").toString().toLowerCase()
						.startsWith(k.toLowerCase())
						|| map.get("city_jianpin").toString().toLowerCase()
								.startsWith(k.toLowerCase())
						|| map.get("city_name").toString().toLowerCase()
						.startsWith(k.toLowerCase()))
					StaticVar.to_city_list_new.add(map);
			}
		}

		// A fresh adapter is set on every search, so onItemClick always reads the latest result
		// list.
		listadapter = new ListBtnAdapter(this, R.layout.fromcity_list_item,
				StaticVar.to_city_list_new);
		list_tocity.setAdapter(listadapter);
		
		if(StaticVar.to_city_list_new.size()>0)
		{
			tv_nocity.setVisibility(View.GONE);
		}
		else
		{
			tv_nocity.setVisibility(View.VISIBLE);
		}
	}

	private class TextChange implements TextWatcher {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Allows only ASCII letters and characters in the Unicode range u4e00 to u9fa5 (CJK
			// ideographs), one or more.
			Pattern pattern = Pattern.compile("^[A-Za-z\u4e00-\u9fa5]+$");
			Matcher matcher = pattern.matcher(s.toString());

			// For "bj1" the dialog is shown and "bj" is written back. That setText fires this
			// watcher again with clean text, which then reaches SelectData. Moving the selection
			// to the end keeps the cursor after the last character.
			if (s.length() > 0 && !matcher.find()) {
				ShowDialog("只支持拼音、简拼查询或者汉字！", null);

				// 过滤字符串比较简单
				String l = s.toString();

				l = l.replaceAll("[^A-Za-z\u4e00-\u9fa5]", "");
				et_city.setText(l);
				et_city.setSelection(l.length());
			} else {
				SelectData(s.toString());
			}
		}

	}

	private class ListBtnAdapter extends ArrayAdapter<Map<String, Object>> {

		private List<Map<String, Object>> mList;

		public List<Map<String, Object>> getmList() {
			return mList;
		}

		public void setmList(List<Map<String, Object>> mList) {
			this.mList = mList;
		}

		public ListBtnAdapter(Context context, int textViewResourceId,
				List<Map<String, Object>> objects) {

			super(context, textViewResourceId, objects);
			mList = objects;
		}

		/**
		 * Reuses convertView when one is given. Otherwise it inflates the row layout. The name and
		 * fullname are joined in textView1, and the id goes in textView2.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.fromcity_list_item, null);
			}

			Map<String, Object> md = mList.get(position);

			if (md != null) {

				TextView tv1 = (TextView) view.findViewById(R.id.textView1);
				tv1.setText(md.get("city_name").toString()
						+ md.get("fullname").toString());

				TextView tv2 = (TextView) view.findViewById(R.id.textView2);
				tv2.setText(md.get("id").toString());

			}

			return view;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Map<String, Object> md = listadapter.getItem(position);

		// Both to_city_pinying and to_city receive the city_name value.
		StaticVar.to_city_id = md.get("id").toString();
		StaticVar.to_city_pinying = md.get("city_name").toString();
		StaticVar.to_city = md.get("city_name").toString();

		finish();
	}

}
