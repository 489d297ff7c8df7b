/*
 * Lets the user rate and comment on a site chosen earlier, whose name and description come from
 * the "webname" preferences. The star value passes through the "setting" preferences:
 * onRatingChanged writes it and onClick reads it back. A valid submit posts the site name, the
 * rating and the whitespace-stripped text on a worker thread. The reply's type picks code 1 or 0,
 * and the handler on the UI thread either returns to SiteDetailActivity or toasts the server
 * message.
 */
package com.prisato.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.prisato.utils.HelpUtil;
import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.galnemex.activity.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublishCommentActivity extends BaseActivity implements OnClickListener, OnRatingBarChangeListener{

	private Map<String, String> pmMap;
	private RatingBar ratingBar1;
	private Map<String, Object> userMap = new HashMap<String, Object>();
	private TextView tv_webname;
	private TextView tv_webcontent;
	private String wetsitName;
	/**
	 * Set by the worker thread from the reply and read by the handler when it shows the failure
	 * toast.
	 */
	private String LOGIN_MESSAGE;
	private String LOGIN_TYPE;
	private String LOGIN_TAG;
	private boolean VIEW_VISABLE;
	/**
	 * Message codes that the worker thread sends to handler.
	 */
	private final int LOGIN_TYPE_SUCCESS = 1;
	private final int LOGIN_TYPE_FAIL = 0;
	SharedPreferences sp;
	//定义Button按钮变量
	private Button btnUserComment;
	private EditText et_commit;
	private LinearLayout ll_back;
	private TextView tvTitle;
	private String url;
	private Resources myResource;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_comment_activity);
		url=getString(R.string.app_url)+"/comment/add";
		intiView();
		setOnClickListener();
		// A rating stored for an earlier site is dropped, so only stars given here are sent.
		getSharedPreferences("setting", Context.MODE_PRIVATE).edit().remove("rating").commit();
		SharedPreferences sp = getSharedPreferences("webname",
				Context.MODE_PRIVATE);
		String name = sp.getString("webname", "");
		String content = sp.getString("webcontent", "");
		tv_webname.setText(name);
		if (content.equals("")) {
			content = "暂无此信息！";
			tv_webcontent.setText(content);
		} else {
			tv_webcontent.setText(content);
		}
		myResource = getResources();
		tvTitle.setText(myResource.getText(R.string.button_publish_comment));
		
	}

	//去除评论内容中的空白字符
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// Removes every whitespace character, inner spaces included: "very good\n" becomes
			// "verygood", and null gives an empty string.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public void intiView(){
		ll_back = (LinearLayout) findViewById(R.id.ll_back_ground);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnUserComment = (Button) findViewById(R.id.btn_user_comment);
		et_commit = (EditText) findViewById(R.id.et_commit);
		tv_webname = (TextView) findViewById(R.id.tv_webname);
		tv_webcontent = (TextView) findViewById(R.id.tv_webcontent);
		ratingBar1=(RatingBar) findViewById(R.id.ratingBar1);

	}
	/*
	 * 
	 *设置控件的监听器
	 */
	public void setOnClickListener(){
	
		ll_back.setOnClickListener(this);
		btnUserComment.setOnClickListener(this);
		ratingBar1.setOnRatingBarChangeListener(this);
		
	}
	@Override
	public void onClick(View v) {
		SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		String etComment = et_commit.getText().toString();
		// The rating lives in the "setting" preferences. onCreate clears it, so it holds only
		// stars given on this screen.
		String rateStar = sp.getString("rating", "");
		switch(v.getId()){
		case R.id.ll_back_ground:
			finish();
			break;
			//判断评论内容与评分非空
		case R.id.btn_user_comment:
			// Both the comment and a rating given on this screen must be non-empty; the check runs
			// on the raw text, before blanks are removed.
			if (etComment.equals("") || etComment == null||rateStar.equals("") || rateStar == null) {
				ShowDialog("请输入评论要内容！", null);
			} else {
				String comment = replaceBlank(etComment);
				String wetsitName = getSharedPreferences("webname",
						Context.MODE_PRIVATE).getString("webname", "");
				// The site name is read again from preferences at submit time, and HelpUtil.GetMap
				// receives it with the rating string and the stripped text.
				pmMap = HelpUtil.GetMap(wetsitName, rateStar, comment);
				Comment(url,pmMap);
			}
			break;
		default:
			break;
		}
	}

	public void Comment(final String url,final Map<String, String> paramMap) {
		 // The post runs only when checkNetWork() returns false; otherwise nothing is sent and no
		 // loading view shows.
		 if(!checkNetWork())
		 {
			 loading();
			new Thread() {
			public void run() {
				try {
					HttpUtil httpUtil = new HttpUtil();
					String userdatasource = httpUtil.post(url,paramMap);
						userMap = JsonUtil.toHashMap(userdatasource);
						LOGIN_MESSAGE = (String)userMap.get("content");
						LOGIN_TYPE = (String)userMap.get("type");
						// Only a type of exactly "success" counts as success; any other type goes
						// to the fail code, as does any exception thrown while posting or parsing.
						if (LOGIN_TYPE.equals("success")) {
							Message msg=new Message();
							msg.what=LOGIN_TYPE_SUCCESS;
							handler.sendMessage(msg);
						} else {
							Message msg=new Message();
							msg.what=LOGIN_TYPE_FAIL;
							handler.sendMessage(msg);
						}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.what=LOGIN_TYPE_FAIL;
					handler.sendMessage(msg);
				}
			}
		}.start();
		 }
		
	}
	
	/**
	 * Created during field setup on the UI thread, so it runs there; loadedSuccess hides the
	 * loading view for either outcome before the toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			loadedSuccess();
			switch (msg.what) {
			case LOGIN_TYPE_FAIL:
				//发表失败提示错误信息
				Toast.makeText(getApplicationContext(), LOGIN_MESSAGE, 1000).show();
				break;
			case LOGIN_TYPE_SUCCESS:
				//发表成功返回站点详情界面
				Toast.makeText(getApplicationContext(), "发表成功！", 1000).show();
				// FLAG_ACTIVITY_CLEAR_TOP brings back a SiteDetailActivity already on the stack
				// and drops the screens above it; finish then closes this one.
				Intent intent = new Intent(
						PublishCommentActivity.this,
						SiteDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			}
			};
		};

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// Stores the stars as text, so 3.5 stars become "3.5", which onClick sends unchanged.
		sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		ratingBar1.setRating(rating);
		edit.putString("rating", String.valueOf(rating));
		edit.commit();
		
	}
}
