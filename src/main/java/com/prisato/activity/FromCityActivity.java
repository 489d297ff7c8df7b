/*
 * Lets the user pick a departure city, either by typing letters or Chinese characters or by
 * browsing a province list. Typing passes through TextChange to GetHttp: the first character
 * fetches a city list from the server, and longer input filters that cached list locally through
 * SelectData and SetAdapter. Province taps go through doSelectProvince, which either rebuilds
 * saved history from SharedPreferences or fetches the province's cities with GetHttpArea.
 * Background threads report back only by sending what codes 1, 2, 3 or 5 to mHandler, which
 * updates the views on the UI thread. Choosing a city stores it in StaticVar and history, fetches
 * destination cities and then finishes the activity.
 */
package com.prisato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.prisato.utils.StaticVar;
import com.galnemex.activity.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class FromCityActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private EditText et_city;
	private TextView tv_title,tv_nocity;
	private LinearLayout headLayout,llayout;
	private ListView list_fromcity,listViewNew,listAreaView;
	private ListBtnAdapter listadapter,listAreaadapter;
	private ListAdapter myAdapter;
	private mHandler handler;
	/**
	 * Cities returned by the server for the first typed letter; later keystrokes filter this cache
	 * without another request.
	 */
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * Subset of list whose pinyin, short pinyin or name starts with the current input.
	 */
	private List<Map<String,Object>> list_new = new ArrayList<Map<String,Object>>();
	private TableLayout tbllayout;
	private String url;
	/**
	 * Cleared when the watcher rewrites the text itself, so the re-entrant onTextChanged call
	 * skips one query and then sets the flag back to true.
	 */
	private boolean isquery = true;
	/**
	 * Index of the highlighted row in the province column; ListAdapter.getView reads it to choose
	 * row colours.
	 */
	private int select = 0;
	
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	/**
	 * Cities of the chosen province, or rows rebuilt from history; SetAdapter wraps it in a new
	 * adapter on each call.
	 */
	private List<Map<String,Object>> list_province = new ArrayList<Map<String,Object>>();
	/**
	 * Province labels shown in listViewNew; getProvince fills it and onCreate reads its first
	 * entry.
	 */
	private List<String> prvcdb = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fromcity);
		
		et_city = (EditText) findViewById(R.id.select_fromcity);
		et_city.addTextChangedListener(new TextChange());
		url = getString(R.string.app_url);
		list_fromcity = (ListView) findViewById(R.id.list_fromcity);
		handler = new mHandler(this);
		list_fromcity.setOnItemClickListener(this);
		
		//设置title
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("出发城市");
		
		headLayout=(LinearLayout) findViewById(R.id.ll_back_ground);
		headLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_nocity = (TextView) findViewById(R.id.tv_nocity);
		myAdapter = new ListAdapter( this, R.layout.list_item_fromcity, getProvince());
		llayout = (LinearLayout) findViewById(R.id.llayout);
		listViewNew =(ListView) findViewById(R.id.listViewNew);
		listViewNew.setAdapter(myAdapter);
		listAreaView = (ListView) findViewById(R.id.listAreaView);
		
		listViewNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				CloseDetail_list();
				if(R.id.listViewNew == parent.getId())
				{
					StaticVar.flag = true;
					String province = myAdapter.getItem(postion);
					select = postion;
					// notifyDataSetInvalidated makes getView run again, so the row at the new
					// select index turns white and the others get the background colour.
					listViewNew.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					listViewNew.setSelection(postion);
					myAdapter.notifyDataSetInvalidated();
					doSelectProvince(province);
				}
			}
			
		});
		listAreaView.setOnItemClickListener(this);
		// The first entry is "历史" when history holds at least one city, otherwise "直辖市", so that
		// list loads on open.
		doSelectProvince(prvcdb.get(0));
	}
	
	/**
	 * 关闭展示状态的图标
	 */
	public void  CloseDetail_list()
	{
		// getChildCount covers only rows currently laid out, so off-screen rows get their look
		// from getView when they scroll in.
		int n = listViewNew.getChildCount();
		for (int i = 0; i < n; i++) {
			View view = listViewNew.getChildAt(i);
			ImageView iv = (ImageView) view.findViewById(R.id.image_line);
			 view.setBackgroundResource(R.color.city_background);
			iv.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 此方法，当输入一个字符串时查询
	 */
	private void  GetHttp(final String word)
	{
		Message msg1 = new Message();
		// One character triggers a fetch, an empty box clears the cache, and longer input filters
		// locally; typing "bj" fetches on "b" and filters on "bj".
		if(word.length()==1)
		{
			// The request runs only when checkNetWork() returns false.
			if (!checkNetWork()) {
				loading();
				Thread t = new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						HttpUtil http = new HttpUtil();
						String html = http.get(url + "/selectcity/fromcity?word="+word);
						// Any reply that is not a JSON array is passed as error text in what 3 and
						// shown as a dialog.
						if (!html.trim().startsWith("[")) {
							msg.what = 3;
							msg.getData().putString("err", html);
						}else{
							msg.what = 2;
							// Assigned on the worker thread; the handler reads it only after the
							// what 2 message arrives.
							list =JsonUtil.toListMap(html);
						}
						handler.sendMessage(msg);
					}
				});
				t.start();
			}
		}else if(word.length()==0){
			  list.clear();
			  msg1.what = 2;
			  handler.sendMessage(msg1);
		}else{
			msg1.what = 1;
			Bundle b = new Bundle();
			b.putString("s", word);
			msg1.setData(b);
			handler.sendMessage(msg1);
		}
		

	}
	@SuppressLint("DefaultLocale")
	public void SelectData(String w) {
		// The prefix comes from the input box, so the text is matched as it stands after the
		// watcher's edits.
		String s = et_city.getText().toString();
		list_new.clear();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			// Matching ignores case and each cached map needs all three keys; a city whose
			// city_jianpin is "bj" matches "B" and "Bj" but not "j".
			if(map.get("city_quanpin").toString().toLowerCase().startsWith(s.toLowerCase())||
					map.get("city_jianpin").toString().toLowerCase().startsWith(s.toLowerCase())||
					map.get("city_name").toString().toLowerCase().startsWith(s.toLowerCase())){
				list_new.add(map);
			}
			
		}
	}
	
	/**
	 * 按输入框内容过滤城市列表并刷新显示；输入为空时显示省份区域列表
	 * @param isnew
	 * @param w
	 */
	public void SetAdapter(boolean isnew,String w) {
		SelectData(w);
		listadapter = new ListBtnAdapter(FromCityActivity.this, R.layout.fromcity_list_item, list_new);
		if(list_new.size()>0)
		{
			tv_nocity.setVisibility(View.GONE);
			llayout.setVisibility(View.GONE);
			list_fromcity.setVisibility(View.VISIBLE);
		}else{
			tv_nocity.setVisibility(View.VISIBLE);
			llayout.setVisibility(View.GONE);
			list_fromcity.setVisibility(View.GONE);
		}
		String input = et_city.getText().toString();
		// An empty box overrides the branch above and shows the province area layout instead of
		// the "no city" text.
		if(input == null || input.trim().length() == 0){
			tv_nocity.setVisibility(View.GONE);
			llayout.setVisibility(View.VISIBLE);
			list_fromcity.setVisibility(View.GONE);
		}
		// Rebuilt on every call, so a what 2 message from either GetHttp or GetHttpArea refreshes
		// both lists.
		listAreaadapter = new ListBtnAdapter(FromCityActivity.this, R.layout.fromcity_list_item, list_province);
		list_fromcity.setAdapter(listadapter);
		listAreaView.setAdapter(listAreaadapter);
	}

	/**
	 * 输入框内容变化时校验并查询城市
	 */
	private class TextChange implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Accepts only Latin letters and characters in the CJK range U+4E00 to U+9FA5.
			Pattern p=Pattern.compile("^[A-Za-z\u4E00-\u9FA5]+$");  
            Matcher m=p.matcher(s.toString());  
				if(s.length()>0&&!m.find()){
						ShowDialog("只支持拼音、简拼和汉字查询！", null);
						// Removes every character that is not a Latin letter, including Chinese
						// ones. setText then calls this method again with letters only, and that
						// call sees isquery false.
						String str = s.toString().replaceAll("[^A-Za-z]", "");
						isquery =false;
						et_city.setText(str);
					et_city.setSelection(str.length());
					
				}else{
					String str =  s.toString();
					// When the edit starts at position 0 and the whole text is Chinese, the query
					// becomes the first letter of the first character's spelling. That leaves one
					// character, so GetHttp fetches.
					if(start == 0)
					{
						 Pattern p2=Pattern.compile("^[\u4E00-\u9FA5]+$");  
				           Matcher m2=p2.matcher(str);  
				           if(m2.find())
				           {
				        	   str = JsonUtil.converterToFirstSpell(str.substring(0, 1)).substring(0, 1);
				           }
					}else if(str.length()==1){
						 Pattern p2=Pattern.compile("^[\u4E00-\u9FA5]+$");  
				           Matcher m2=p2.matcher(str);  
				           if(m2.find())
				           {
				        	   str = JsonUtil.converterToFirstSpell(str.substring(0, 1)).substring(0, 1);
				           }
						
					}
					if (isquery)
						GetHttp(str);
					else
						isquery = true;
				}
		}

		@Override
		public void afterTextChanged(Editable s) {}
	}
	
