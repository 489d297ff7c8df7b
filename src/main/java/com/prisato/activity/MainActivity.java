/*
 * Runs the start screen of a route search: the user picks an origin, a destination and a date, and
 * a button opens the station list. Most choices live in StaticVar, which the city and date screens
 * share, and onResume redraws the labels and a grid of hot destination cities from it. Two worker
 * threads talk to the server, one for an update check and one to reload destinations after the
 * swap button. Each posts a code to mHandler, which runs the follow-up on the UI thread.
 * initControl must run before InitDate and CheckUpdate, since both use the views, url and handler
 * it sets up.
 */
package com.prisato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.prisato.utils.StaticVar;
import com.galnemex.activity.R;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity implements 
        OnClickListener ,OnTouchListener{
	private TextView input_fromcity;
	private TextView input_tocity;
	private TextView input_time;
	private TextView weekDay;
	private TableLayout tblayout;
	private LinearLayout layout_fromcity;
	private LinearLayout layout_tocity;
	private LinearLayout layout_time;
	private ImageView img_jh;
	private TextView title_tocity;
	private TableLayout hotcitys;
	private Button btn;
	/**
	 * Created in initControl on the UI thread, so messages posted by the workers are handled
	 * there.
	 */
	private mHandler handler;
	private String url;
	/**
	 * Time in ms of the back press that last showed the exit toast; starting at 0 means the first
	 * press always shows it.
	 */
	private long exitTime = 0;
	/**
	 * Direction of the next swap animation, flipped on each call to showAnimation.
	 */
	private boolean ischange = false;
	
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//清空cookie
		SharedPreferences sp = getSharedPreferences("cooke",
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("cookie",
                "");
        editor.commit();
		// Order matters: InitDate writes into input_time and weekDay, and the worker started by
		// CheckUpdate reads url and handler, all of which initControl assigns.
		initControl();
		InitDate();
		CheckUpdate();
	}

	// 初始化控件
	private void initControl() {
		handler=new mHandler(MainActivity.this);
		url=getString(R.string.app_url);
		input_fromcity = (TextView) findViewById(R.id.input_fromcity);
		input_tocity = (TextView) findViewById(R.id.input_tocity);
		input_time = (TextView) findViewById(R.id.input_time);
		weekDay= (TextView) findViewById(R.id.tv_jt);

		layout_fromcity = (LinearLayout) findViewById(R.id.layout_fromcity);
		layout_tocity = (LinearLayout) findViewById(R.id.layout_tocity);
		layout_time = (LinearLayout) findViewById(R.id.layout_time);

		layout_fromcity.setOnClickListener(this);
		layout_tocity.setOnClickListener(this);
		layout_time.setOnClickListener(this);

		img_jh = (ImageView) findViewById(R.id.img_jh);
		img_jh.setOnClickListener(this);

		tblayout = (TableLayout) findViewById(R.id.hotcitys);
		title_tocity = (TextView) findViewById(R.id.title_tocity);
		// Same view as tblayout, since both use R.id.hotcitys: ResumeData toggles visibility
		// through this field and fills the cells through tblayout.
		hotcitys = (TableLayout) findViewById(R.id.hotcitys);
		btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checks run in order and stop at the first failure: origin, then destination,
				// then StaticVar.flag, which a hot-city tap sets true and the swap fetch sets from
				// the server reply. The list screen opens only when checkNetWork() returns false;
				// when it returns true, nothing happens here.
				if (StaticVar.from_city.trim().equals("")) {
					ShowDialog("请选择出发城市！", new IDialogCallBack() {

						@Override
						public void callBack() {
							Intent i = new Intent(MainActivity.this,
									FromCityActivity.class);
							startActivity(i);
						}
					});
				} else if(StaticVar.to_city.trim().equals("")){
					ShowDialog("请选择目的城市！", new IDialogCallBack() {

						@Override
						public void callBack() {
							Intent i = new Intent(MainActivity.this,
									ToCityActivity.class);
							startActivity(i);
						}
					});
				}
				else if(!StaticVar.flag)
				{
					ShowMessage("暂无此线路！");
				}else if(!checkNetWork())
				{
					Intent i = new Intent(MainActivity.this,
							StationListActivity.class);
					startActivity(i);
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ResumeData();
	}


	//检测软件更新
	private void CheckUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				HttpUtil http = new HttpUtil();
				String html = http.get(url + "/login/getVeision");
				// Only a reply made wholly of digits is used. Versions compare as numbers,
				// so "9" is older than "10".
				Pattern p = Pattern.compile("^\\d+$");
				Matcher m = p.matcher(html);
				if (m.find()) {
					// A server version equal to or below getVersion() sends nothing; only a
					// strictly newer one posts code 5, which mHandler turns into showupdate on the
					// UI thread.
					if (new BigInteger(getVersion()).compareTo(new BigInteger(html)) < 0) {
						msg.what = 5;
						handler.sendMessage(msg);
					} 
				} 

			}
		}).start();
	}
	
	private void showupdate() {
		ShowDialog("发现新版本，是否下载更新？", new IDialogCallBack() {

			@Override
			public void callBack() {
				Intent i = new Intent(MainActivity.this, Upate_activity.class);
				startActivity(i);
			}
		});
	}

	// 循环遍历结束站列表
	private void initTocity() {
		for (int i = 0; i < StaticVar.to_city_list.size(); i++) {
			Map<String, Object> map = StaticVar.to_city_list.get(i);

			// The first entry whose city_name matches wins; when no entry matches, to_city_id
			// keeps whatever it held before.
			if (map.get("city_name").equals(StaticVar.to_city)) {
				StaticVar.to_city_id = map.get("id").toString();
				break;
			}
		}

	}

	// 界面恢复加载的数据
	private void ResumeData() {
		// Runs from onResume and after each swap fetch, so the labels show StaticVar as last
		// written by this screen or by the city and date screens.
		input_time.setText(StaticVar.date);
		weekDay.setText(StaticVar.week);
		input_fromcity.setText(StaticVar.from_city);
		input_tocity.setText(StaticVar.to_city);
		if (StaticVar.to_city_list.size() == 0) {
			title_tocity.setVisibility(View.INVISIBLE);
			hotcitys.setVisibility(View.INVISIBLE);
		} else {
			title_tocity.setVisibility(View.VISIBLE);
			hotcitys.setVisibility(View.VISIBLE);
		}
		// Cells fill in row order from to_city_list, at most 8 names. The last cell is special:
		// with 12 entries it shows "更多", which opens the full list; with exactly 9 it shows the
		// ninth name. Cells past the list are hidden, so no name from an earlier list is left to tap.
		int num = 1;
		for (int i = 0; i < tblayout.getChildCount(); i++) {
			TableRow tr = (TableRow) tblayout.getChildAt(i);
			for (int j = 0; j < tr.getChildCount(); j++) {
				final TextView tv = (TextView) tr.getChildAt(j);
				// Listeners are reattached on every call, and a tap reads the cell's current text,
				// so it follows whatever name the latest fill placed there. Picking a name sets
				// flag to true and looks up its id through initTocity.
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String city = tv.getText().toString();
						if (city.equals("更多")) {
							Intent i = new Intent(MainActivity.this,
									ToCityActivity.class);
							startActivity(i);
						} else {
							StaticVar.flag=true;
							input_tocity.setText(city);
							StaticVar.to_city = city;
							initTocity();
						}

					}
				});
				// Once eight names are placed, num stays at 9, so every later cell is shown only
				// when the list holds nine or more entries.
				tv.setVisibility(StaticVar.to_city_list.size() >= num ? View.VISIBLE : View.INVISIBLE);
				if (StaticVar.to_city_list.size() >= num && num <= 8) {
					String txt = StaticVar.to_city_list.get(num - 1)
							.get("city_name").toString();
					tv.setText(txt);
					num++;
				}
				if (i == tblayout.getChildCount() - 1
						&& j == tr.getChildCount() - 1) {
					// Example: with 10 entries the last cell reads 更多 and opens ToCityActivity;
					// with exactly 9 it shows the ninth name; with 8 or fewer it keeps the text
					// the fill above gave it.
					if (StaticVar.to_city_list.size() > 9) {
						tv.setText("更多");
					} else if (StaticVar.to_city_list.size() == 9) {
						String txt = StaticVar.to_city_list.get(8)
								.get("city_name").toString();
						tv.setText(txt);
					}
				}
			}
		}
	}
	
	public void showAnimation(View view)
	{
		float center_x=view.getWidth()/2.0f;
		float center_y=view.getHeight()/2.0f;
		RotateAnimation rotateAnimation;
		// Alternate taps spin the view 0 to 360 degrees and then 360 to 0 about its centre, each
		// over 400 ms.
		if(!ischange)
		{
			rotateAnimation=new RotateAnimation(0f,360f,
					  Animation.RELATIVE_TO_SELF,0.5f,
					  Animation.RELATIVE_TO_SELF,0.5f);
			ischange=true;
		}
		else
		{
			rotateAnimation=new RotateAnimation(360f,0f,			
					  Animation.RELATIVE_TO_SELF,0.5f,
					  Animation.RELATIVE_TO_SELF,0.5f);
			ischange=false;
		}
		rotateAnimation.setDuration(400);
		rotateAnimation.setFillAfter(true);
		view.startAnimation(rotateAnimation);
		
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ImageView) {
			// A swap needs a destination with a known id; an empty origin is allowed and simply
			// becomes the empty destination.
			if ((StaticVar.to_city.equals("")|| StaticVar.to_city_id.equals("")) ) {
				ShowMessage("目的城市不能为空！");
				return;
			}
			else
			{
				//动画效果
				showAnimation(v);

				//交换城市
				final String fromcity = input_fromcity.getText().toString();
				final String tocity = input_tocity.getText().toString();
				input_fromcity.setText(tocity);
				input_tocity.setText(fromcity);
				// Ids are swapped through tempid alongside the names.
				final String tempid = StaticVar.from_city_id;
				StaticVar.from_city = tocity;
				StaticVar.to_city = fromcity;       
				StaticVar.from_city_id = StaticVar.to_city_id;
				StaticVar.to_city_id = tempid;
				//获取目的城市的站点列表
				if(checkNetWork())
				{
					// When checkNetWork() returns true, the swap stays local and the destination
					// list is not reloaded.
					return;
				}
				else
				{
					loading();
					Thread t=new Thread(new Runnable() {
				
				@Override
				public void run() {
					HttpUtil http = new HttpUtil();
					Map<String, String> map = new HashMap<String, String>();
					// The new origin's id is sent under the key "id".
					map.put("id", StaticVar.from_city_id);
					String html = http.post(url + "/selectcity/tocity", map);
					// A reply that does not start with a JSON array counts as no route: flag goes
					// false and the list is emptied, so ResumeData hides the hot-city grid.
					if (!html.trim().startsWith("[")) {
						Message msg = new Message();
						msg.what = 3;
						StaticVar.flag = false;
						StaticVar.to_city_list = new ArrayList<Map<String, Object>>();
						handler.sendMessage(msg);
					} else {
						StaticVar.to_city_list = JsonUtil.toListMap(html);
						// matches() needs the pattern to cover the whole reply: one or more
						// non-whitespace characters, the exact "city_name":"<to_city>" pair
						// (Pattern.quote keeps the name literal), then one or more further
						// non-whitespace characters. flag therefore records whether the new
						// destination appears in the new origin's list.
						String reg="[\\S][\\S]*\"city_name\":\""+Pattern.quote(StaticVar.to_city)+"\"[\\S][\\S]*";
						System.out.println("========");
						System.out.println(reg);
						System.out.println("========");
						Pattern p=Pattern.compile(reg);
						Matcher m=p.matcher(html);
						StaticVar.flag=m.matches();
						// Both branches post code 3, which hides the loading view and redraws the
						// grid.
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
					
				}
			});
					t.start();
				}
				
			}

			
		}
		if (v instanceof LinearLayout) {
			if (v.getId() == R.id.layout_fromcity) {
				Intent i = new Intent(this, FromCityActivity.class);
				startActivity(i);
			} else if (v.getId() == R.id.layout_tocity) {
				// The destination picker needs an origin first; the dialog's callback opens the
				// origin picker instead.
				if (StaticVar.from_city.trim().equals("")) {
					ShowDialog("请先选择出发城市！", new IDialogCallBack() {

						@Override
						public void callBack() {
							Intent i = new Intent(MainActivity.this,
									FromCityActivity.class);
							startActivity(i);

						}
					});
				} else {
					Intent i = new Intent(this, ToCityActivity.class);
					startActivity(i);
				}
			} else if (v.getId() == R.id.layout_time) {
				Intent time_intent = new Intent(this, SelectDateActivity.class);
				// Request code 1 is the one onActivityResult looks for.
				startActivityForResult(time_intent, 1);
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so normal handling goes on.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Only the two labels change here; StaticVar.date and StaticVar.week keep their
				// values.
				input_time.setText(data.getExtras().getString("date"));
				weekDay.setText(data.getExtras().getString("week"));
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 退出程序
	@Override
	public void onBackPressed() {
		// Example: a press at 10000 ms after a toast at 9000 ms falls within 2000 ms and exits; a
		// press at 12000 ms shows the toast again and restarts the window.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}

	/**
	 * Sets today in yyyy-MM-dd form with the fixed label 今天, and copies both into StaticVar, which
	 * ResumeData reads back on every resume.
	 */
	@SuppressLint("SimpleDateFormat")
	// 初始化时间
	public void InitDate() {
		Calendar cal=Calendar.getInstance();
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		String now=df.format(cal.getTime());
		String week="今天";
		input_time.setText(now);
		weekDay.setText(week);
		StaticVar.date = now;
		StaticVar.week=week;
		
	}

	/**
	 * Static, and holds the activity only through a WeakReference, so a queued message does not
	 * keep a finished activity reachable. Code 3 hides the loading view and then redraws from
	 * StaticVar; code 5 offers the update; other codes do nothing.
	 */
	private static class mHandler extends Handler {
		WeakReference<MainActivity> mactivity;

		public mHandler(MainActivity activity) {
			mactivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 3) {
				mactivity.get().loadedSuccess();
				mactivity.get().ResumeData();
			}
			else if(msg.what==5)
			{
				mactivity.get().showupdate();
			}
		}
	}
}
