/*
 * Shows the details of one bus station, looked up by the station name passed in the launching
 * Intent. onCreate binds the views, sets up the back and call buttons, and calls getData. getData
 * posts the name to the server on a worker thread and parses the JSON reply into busDetailList. A
 * message code sent to the Handler then moves the result back to the UI thread, where the first
 * record fills the text views. The call button dials whatever the shared tel field holds at click
 * time, so it depends on the handler having run first.
 */
package com.prisato.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.galnemex.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusStationDetailActivity extends BaseActivity {
	private TextView tvTitle;
	private TextView tvBusTitle,tvAddressDateil,tvLineDetail,tvPhone,tvUrl;
	private String url,tel;
	private LinearLayout ll_back;
	private RelativeLayout rl_call;
	private Resources myResource;
	/**
	 * These two values are the msg.what codes the worker thread sends to the handler: failed
	 * request or parsed reply.
	 */
	private final int LOGIN_TYPE_FAIL = 0;
	private final int LOGIN_TYPE = 1;
	private List<Map<String, Object>> busDetailList = new ArrayList<Map<String, Object>>();

	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread and can touch views the worker thread must not.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_TYPE_FAIL:
				loadedSuccess();
				Toast.makeText(getApplicationContext(), "加载数据失败！！！", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_TYPE:
				if (busDetailList.size() <=0) {
					Toast.makeText(getApplicationContext(), "没有该站信息！", Toast.LENGTH_SHORT).show();
				} else {
					// Only the first record of the reply is shown, even if the server returns
					// several stations.
					String busname = busDetailList.get(0).get("stationName").toString();
	        		String address = busDetailList.get(0).get("address").toString();
	            	String url = busDetailList.get(0).get("officialSite").toString();
	            	tel = busDetailList.get(0).get("tel").toString();
	            	String line = busDetailList.get(0).get("line").toString();
	            	// Empty address, line and phone values are replaced by a "no such information"
	            	// text before display; for the phone this text is also stored in tel.
	            	if (address.equals("")) {
	            		address = "暂无此信息！";
	            		tvAddressDateil.setText(address);
	            	} else {
	            		tvAddressDateil.setText(address);
	            	}
	            	if (line.equals("")) {
	            		line = "暂无此信息！";
	            		tvLineDetail.setText(line);
	            	} else {
	            		tvLineDetail.setText(line);
	            	}
	            	if (tel.equals("")) {
	            		tel = "暂无此信息！";
	            		tvPhone.setText(tel);
	            	} else {
	            		tvPhone.setText(tel);
	            	}
	            	tvUrl.setText(url);
	            	tvBusTitle.setText(busname);
				}
				// loadedSuccess() runs in both branches, so the loading state ends whether or not
				// any station was found.
				loadedSuccess();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_station_detail_activity);
		url = getString(R.string.app_url) + "/station/msg";
		initView();

		myResource = getResources();
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(myResource.getText(R.string.button_busstation_detail));
		rl_call = (RelativeLayout) findViewById(R.id.rl_phone);
		// The click builds a tel: URI from the current value of tel, which is set only when a
		// successful reply arrives.
		rl_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i1 = new Intent(
						Intent.ACTION_CALL, Uri
								.parse("tel:" + tel));
				startActivity(i1);
			}
		});

		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The name from the "fcity" extra is shown as the title at once and is also the only
		// request parameter; a successful reply later overwrites the title with the server's
		// stationName.
		String busStation = getIntent().getStringExtra("fcity");
		tvBusTitle.setText(busStation);
		Map<String,String> map = new HashMap<String, String>();
		map.put("stationName", busStation);
		getData(url, map);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void initView() {
		tvBusTitle = (TextView) findViewById(R.id.bus_title);
		tvAddressDateil = (TextView) findViewById(R.id.address_detail);
		tvLineDetail = (TextView) findViewById(R.id.line_detail);
		tvPhone = (TextView) findViewById(R.id.phone_detail);
		tvUrl = (TextView) findViewById(R.id.url_detail);
		ll_back = (LinearLayout) findViewById(R.id.ll_back_ground);
	}


	/**
	 * 加载数据
	 * 
	 * @param url
	 *            提交地址
	 * @param paramMap
	 *            请求参数
	 */
	public void getData(String url, final Map<String,String> paramMap) {
		// The request and loading indicator happen only when checkNetWork() returns false;
		// otherwise nothing is loaded and no message is sent.
		if (!checkNetWork()) {
			loading();
			new Thread() {
				public void run() {
					HttpUtil httpUtil = new HttpUtil();
					String userdatasource = httpUtil.post(url, paramMap);
					// A failed request comes back as HttpUtil's error text, not as a JSON list.
					if (!userdatasource.trim().startsWith("[")) {
						Message msg = new Message();
						msg.what = LOGIN_TYPE_FAIL;
						handler.sendMessage(msg);
					} else {
						// busDetailList is replaced before the message is sent, so the handler
						// always reads the freshly parsed list.
						busDetailList = JsonUtil.toListMap(userdatasource);
						Message msg = new Message();
						msg.what = LOGIN_TYPE;
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

}