private class ListAdapter extends ArrayAdapter<String>{

	private List<String> mlist;
		public ListAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
			mlist = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			View convertView2 = convertView;
			
			if( convertView2== null){
				convertView2 = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_fromcity, null);
			}
			
			ImageView iv = (ImageView) convertView2.findViewById(R.id.image_line);
			String province = mlist.get(position);
			
			if(province != null){
				((TextView)convertView2.findViewById(R.id.item_from_city)).setText(province);
			}
			
			// The selected province row is white and hides its divider image; every other row gets
			// the background colour and a visible divider.
			if(position == select){
				convertView2.setBackgroundResource(R.color.white);
				iv.setVisibility(View.INVISIBLE);
			}else{
				convertView2.setBackgroundResource(R.color.city_background);
				iv.setVisibility(View.VISIBLE);
			}
			
			
			return convertView2;
		}
		

	}

/**
 * 加载List列表中的item 某一项 adpater 内部类
 * 
 */
private class ListBtnAdapter extends ArrayAdapter<Map<String, Object>> {

	private List<Map<String, Object>> mList;

	public ListBtnAdapter(Context context, int resource,
			List<Map<String, Object>> objects) {
		super(context, resource, objects);
		this.mList = objects;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.fromcity_list_item, null);
		}

		final Map<String, Object> map = mList.get(position);

		if (map != null) {
			TextView tv = (TextView) view.findViewById(R.id.textView1);
			// Shows city_name followed by fullname, and the id goes in the second text view; each
			// map must hold the keys "city_name", "fullname" and "id".
			tv.setText(map.get("city_name").toString()+map.get("fullname").toString());
			tv = (TextView) view.findViewById(R.id.textView2);
			tv.setText(map.get("id").toString());
		}
		return view;
	}
}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String,Object> map;
		
		// listAreaView and list_fromcity share this listener, so the parent's id decides which
		// adapter supplies the row.
		if(R.id.listAreaView == parent.getId()){
			map = listAreaadapter.getItem(position);
		}else{
			map = listadapter.getItem(position);
		}
		
		StaticVar.from_city_id = map.get("id").toString();
		StaticVar.from_city_pinying = map.get("city_name").toString();
		StaticVar.from_city = map.get("city_name").toString();
		StaticVar.from_city_fullname = map.get("fullname").toString();
		// History is keyed by city id, so picking the same city again overwrites its entry instead
		// of adding a second one.
		writeShare("history", map.get("id").toString(), map.get("city_name").toString(), map.get("fullname").toString());
		// 选择后，执行查询到达城市操作
		if (!checkNetWork()) {
			loading();
			Thread t = new Thread(new Runnable() {
				public void run() {
					HttpUtil http = new HttpUtil();
					// Shadows the outer row map; it holds only the id posted to the destination
					// lookup.
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", StaticVar.from_city_id);
					String html = http.post(url + "/selectcity/tocity", map);
					if (!html.trim().startsWith("[")) {
						Message msg = new Message();
						msg.what = 3;
						msg.getData().putString("err", html);
						handler.sendMessage(msg);
					} else {
						// A new departure city changes the destination list, so the earlier
						// destination choice is cleared.
						StaticVar.to_city_list = JsonUtil.toListMap(html);
						StaticVar.to_city = "";
						StaticVar.to_city_id="";
						Message msg = new Message();
						// what 5 makes the handler close this screen after a short delay.
						msg.what = 5;
						handler.sendMessage(msg);

					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * 按省份查询城市列表
	 */
	private void  GetHttpArea(final String keyword)
	{
		Message msg1 = new Message();
			if (!checkNetWork()) {
				loading();
				Thread t = new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						HttpUtil http = new HttpUtil();
						Map<String, String> paramMap = new HashMap<String,String>();
						paramMap.put("province", keyword);
						String html = http.post(url + "/selectcity/areaProvince",paramMap);
						if (!html.trim().startsWith("[")) {
							msg.what = 3;
							msg.getData().putString("err", html);
						}else{
							msg.what = 2;
							// Replaced on the worker thread; the following what 2 makes SetAdapter
							// wrap the new list.
							list_province =JsonUtil.toListMap(html);
						}
						handler.sendMessage(msg);
					}
				});
				t.start();
			}
	}
	
	private void writeShare(String sharename,String id,String name,String fullname){
		SharedPreferences shpf = getSharedPreferences(sharename,MODE_PRIVATE);
		SharedPreferences.Editor editor = shpf.edit();
		// Stored as "id,name,fullname"; doSelectProvince splits on commas to read it back.
		editor.putString(id,id+","+name+","+fullname);
		// commit writes synchronously, so the entry is present if the list reopens right away.
		editor.commit();
	}
	
	private List<String> getProvince(){
		SharedPreferences shpf = getSharedPreferences("history",MODE_PRIVATE);
		Map<String, ?> map = shpf.getAll();
		
		//初始化
		if(map.size()>0){
			// "历史" is listed only when at least one city was saved, and it goes first.
			prvcdb.add("历史");
		}
		prvcdb.add("直辖市");
		prvcdb.add("内蒙古");
		prvcdb.add("安徽");
		prvcdb.add("山东");
		prvcdb.add("广东");
		prvcdb.add("江苏");
		prvcdb.add("江西");
		prvcdb.add("河南");
		prvcdb.add("浙江");
		prvcdb.add("海南");
		prvcdb.add("湖北");
		prvcdb.add("陕西");
		
		return prvcdb;
	}
	
	private void doSelectProvince(String province){
		
		if(province.equals("历史")){
			list_province.clear();
			SharedPreferences shpf = getSharedPreferences("history",MODE_PRIVATE);
			Map<String,?> map = shpf.getAll();
			Iterator<?> it = map.values().iterator();
			while(it.hasNext()){
				// A limit of -1 keeps trailing empty fields, so an empty fullname still gives
				// three elements.
				String[] aa = ((String)it.next()).split(",", -1);
				HashMap<String,Object> sMap = new HashMap<String, Object>();
				sMap.put("id", aa[0]);
				sMap.put("city_name", aa[1]);
				sMap.put("fullname", aa[2]);
				list_province.add(sMap);
			}
			// History is read locally, so the list is refreshed at once without a request or a
			// handler message.
			SetAdapter(false, null);
		}else{
			GetHttpArea(province);
		}
	}
	
	/**
	 * Handler 更新界面
	 * 
	 */
	static class mHandler extends Handler {
		/**
		 * A weak reference lets messages still queued from worker threads not hold the activity in
		 * memory.
		 */
		WeakReference<FromCityActivity> mactivity;

		public mHandler(FromCityActivity activity) {
			mactivity = new WeakReference<FromCityActivity>(activity);

		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes: 2 reloads both lists, 1 filters by the typed word, 3 shows the error text, 5
			// closes the screen.
			if (msg.what == 2) {
				mactivity.get().loadedSuccess();
				mactivity.get().SetAdapter(false,null);
			} else if(msg.what==1){
				mactivity.get().loadedSuccess();
				String w = msg.getData().getString("s");
				mactivity.get().SetAdapter(true,w);
			} else if (msg.what == 3) {
				mactivity.get().loadedSuccess();
				mactivity.get().ShowDialog(msg.getData().get("err").toString(), null);
			}else if(msg.what ==5)
			{
				mactivity.get().loadedSuccess();
				// finish runs 100 ms after loadedSuccess rather than at once.
				mactivity.get().handler.postDelayed(new Runnable() {
					public void run() {
						mactivity.get().finish();
					}
				}, 100);
			}
		}
	}
}
