/*
 * Login screen with two modes: user name and password, or phone number and SMS code, switched by
 * two tab buttons that toggle VIEW_VISABLE. onClick reads all inputs, validates them and may save
 * the credentials. It then calls login(), which posts the form on a worker thread, parses the JSON
 * reply into userMap and sends a LOGIN_TYPE_* code to handler. On success, handler stores the
 * cookie in the "cooke" preferences and opens PublishCommentActivity. A code request is sent with
 * the tag "code_number", so handler reads its reply as a send-code result rather than a login.
 */
package com.prisato.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisato.utils.HelpUtil;
import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.galnemex.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserLoginActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	SharedPreferences sp;
	View view;
	Resources myResource;

	private Button btnUser;
	private Button btnPhone;
	private Button btnLogin;
	private Button btnGetNumber;
	private EditText etUserName;
	private EditText etUserPhone;
	private EditText etUserRegist;
	private EditText etUserPassword;
	private ImageView iview1;
	private ImageView iview2;
	private LinearLayout ll_back;

	private LinearLayout ll_btn_regist;
	private CheckBox cbRemuberNumber;
	private LinearLayout ll_user;
	private LinearLayout ll_phone;

	private String userName;
	private String userPhone;
	private String userRegist;
	private String userPassword;

	private String userdatasource;
	private Map<String, String> umMap;
	private Map<String, String> pmMap;
	private Map<String, String> nmMap;
	private String url; // 用户登录地址
	private String url_getNumber; // 用户获取验证码地址
	private String url_register; // 手机验证码登录地址

	/**
	 * Message codes passed from the login thread to handler.
	 */
	private final int LOGIN_TYPE_SUCCESS = 1;
	private final int LOGIN_TYPE_FAIL = 0;
	private final int LOGIN_TYPE_CODE = 2;
	/**
	 * When non-empty, it overrides the type the server returns; see login().
	 */
	private String LOGIN_TAG;// 网络请求标示
	private String LOGIN_MESSAGE;
	/**
	 * True while the user-name tab is showing, false on the phone tab. It decides which form the
	 * login button sends.
	 */
	private boolean VIEW_VISABLE;

	private TextView tvTitle;
	private String webnameur;
	private String webname;
	private String webcontent;

	// 解析json数据并存储
	private String LOGIN_TYPE;
	private Map<String, Object> userMap = new HashMap<String, Object>();
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_activity);
		myResource = getResources();
		url = getString(R.string.app_url) + "/login";
		url_getNumber = getString(R.string.app_url) + "/login/sendCode";
		url_register = getString(R.string.app_url) + "/login/dynamic";
		intiView();
		intiBtnListener();
		// Saved credentials, when present, prefill both fields and tick the remember box.
		Map<String, String> map = HelpUtil.getSavedUserInfo(this);
		if (map != null) {
			etUserName.setText(map.get("username"));
			etUserPassword.setText(map.get("password"));
			cbRemuberNumber.setChecked(true);
		}
		btnUser.setTextColor(myResource.getColor(R.color.blue));
		VIEW_VISABLE = true;
		tvTitle.setText(myResource.getText(R.string.title_name_login));
	}

	public void intiView() {
		btnUser = (Button) findViewById(R.id.btn_user);
		btnPhone = (Button) findViewById(R.id.btn_phone);
		btnLogin = (Button) findViewById(R.id.btn_user_login);
		btnGetNumber = (Button) findViewById(R.id.btn_get_number);
		cbRemuberNumber = (CheckBox) findViewById(R.id.cb_remuber_password);
		etUserName = (EditText) findViewById(R.id.edt_user_name);
		etUserPassword = (EditText) findViewById(R.id.edt_user_password);
		etUserPhone = (EditText) findViewById(R.id.edt_user_phone);
		etUserRegist = (EditText) findViewById(R.id.edt_user_number);
		ll_user = (LinearLayout) findViewById(R.id.ll_user);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		iview1 = (ImageView) findViewById(R.id.iv_background1);
		iview2 = (ImageView) findViewById(R.id.iv_background2);
		ll_back = (LinearLayout) findViewById(R.id.ll_back_ground);
		ll_btn_regist = (LinearLayout) findViewById(R.id.ll_btn_regist);
	}

	public void intiBtnListener() {
		btnUser.setOnClickListener(this);
		btnPhone.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnGetNumber.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		ll_btn_regist.setOnClickListener(this);
	}

	public void onClick(View v) {
		// All four inputs are read on every click, whatever view was tapped.
		userName = etUserName.getText().toString();
		userPassword = etUserPassword.getText().toString();
		userPhone = etUserPhone.getText().toString();
		userRegist = etUserRegist.getText().toString();
		boolean boo;
		switch (v.getId()) {
		case R.id.ll_back_ground:
			finish();
			break;
		case R.id.btn_user:
			ll_phone.setVisibility(View.GONE);
			ll_user.setVisibility(View.VISIBLE);
			iview1.setVisibility(View.VISIBLE);
			iview2.setVisibility(View.INVISIBLE);
			btnPhone.setTextColor(myResource.getColor(R.color.user_phone));
			btnUser.setTextColor(myResource.getColor(R.color.blue));
			VIEW_VISABLE = true;
			break;
		case R.id.btn_phone:
			ll_phone.setVisibility(View.VISIBLE);
			ll_user.setVisibility(View.GONE);
			iview1.setVisibility(View.INVISIBLE);
			iview2.setVisibility(View.VISIBLE);
			btnPhone.setTextColor(myResource.getColor(R.color.blue));
			btnUser.setTextColor(myResource.getColor(R.color.user_phone));
			VIEW_VISABLE = false;
			break;
		// The phone number must be non-empty and pass HelpUtil.isMobileNO. The request is sent
		// only when checkNetWork() returns false, with a loading indicator shown first.
		case R.id.btn_get_number:
			nmMap = new HashMap<String, String>();
			nmMap.put("mobile", userPhone);
			LOGIN_TAG = "code_number";
			if (userPhone == null || userPhone.equals("")) {
				ShowDialog("手机号不能为空！！", null);
			} else {
				boo = HelpUtil.isMobileNO(userPhone);
				if (boo) {
					if (!checkNetWork()) {
						loading();
						login(url_getNumber, nmMap, LOGIN_TAG);
					}
				} else {
					ShowDialog("手机号码有误，请重新输入！", null);
				}
			}
			break;
		case R.id.btn_user_login:
			// Both parameter maps are built on each press; VIEW_VISABLE picks which one is posted.
			umMap = new HashMap<String, String>();
			umMap.put("loginName", userName);
			umMap.put("password", userPassword);
			pmMap = new HashMap<String, String>();
			pmMap.put("mobile", userPhone);
			pmMap.put("checkCode", userRegist);
			if (VIEW_VISABLE) {
				if (userName.equals("") || userName == null
						|| userPassword == null || userPassword.equals("")) {
					ShowDialog("用户名或密码不能为空！！", null);
				} else {

					// An unticked box overwrites any saved credentials with empty strings. This
					// happens before the network call, so it applies even if the login fails.
					if (cbRemuberNumber.isChecked()) {
						HelpUtil.saveUserInfo(this, userName, userPassword);
					} else {
						HelpUtil.saveUserInfo(this, "", "");
					}
					if (!checkNetWork()) {
						loading();
						login(url, umMap, "");
					}
				}

			} else if (!VIEW_VISABLE) {
				if (userPhone == null || userPhone.equals("")
						|| userRegist == null || userRegist.equals("")) {
					ShowDialog("手机号或验证码不能为空！！", null);
				} else {
					if (!checkNetWork()) {
						loading();
						login(url_register, pmMap, "");
					}
				}
			}
			break;
		case R.id.ll_btn_regist:
			Intent i1 = new Intent(this, UserRegistActivity.class);
			i1.putExtra("webnameur", webname);
			startActivity(i1);
			break;
		default:
			break;
		}
	}

	/**
	 * The result type comes from the tag when it is non-empty, otherwise from the "type" field of
	 * the JSON reply. Tag "code_number" gives LOGIN_TYPE_CODE whatever the server says. An empty
	 * tag with type "success" gives LOGIN_TYPE_SUCCESS. Any other value, or any exception, gives
	 * LOGIN_TYPE_FAIL.
	 */
	public void login(final String url, final Map<String, String> paramMap,
			final String LOGIN_TAG) {
		new Thread() {
			public void run() {

				try {
					HttpUtil httpUtil = new HttpUtil();
					String userdatasource = httpUtil.login(url, paramMap);
					userMap = JsonUtil.toHashMap(userdatasource);
					if (!LOGIN_TAG.equals("") && LOGIN_TAG != null) {
						LOGIN_TYPE = LOGIN_TAG;
					} else {
						LOGIN_TYPE = (String) userMap.get("type");
					}
					if (LOGIN_TYPE.equals("success")) {
						Message msg = new Message();
						msg.what = LOGIN_TYPE_SUCCESS;
						handler.sendMessage(msg);
					} else if (LOGIN_TYPE.equals("code_number")) {
						Message msg = new Message();
						msg.what = LOGIN_TYPE_CODE;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = LOGIN_TYPE_FAIL;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = LOGIN_TYPE_FAIL;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Built during activity construction on the main thread, so its messages run there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_TYPE_SUCCESS:
				// The cookie is saved under key "cookie" in the private "cooke" preferences before
				// this screen is replaced by the comment screen.
				HttpUtil httpUtil = new HttpUtil();
				String cookseString = httpUtil.getCookie();
				loadedSuccess();
				sp = getSharedPreferences("cooke",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("cookie", cookseString);
				editor.commit();
				Intent intent = new Intent(getApplicationContext(),
						PublishCommentActivity.class);
				startActivity(intent);
				finish();
				break;
			case LOGIN_TYPE_FAIL:
				loadedSuccess();
				ShowDialog("登录失败！", null);
				break;
			case LOGIN_TYPE_CODE:
				// Reads the "content" field of the send-code reply. Only the exact success text
				// prompts for the code; any other text reports that the phone number does not
				// exist.
				LOGIN_MESSAGE = (String) userMap.get("content");
				if (LOGIN_MESSAGE.equals("操作成功")) {
					loadedSuccess();
					ShowDialog("请输入验证码！", null);

				} else {
					loadedSuccess();
					ShowDialog("输入用户手机号不存在，请重新输入！！", null);
				}
				break;
			default:
				break;
			}
		};
	};
}
