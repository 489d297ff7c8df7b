/*
 * Runs a registration screen that collects a user name, phone, password and confirmation, and
 * checks the name and phone with the server before it sends a full registration. When the name or
 * phone field loses focus, RegistUser posts an availability check on a background thread and the
 * value is saved to the "name" preferences. Replies come back to the main thread as Message codes
 * in handler, which marks a taken field with the text "*已注册" and disables the fields after it. The
 * register button reads those label texts as flags, so a taken name or phone blocks sending until
 * its field regains focus and the label is cleared.
 */
package com.prisato.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisato.utils.HelpUtil;
import com.prisato.utils.HttpUtil;
import com.prisato.utils.JsonUtil;
import com.galnemex.activity.R;

import java.util.HashMap;
import java.util.Map;

public class UserRegistActivity extends BaseActivity {

	private EditText etRegistName;
	private EditText etRegistPassword;
	private EditText etRegistPhone;
	private EditText etRegistPasswordok;

	/**
	 * Besides warnings, the text "*已注册" set here by handler is read by the register button as the
	 * "already taken" flag.
	 */
	private TextView tvUserOver;
	private TextView tvPasswordOver;
	private TextView tvPhoneOver;

	private Button btnRegist;
	private TextView tvTitle;

	private LinearLayout ll_back;

	/**
	 * Opened on each focus loss of the name or phone field; values go into the preferences file
	 * "name".
	 */
	private SharedPreferences sp;// 在sharedPreferences里面存入值

	// 用户注册的信息
	private String registName;
	private String registPassword;
	private String registPhone;
	private String registPasswordok;

	/**
	 * Endpoint addresses, built in onCreate by appending fixed paths to the app_url string
	 * resource.
	 */
	private String url; // 注册
	private String url1; // 注册用户关于用户名的判断
	private String url2; // 注册用户关于手机号码的判断

	Resources myResource;

	private final int LOGIN_TYPE_SUCCESS = 1;

	private final int LOGIN_TYPE_NAME_EXISTS = 2;
	private final int LOGIN_TYPE_SUCCESS_3 = 4;

	private final int LOGIN_TYPE_SUCCESS_4 = 5;

	private final int LOGIN_TYPE_PHONE_EXISTS = 3;

	/**
	 * Message.what codes posted by RegistUser and switched on in handler.
	 */
	private final int LOGIN_TYPE_FAIL = 0;

