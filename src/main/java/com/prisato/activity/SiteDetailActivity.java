/*
 * Shows details for one booking site on a chosen route. It reads that trip from the "web"
 * preferences and posts it to the station detail endpoint. The post runs on a background thread,
 * which parses the response into websitList and then signals the main-thread handler. The handler
 * fills the views from the first record, and the click handler uses that same record to start
 * calls, station details, comment lists or comment posting.
 */
package com.prisato.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.galnemex.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 站点详情
 * 
 */
public class SiteDetailActivity extends BaseActivity implements View.OnClickListener {

	private final int LOGIN_TYPE_SUCCESS = 1;
	private final int LOGIN_TYPE_FAIL = 0;
	private LinearLayout ll_back;
	private TextView tvTitle, tvGoTime, tvWebsiteName, tvPrice, tvDel, tvPhone,
			tvWebUrl, tvCommentNum, tvFromStation, tvToStation, tvChild,tvPreSale;
	private Button btn_commit_comment;
	private RatingBar ratingBar;
	private Map<String, String> umMap;
	Resources myResource;
	private RelativeLayout rl_btn_detail, rl_btn_phone, fstation;
	private String url, phone_number, tel;
	/**
	 * Holds the first record of the response once the handler has run; onClick reads its keys.
	 */
	private Map<String, Object> websitStationMap = new HashMap<String, Object>();
	/**
	 * Replaced as a whole by the background thread with the parsed response; it stays empty until
	 * a response arrives.
	 */
	private List<Map<String, Object>> websitList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_detail_activity);
		myResource = this.getResources();
		// The endpoint is the app_url string resource followed by the fullDetail path.
		url = getString(R.string.app_url) + "/station/fullDetail";
		intiView();
		intiBtnListener();
		tvTitle.setText(myResource.getText(R.string.title_name_site));
		// Any trip field missing from the preferences is sent as an empty string.
		SharedPreferences sp = this.getSharedPreferences("web", MODE_PRIVATE);
		String fCity = sp.getString("fromCity", "");
		String tCity = sp.getString("toCity", "");
		String fDate = sp.getString("ticketDate", "");
		String fTime = sp.getString("startTime", "");
		String price = sp.getString("price", "");
		String fStation = sp.getString("fromStation", "");
		String tStation = sp.getString("toStation", "");
		String webSiteName = sp.getString("webSiteName", "");

		// Every request carries this same fixed sign value.
		String fSign = "YOUR_API_SIGN";
		Map<String, String> map = new HashMap<String, String>();
		map.put("fromStation", fStation);
		map.put("toStation", tStation);
		map.put("bookName", webSiteName);
		map.put("fromCity", fCity);
		map.put("toCity", tCity);
		map.put("ticketDate", fDate);
		map.put("startTime", fTime);
		map.put("sign", fSign);
		// These three views are filled at once from stored values; the rest wait for the response.
		tvToStation.setText(tCity);
		tvGoTime.setText(fTime);
		tvPrice.setText(price);
		FillData(url, map);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void intiView() {
		btn_commit_comment = (Button) findViewById(R.id.btn_commit_comment);
		rl_btn_detail = (RelativeLayout) findViewById(R.id.rl_btn_detail);
		rl_btn_phone = (RelativeLayout) findViewById(R.id.rl_btn_phone);
		fstation = (RelativeLayout) findViewById(R.id.from_station);
		tvFromStation = (TextView) findViewById(R.id.fstation);
		tvToStation = (TextView) findViewById(R.id.tstation);
		ll_back = (LinearLayout) findViewById(R.id.ll_back_ground);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvGoTime = (TextView) findViewById(R.id.tv_go_time);
		tvWebsiteName = (TextView) findViewById(R.id.tv_website_name);
		tvPrice = (TextView) findViewById(R.id.tv_price);
		tvChild=(TextView)this.findViewById(R.id.tv_child);
		tvPreSale=(TextView)this.findViewById(R.id.tv_date);
		tvDel = (TextView) findViewById(R.id.tv_del);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvWebUrl = (TextView) findViewById(R.id.tv_website_url);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		tvCommentNum = (TextView) findViewById(R.id.tv_comment_num);
	}

	public void intiBtnListener() {
		btn_commit_comment.setOnClickListener(this);
		rl_btn_detail.setOnClickListener(this);
		rl_btn_phone.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		fstation.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Until a detail has arrived there is nothing to act on, and only back works.
		if (websitList.isEmpty()) {
			if (v.getId() == R.id.ll_back_ground)
				finish();
			else
				ShowDialog("请求网络数据有误！", null);
			return;
		}
		// These two values come from the map the handler has already set, which is the same first
		// record assigned again on the next line.
		String webcontent = websitStationMap.get("remark").toString();
		String stationName = websitStationMap.get("startName").toString();
		websitStationMap = websitList.get(0);
		String website = websitStationMap.get("bookName").toString();
		Intent intent = this.getIntent();
		String fcity = intent.getStringExtra("fromCity");
		switch (v.getId()) {
		case R.id.ll_back_ground:
			finish();
		    break;
		case R.id.from_station:
			// Navigation happens only when checkNetWork() returns false.
			if (!checkNetWork()) {
				Intent i5 = new Intent(SiteDetailActivity.this,
						BusStationDetailActivity.class);
				i5.putExtra("fcity", stationName);
				startActivity(i5);
			}
			break;
		case R.id.rl_btn_phone:
			// ACTION_CALL dials directly without showing the dialer, and Android allows it only
			// with the CALL_PHONE permission; the number is the concatTel value saved by the
			// handler.
			Intent i1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
			startActivity(i1);
            break;
		case R.id.rl_btn_detail:
			if (!checkNetWork()) {
				Intent i2 = new Intent();
				i2.putExtra("websiteName", website);
				i2.setClass(SiteDetailActivity.this,
						CommentDetailActivity.class);
				startActivity(i2);
			}
		    break;
		case R.id.btn_commit_comment:
			// The site name and remark are saved before the login check, so they are stored on
			// both paths.
			SharedPreferences sp = this.getSharedPreferences("webname", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("webname", website);
			editor.putString("webcontent", webcontent);
			editor.commit();
			SharedPreferences sp1=this.getSharedPreferences("cooke", MODE_PRIVATE);
			// An empty stored cookie sends the user to login first; any other value opens the
			// comment form.
			String cookie=sp1.getString("cookie", "");
			if(cookie.equals("") ||cookie.equals(null)){
				Intent i3 = new Intent(SiteDetailActivity.this,UserLoginActivity.class);
				startActivity(i3);
			}else{
				if (!checkNetWork()) {
					Intent i4 = new Intent(SiteDetailActivity.this,PublishCommentActivity.class);
					startActivity(i4);
				}
			}
		    break;
		default:
		    break;
		}
	}

	/**
	 * 在后台线程请求站点详情，完成后通知 handler 刷新界面
	 * 
	 * @param url 请求地址
	 * @param paramMap 请求参数
	 */
	public void FillData(final String url, final Map<String, String> paramMap) {
		// The loading state stays until loadedSuccess(), which the handler calls once the response
		// has been rendered or reported as bad data.
		loading();
		// The post runs off the main thread because Android rejects network calls made on it.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpUtil httpUtil = new HttpUtil();
					String userdatasource = httpUtil.post(url, paramMap);
					// If the post or the parse throws, this assignment never runs and websitList
					// keeps its previous contents.
					websitList = JsonUtil.toListMap(userdatasource);
					Message msg = new Message();
					// Both success and failure send what = 0, so the handler judges the outcome by
					// the list's contents alone.
					msg.what = 0;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Created without a Looper while the activity is built on the main thread, so handleMessage
	 * runs there and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (websitList == null || websitList.isEmpty()) {
				loadedSuccess();
				ShowDialog("网络数据有误！", null);
				return;
			}
			// Only the first record is shown, and every listed key is read from it with
			// toString().
			websitStationMap = websitList.get(0);
			tel=websitStationMap.get("concatTel").toString();
			String website = websitStationMap.get("bookName").toString();
			String bookweburl=websitStationMap.get("bookWebsite").toString();
			String del=websitStationMap.get("supportDeliver").toString();
			String ratingnumber = websitStationMap.get("starLevel").toString();
			String child = websitStationMap.get("supportChildren").toString();
			String presalse = websitStationMap.get("bookDate").toString();
			String reviewNum=websitStationMap.get("reviewNum").toString();
			String stationName = websitStationMap.get("startName").toString();
			switch (msg.what) {
			case 0:
				// The flag "1" shows "支持" and any other value shows "不支持"; the children flag below
				// follows the same rule.
				if(del.equals("1")){
					del="支持";
					tvDel.setText(del);
				}else{
					del="不支持";
					tvDel.setText(del);
				}
				if(child.equals("1")){
					child="支持";
					tvChild.setText(child);
				}else{
					child="不支持";
					tvChild.setText(child);
				}
				 // A site URL whose text is the word "null" is replaced with a "no information"
				 // message.
				 if(bookweburl.equals("null")||bookweburl.equals(null)){
					    child ="暂无此信息";
						tvWebUrl.setText(child);
						
				    }else{
				    	tvWebUrl.setText(bookweburl);
				    }
				 // A review count whose text is "null" is shown as 0.
				 if(reviewNum.equals("null")){
					 reviewNum="0";
					 tvCommentNum.setText(reviewNum);
				 }else{
					 tvCommentNum.setText(reviewNum);
				 }
				tvWebsiteName.setText(website);
				tvPhone.setText(tel);
				// starLevel must parse as a float; for example "4.5" fills four and a half stars.
				ratingBar.setRating(Float.parseFloat(ratingnumber));
				tvPreSale.setText(presalse);
				tvFromStation.setText(stationName);
				// Ends the loading state begun in FillData only after every view is filled.
				loadedSuccess();
				break;
			default:
				break;
			}
		}
	};
}