	/**
	 * Written from the background thread with the reply's "type" and "content" values during a
	 * full registration.
	 */
	private String LOGIN_TYPE = "success";
	private String LOGIN_CONTENT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_regist_activity);
		myResource = this.getResources();

		url = getString(R.string.app_url) + "/login/register";
		url1 = getString(R.string.app_url) + "/login/ajaxIsUserName";
		url2 = getString(R.string.app_url) + "/login/ajaxIsUserMobile";

		// Views must be bound before tvTitle is used on the next line, or it is still null.
		intiView();
		tvTitle.setText(myResource.getText(R.string.title_name_regist));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These are only a snapshot; each listener below reads its field again when it fires.
		registName = etRegistName.getText().toString();
		registPassword = etRegistPassword.getText().toString();
		registPhone = etRegistPhone.getText().toString();
		registPasswordok = etRegistPasswordok.getText().toString();
		if (!registName.equals("") || registName != null) {

			etRegistName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					registName = etRegistName.getText().toString();
					Map<String, String> map = new HashMap<String, String>();
					map.put("loginName", registName);
					String param = "UserName";
					// 失去焦点
					if (!hasFocus) {
						// The check runs asynchronously, so the length dialog below can appear
						// before the server's answer reaches handler.
						RegistUser(url1, map, param);
						// The name is stored under "username" on every focus loss, even when it is
						// empty or too short.
						sp = getSharedPreferences("name", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("username", registName);
						editor.commit();
						int textLength = registName.length();
						// A name such as "abc" (length 3) shows the dialog and label; an empty
						// name shows nothing here.
						if (textLength < 6 && !registName.equals("") && registName != null) {
							ShowDialog("请核对“用户名”是否为6-20位合法字符", null);
							tvUserOver.setVisibility(View.VISIBLE);
							tvUserOver.setText("*用户名不合法！");
						}
					}
					// 获得焦点
					else {
						// Regaining focus clears the taken flag, re-enables the fields handler
						// disabled, and empties both password fields so they must be typed again.
						tvUserOver.setVisibility(View.INVISIBLE);
						tvUserOver.setText("");
						tvPasswordOver.setText("");
						etRegistPassword.setEnabled(true);
						etRegistPasswordok.setEnabled(true);
						etRegistPhone.setEnabled(true);
						etRegistPassword.setText("");
						etRegistPasswordok.setText("");
					}
				}
			});
		}
		if (!registPhone.equals("") || registPhone != null) {
			etRegistPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					registPhone = etRegistPhone.getText().toString();
					Map<String, String> map = new HashMap<String, String>();
					map.put("mobile", registPhone);
					String param = "UserPhone";
					// 失去焦点
					if (!hasFocus) {
						// Same flow as the name field, with the phone stored under "userphone".
						RegistUser(url2, map, param);
						sp = getSharedPreferences("name", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("userphone", registPhone);
						editor.commit();
					}
					// 获得焦点
					else {
						// The phone field itself is not re-enabled here, because handler never
						// disables it for a taken phone.
						tvPhoneOver.setVisibility(View.INVISIBLE);
						tvPhoneOver.setText("");
						tvPasswordOver.setText("");
						etRegistPassword.setEnabled(true);
						etRegistPasswordok.setEnabled(true);
						etRegistPassword.setText("");
						etRegistPasswordok.setText("");
					}
				}
			});
		}
		etRegistPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				registPassword = etRegistPassword.getText().toString();
				// 失去焦点
				if (!hasFocus) {
					int Passwordfit = registPassword.length();
					// Only the lower bound of 6 characters is checked; an empty password is left
					// for the register button to reject.
					if (Passwordfit < 6 && !registPassword.equals("") && registPassword != null) {
						ShowDialog("请核对“密码”是否为6-20位合法字符", null);
						tvPasswordOver.setVisibility(View.VISIBLE);
						tvPasswordOver.setText("密码不合法！");
					}
				}
				// 获得焦点
				else {
					tvPasswordOver.setText("");
					tvPasswordOver.setVisibility(View.INVISIBLE);
				}
			}
		});

		btnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When checkNetWork returns true, all four fields are cleared and nothing is sent.
				if (checkNetWork()) { // 判断网络
					etRegistName.setText("");
					etRegistPassword.setText("");
					etRegistPhone.setText("");
					etRegistPasswordok.setText("");
				} else {
					// Name and phone are read from the fields, so an edit that never left its field
					// is sent as shown.
					registName = etRegistName.getText().toString();
					registPhone = etRegistPhone.getText().toString();
					registPassword = etRegistPassword.getText().toString();
					registPasswordok = etRegistPasswordok.getText().toString();
					// Requires all four fields non-empty, neither label reading "*已注册", and name
					// and password of at least 6 characters; for example, the name "alice" (5)
					// falls through to "请核对输入信息！".
					if (!registName.equals("") && registName != null && !registPhone.equals("") && registPhone != null && !registPassword.equals("") && registPassword != null && !registPasswordok.equals("") && registPasswordok != null && !tvUserOver.getText().equals("*已注册") && !tvPhoneOver.getText().equals("*已注册") && registName.length() >= 6 && registPassword.length() >= 6) {
						boolean boo = HelpUtil.isMobileNO(registPhone);
						if (boo == true) {

							// The confirmation is not sent; it is only compared with the password
							// below.
							Map<String, String> map2 = new HashMap<String, String>();
							map2.put("loginName", registName);
							map2.put("mobile", registPhone);
							map2.put("password", registPassword);
							
							if (registPassword.equals(registPasswordok)) {
								// The loading indicator is ended by loadedSuccess when handler
								// gets a success or fail code.
								loading();
								// An empty param selects the full registration branch in
								// RegistUser.
								RegistUser(url, map2, "");
							} else {
								ShowDialog("两次密码输入不一致，请重新输入！", null);
							}
						} else
							ShowDialog("输入的手机号码不正确！", null);
					} else {
						ShowDialog("请核对输入信息！", null);
					}
				}
			}
		});
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Closing does not undo the values already written to preferences on focus loss.
				finish();
			}
		});

	}

	public void intiView() {
		etRegistName = (EditText) findViewById(R.id.edt_user_regist_name);
		etRegistPassword = (EditText) findViewById(R.id.edt_user_regist_password);
		btnRegist = (Button) findViewById(R.id.btn_user_regist_regist);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ll_back = (LinearLayout) findViewById(R.id.ll_back_ground);

		etRegistPhone = (EditText) findViewById(R.id.edt_user_regist_phone);
		etRegistPasswordok = (EditText) findViewById(R.id.edt_user_registok_password);
		tvPasswordOver = (TextView) findViewById(R.id.tv_passord_over);
		tvUserOver = (TextView) findViewById(R.id.tv_user_over);
		tvPhoneOver = (TextView) findViewById(R.id.tv_phone_over);
	}

	/**
	 * An empty param means a full registration, and a reply that is not JSON with "type" and
	 * "content" keys counts as refused. "UserName" and "UserPhone" are availability checks,
	 * where only a reply of exactly "true" posts a message.
	 */
	public void RegistUser(final String url, final Map<String, String> paramMap, final String param) {
		// The request runs off the main thread; results reach the views only through handler.
		new Thread() {
			@Override
			public void run() {
				super.run();
				HttpUtil httpUtil = new HttpUtil();
				String returnMessage = httpUtil.post(url, paramMap);
				// A reply of "true" means the name is taken; any other reply posts nothing and
				// leaves the label as it is.
				if (param.equals("UserName") && returnMessage.equals("true")) {
					Message msg = new Message();
					msg.what = LOGIN_TYPE_NAME_EXISTS;
					handler.sendMessage(msg);
				}

				if (param.equals("UserPhone") && returnMessage.equals("true")) {
					Message msg = new Message();
					msg.what = LOGIN_TYPE_PHONE_EXISTS;
					handler.sendMessage(msg);
				}
				if (param.equals("")) {
					try {
						Map<String, Object> registMap = JsonUtil.toHashMap(returnMessage);
						LOGIN_TYPE = registMap.get("type").toString();
						LOGIN_CONTENT = registMap.get("content").toString();
						// Only the type "success" leads to the login screen; any other type posts
						// the fail code.
						if (LOGIN_TYPE.equals("success") && param.equals("")) {

							LOGIN_TYPE = registMap.get("type").toString();
							LOGIN_CONTENT = registMap.get("content").toString();
							Message msg = new Message();
							msg.what = LOGIN_TYPE_SUCCESS;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = LOGIN_TYPE_FAIL;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// An unreadable reply counts as a refused registration.
						e.printStackTrace();
						Message msg = new Message();
						msg.what = LOGIN_TYPE_FAIL;
						handler.sendMessage(msg);
					}
				}

			}

		}.start();
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_TYPE_FAIL:
				loadedSuccess();
				ShowDialog("用户注册失败！", null);
				break;
			case LOGIN_TYPE_SUCCESS:
				loadedSuccess();

				// The activity finishes after starting login, so going back does not return to
				// this form.
				Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case LOGIN_TYPE_NAME_EXISTS:
				// A taken name disables the phone and both password fields until the name field
				// regains focus.
				tvUserOver.setVisibility(View.VISIBLE);
				tvUserOver.setText("*已注册");
				etRegistPassword.setEnabled(false);
				etRegistPasswordok.setEnabled(false);
				etRegistPhone.setEnabled(false);
				break;
			case LOGIN_TYPE_PHONE_EXISTS:
				// The phone field stays enabled so the number can be corrected; only the password
				// fields are disabled.
				tvPhoneOver.setVisibility(View.VISIBLE);
				tvPhoneOver.setText("*已注册");
				etRegistPassword.setEnabled(false);
				etRegistPasswordok.setEnabled(false);
				break;
			default:
				break;

			}
		}
	};
}
